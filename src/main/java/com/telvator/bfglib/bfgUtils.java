/*
 * Shared helpers for the library. resume registers a receiver for the download service's NOTIFY
 * broadcast and opens the download database, and pause releases both. Each broadcast runs
 * checkDownloads, which passes state changes to bfgAds or bfgDownload and removes entries that are
 * no longer pending. The popup methods show a dialog on the UI thread and block their caller on a
 * semaphore until it closes; they share m_Dialog with resume, which dismisses a dialog left open.
 * The remaining methods read JSON or bitmaps from assets and zip files, copy assets out and start
 * downloads through bfgDownloadService.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class bfgUtils {
	protected static void start() {
	}

	protected static void stop() {
	}

	protected static void pause() {

		// The null checks let pause run without a prior resume, and clearing the fields lets the
		// next resume create fresh ones.
		if (m_downloadReceiver != null) {
			bfgLib.getActivity().unregisterReceiver(m_downloadReceiver);
			m_downloadReceiver = null;
		}

		if (m_downloadDb != null) {
			m_downloadDb.close();
			m_downloadDb = null;
		}
	}

	protected static void resume() {

		// A dialog still open when the game resumes is dismissed once, which releases its caller
		// with no choice; the flag prevents a second dismissal.
		if (m_Dialog != null && m_bDialogInterrupted == false) {
			Log.v("bfgUtils", "game resumed, dismissing dialog");
			m_Dialog.dismiss();
			m_bDialogInterrupted = true;
		}

		/* Listen for notifications from the download service. */
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.telvator.bfglib.bfgDownloadService.NOTIFY");
		m_downloadReceiver = new DownloadReceiver();
		bfgLib.getActivity().registerReceiver(m_downloadReceiver,
				intentFilter);

		// The database stays open only between resume and pause; getDownloadDb returns null
		// outside that window.
		m_downloadDb = new bfgDownloadDb(bfgLib.getActivity());
		m_downloadDb.open();

	}

	/**
	 * Without an activity the runnable is dropped, not queued.
	 */
	public static void postRunnable(Runnable r) {
		Activity activity = bfgLib.getActivity();

		if (activity != null)
			activity.runOnUiThread(r);
	}

	/**
	 * Any failure, such as a missing entry or an image that cannot be decoded, is logged and gives
	 * null.
	 */
	public static Bitmap readBitmapFromZip(String zipFile, String bmpFile) {
		Bitmap bmp = null;
		InputStream inputStream = null;

		try (ZipFile z = new ZipFile(zipFile)) {
			ZipEntry entry = z.getEntry(bmpFile);
			
			inputStream = z.getInputStream(entry);
			BufferedInputStream buf = new BufferedInputStream(inputStream);
			bmp = BitmapFactory.decodeStream(buf);
		} catch (Exception e) {
			Log.v("bfgUtils", "error reading bitmap " + bmpFile + " from "
					+ zipFile + ": " + e.toString());
		}

		return bmp;
	}

	/**
	 * Returns null when the asset cannot be read or parsed; bfgSettings and bfgStrings test for
	 * null.
	 */
	public static JSONObject readJsonFromAsset(String inFileName) {
		AssetManager assets = bfgLib.getAssetManager();
		InputStream inputStream = null;

		String jstr = "";
		JSONObject result = null;

		try {

			inputStream = assets.open(inFileName);
			byte[] buffer = new byte[0x10000];
			int sz = 0;
			// Decoded once the whole file is read, so a character split between two chunks stays
			// whole.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			while ((sz = inputStream.read(buffer)) > 0) {
				bytes.write(buffer, 0, sz);
			}
			jstr = bytes.toString("UTF-8");

			inputStream.close();
		} catch (IOException e) {
			Log.v("bfgUtils", "Error reading json asset " + inFileName + ": "
					+ e.toString());
			jstr = "";
		}

		try {
			result = new JSONObject(jstr);
		} catch (Exception e) {
			Log.v("bfgUtils", "Error parsing json asset " + inFileName + ": "
					+ e.toString());
			result = null;
		}

		return result;
	}

	/**
	 * Reads the whole entry into an array of its recorded size. A missing entry, an unknown size
	 * or invalid JSON is logged and gives null.
	 */
	public static JSONObject readJsonFromZip(String inZipFilePath,
			String inFileName) {
		String jstr = "";
		JSONObject result = null;

		try (ZipFile z = new ZipFile(inZipFilePath)) {
			ZipEntry entry = z.getEntry(inFileName);
			int size = (int) entry.getSize();
			InputStream inputStream = z.getInputStream(entry);
			byte ab[] = new byte[size];
			new DataInputStream(inputStream).readFully(ab);
			try {
				jstr = new String(ab, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		} catch (Exception e) {
			Log.v("bfgUtils", "error reading json from zip: " + e.toString());
			jstr = "";
		}

		try {
			result = new JSONObject(jstr);
		} catch (Exception e) {
			Log.v("bfgUtils", "error creating json object: " + e.toString());
			result = null;
		}

		return result;
	}

	/**
	 * Holds the dialog currently shown by either popup method so that resume can reach it; only
	 * one is tracked at a time.
	 */
	private static AlertDialog m_Dialog = null;
	/**
	 * Set by resume after it dismisses m_Dialog, so a second resume does not dismiss the same
	 * dialog again; each popup clears it at start and end.
	 */
	private static boolean m_bDialogInterrupted = false;

	/**
	 * Holds the choice index, written on the UI thread and read by the waiting caller after the
	 * semaphore is acquired.
	 */
	private static int m_nQuestionResult = -1;

	/**
	 * Shows a one-button alert and waits until it closes. It must be called off the UI thread:
	 * there, runOnUiThread runs the builder at once and the acquire below would block the thread
	 * that has to deliver the tap. Without an activity it returns at once.
	 */
	public static void showAlertPopup(String sCaption, String sBody) {

		final Activity activity = bfgLib.getActivity();
		m_bDialogInterrupted = false;
		final String sFinalCaption = sCaption;
		final String sFinalBody = sBody;

		if (activity != null) {
			final Semaphore semBlock = new Semaphore(0, true);

			activity.runOnUiThread(new Runnable() {
				public void run() {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					builder.setTitle(sFinalCaption);
					builder.setMessage(sFinalBody);
					builder.setNeutralButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Ok releases here and again through the dismiss listener; the
									// extra permit goes unused because the semaphore belongs to
									// this call.
									semBlock.release();
									return;
								}
							});

					AlertDialog alertDlg = builder.show();
					// Back, a tap outside and resume's dismissal release the caller too.
					alertDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							semBlock.release();
						}
					});

					m_Dialog = alertDlg;
				}
			});

			try {
				// An interrupt ends the wait early, while the dialog may still be showing.
				semBlock.acquire();
			} catch (InterruptedException e) {
			}

			// Once this is cleared, a later resume no longer dismisses this dialog.
			m_Dialog = null;
			m_bDialogInterrupted = false;
		}
	}

	/**
	 * Returns the chosen item's index, or -1 when there is no activity or resume dismisses the
	 * dialog. The dialog is not cancelable, so only a choice or that dismissal releases the caller.
	 * The same threading rule as showAlertPopup applies.
	 */
	public static int showQuestionPopup(String sCaption, String[] asChoices) {

		final Activity activity = bfgLib.getActivity();
		m_bDialogInterrupted = false;
		m_nQuestionResult = -1;
		final String sFinalCaption = sCaption;
		final String[] asFinalChoices = asChoices;

		if (activity != null) {
			final Semaphore semBlock = new Semaphore(0, true);

			activity.runOnUiThread(new Runnable() {
				public void run() {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					builder.setCancelable(false);
					builder.setTitle(sFinalCaption);
					builder.setItems(asFinalChoices,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The index is stored before the release, and the dialog's
									// dismissal then releases again.
									m_nQuestionResult = which;
									semBlock.release();
									return;
								}
							});

					AlertDialog alertDlg = builder.create();
					alertDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							semBlock.release();
						}
					});
					m_Dialog = alertDlg;
					alertDlg.show();
				}
			});

			try {
				semBlock.acquire();
			} catch (InterruptedException e) {
			}

			m_Dialog = null;
			m_bDialogInterrupted = false;
		}

		return m_nQuestionResult;
	}

	/**
	 * Copies in 64 KiB chunks. Returns false when the asset or the destination file cannot be
	 * opened, or the copy fails part way.
	 */
	public static boolean extractAsset(String assetName, String destFile) {
		boolean bRet = false;
		InputStream input = null;
		AssetManager assets = bfgLib.getAssetManager();

		try {
			input = assets.open(assetName);
			int sz = 0;
			File outFile = new File(destFile);
			FileOutputStream output = new FileOutputStream(outFile);

			byte[] buffer = new byte[0x10000];
			try {
				while ((sz = input.read(buffer)) > 0) {
					output.write(buffer, 0, sz);
				}
				// Reached only after the full copy; a failed write leaves a partial file and
				// returns false.
				bRet = true;
			} catch (IOException e) {
			}
			output.close();
			input.close();
		} catch (Exception e) {
			try {
				if (input != null) input.close();
			} catch (IOException ioe) {
			}
		}

		return bRet;
	}

	/**
	 * Always "en", so bfgStrings always selects English text.
	 */
	public static String getDeviceLanguage() {
		String ret = "en";
		return ret;
	}

	private static Handler m_eventHandler = null;

	private static DownloadReceiver m_downloadReceiver = null;

	/**
	 * Runs checkDownloads for each NOTIFY broadcast from the download service while registered
	 * between resume and pause.
	 */
	private static class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String s = intent.getAction();
			if (s != null) {
				if (s.equals("com.telvator.bfglib.bfgDownloadService.NOTIFY"))
					checkDownloads();
			}

		}

	};

	private static bfgDownloadDb m_downloadDb = null;

	static bfgDownloadDb getDownloadDb() {
		return m_downloadDb;
	}

	/**
	 * Does nothing while the database is closed, that is, outside the span from resume to pause.
	 */
	private static void checkDownloads() {

		boolean needsUpdate = false;

		if (m_downloadDb != null) {

			ArrayList<String> l = m_downloadDb.getDownloads();

			int size = l.size();
			String url = null;
			int status = bfgDownload.DOWNLOAD_STATUS_UNLISTED;
			String component = null;
			String filename = null;
			int filesize = 0;
			// Keeps the statuses from the first pass so that the removal pass acts on the same
			// values.
			int[] statuses = new int[size];

			for (int i = 0; i < size; ++i) {
				url = l.get(i);

				status = statuses[i] = m_downloadDb.getDownloadStatus(url);

				// An unlisted download is skipped here and again in the removal pass.
				if (status == bfgDownload.DOWNLOAD_STATUS_UNLISTED)
					continue;
				else {
					component = m_downloadDb.getDownloadComponent(url);

					// Each ad download is reported on its own with its file name and size, while
					// game downloads are merged into the single call below. A download of any
					// other component notifies nobody but can still be removed.
					if (component.equals("bfgAds")) {
						filename = m_downloadDb.getDownloadFilename(url);
						filesize = m_downloadDb.getDownloadSize(url);
						bfgAds.downloadStateChanged(url, filename, status,
								filesize);
					} else if (component.equals("game")) {
						// Example: with an ad download in progress and a game download in another
						// state, bfgAds hears of the first, downloadStatusChanged runs once, and
						// only the game entry is removed.
						needsUpdate = true;
					}
				}
			}
			
			// A download belonging to this game has changed state. Inform the
			// library that it needs to do its thing with that data now.
			if (needsUpdate)
				bfgDownload.downloadStatusChanged();

			// finally, let's remove the downloads from the db if they're not in
			// progress
			for (int i = 0; i < size; ++i) {

				url = l.get(i);
				// The status seen above, not read again: a download that finished since then stays
				// for the next notification, which reports it.
				status = statuses[i];

				// Only unlisted downloads and those in progress stay in the database.
				if (status != bfgDownload.DOWNLOAD_STATUS_UNLISTED && status != bfgDownload.DOWNLOAD_STATUS_IN_PROGRESS)
					m_downloadDb.removeDownload(url);
			}
		}
	}

	/**
	 * Starts bfgDownloadService only while Wi-Fi is flagged available and returns whether it did;
	 * the resume flag is passed as "yes" or "no".
	 */
	protected static boolean beginDownload(String downloadUrl,
			String destFile, boolean resume, String component) {

		boolean bStart = false;

		if (bfgReachability.isWifiAvailable()) {
			Intent downloadIntent = new Intent(bfgLib.getActivity(),
					bfgDownloadService.class);

			downloadIntent.putExtra("url", downloadUrl);
			downloadIntent.putExtra("filename", destFile);

			downloadIntent.putExtra("component", component);
			downloadIntent.putExtra("resume", resume ? "yes" : "no");

			bfgLib.getActivity().startService(downloadIntent);

			bStart = true;
		}
		return bStart;
	}

}
