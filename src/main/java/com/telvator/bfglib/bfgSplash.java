/*
 * Handles a tap on the newsletter ad. When a network address is present it opens an email chooser
 * addressed to the configured newsletter address; otherwise it shows a no-connectivity alert. The
 * lifecycle hooks do nothing.
 */
package com.telvator.bfglib;

import android.content.Intent;
import android.text.Html;
import android.util.Log;

public class bfgSplash
{
	
	protected static void start() {}
	protected static void stop() {}
	protected static void pause() {}
	protected static void resume() {}
	
	
	protected static void newsletterAdTapped()
	{
		if ( bfgReachability.isInternetReachable() == true )
		{
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			String addresses[] = { bfgSettings.getConfig( "newsletter_email" ) };
			String body = bfgStrings.stringFromKey("bfglib/newsletter_body");

			bfgReporting.reportEvent("newsletter");
			
			// The body is HTML, so each appended line ends with <br>; the package name and UDID
			// follow the localized text.
			body = body + bfgLib.getActivity().getPackageName() + "<br>";
			body = body + udidTracker.getUDID() + "<br>";
			
			emailIntent.setType("text/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, addresses);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, bfgStrings.stringFromKey("bfglib/newsletter_subject"));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
			bfgLib.getActivity().startActivity(Intent.createChooser(emailIntent, "Send email"));
			
			// The flag is recorded once the chooser opens, whether or not the email is actually
			// sent.
			bfgSettings.setValue("newsletter_subscribed", "1");
		}
		else
		{
			Log.v( "bfgSplash", "newsletter subscription requested, but no connectivity available" );
			bfgReporting.reportEvent( "newsletter_no_connectivity" );
			// showAlertPopup blocks until the alert closes, so this method returns only after
			// that.
			bfgUtils.showAlertPopup( bfgStrings.stringFromKey("bfglib/no_connectivity_caption"), bfgStrings.stringFromKey("bfglib/no_connectivity_body") );
		}
	}
	
}
