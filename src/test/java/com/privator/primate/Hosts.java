package com.privator.primate;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.telvator.bfglib.bfgDownloadService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays the hosts' part for the start and the tests: the store on the device, Android running the
 * services the app starts, and the main looper running what other threads post to it.
 */
final class Hosts {

    private static int startId = 0;
    private static final List<ServiceController<bfgDownloadService>> services =
            new ArrayList<ServiceController<bfgDownloadService>>();

    /**
     * Puts the stand-in store behind the store's billing Intent, as a device has its store.
     */
    static MarketBillingService bindStore() {
        MarketBillingService store = new MarketBillingService();
        Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(Consts.MARKET_PACKAGE, "MarketBillingService"), store);
        return store;
    }

    /**
     * Runs each bfgDownloadService start the app has asked for; bindings are recorded there too.
     */
    static int runStartedServices() {
        int started = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(bfgDownloadService.class.getName())) {
                services.add(Robolectric.buildService(bfgDownloadService.class, intent).create().startCommand(0, ++startId));
                started++;
            }
        }
        return started;
    }

    /**
     * Destroys each service that has stopped itself.
     */
    static void destroyStoppedServices() {
        for (Iterator<ServiceController<bfgDownloadService>> i = services.iterator(); i.hasNext();) {
            ServiceController<bfgDownloadService> service = i.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                i.remove();
            }
        }
    }

    /**
     * Tells the app that wifi came up or went down, as Android's connectivity broadcast does.
     */
    static void wifiAvailable(boolean available) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, available,
                available ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", wifi));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next activity the app starts, waited for as idleUntil does; null if none comes.
     */
    static Intent nextStartedActivity() throws Exception {
        final Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * The messages logged under the tag so far.
     */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most.
     */
    static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
