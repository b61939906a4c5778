/*
 * Tests Marketplace against the MarketBillingService bound with Hosts.bindStore, reading the
 * outcome from logs. MarketBillingService lines show the requests the store got, Primate lines
 * show the support check, and Unity lines show the answers passed on to the game. The tests cover
 * the first-start restore, a cancelled and then paid purchase, a start with no store, and a
 * stopped and then destroyed activity.
 */
package com.privator.primate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MarketplaceTest {

    private static ActivityController<PrimateLauncherActivity> start() {
        ActivityController<PrimateLauncherActivity> controller =
                Robolectric.buildActivity(PrimateLauncherActivity.class).setup();
        // Idling lets the billing connection and the start's requests finish before the callers
        // check the logs.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static int restoresSent() {
        // The store logs each request as "<method> from <package>", so this counts the restores
        // asked for by this package.
        return Collections.frequency(Hosts.logs("MarketBillingService"), "RESTORE_TRANSACTIONS from com.privator.primate");
    }

    @Test
    public void firstStartRestoresTransactionsOnce() {
        Hosts.bindStore();
        ActivityController<PrimateLauncherActivity> controller = start();
        assertTrue(Hosts.logs("Primate").contains("supported: true"));
        assertEquals(1, restoresSent());
        // The db_initialized preference is set after the first start. The second start below must
        // not restore again, so the count stays at 1.
        assertTrue(controller.get().getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
        controller.pause().stop().destroy();

        start().pause().stop().destroy();
        assertEquals(1, restoresSent());
    }

    @Test
    public void purchaseAnswerReachesUnity() {
        MarketBillingService store = Hosts.bindStore();
        ActivityController<PrimateLauncherActivity> controller = start();

        Marketplace.initiatePurchaseRequest("primate.full_version");
        shadowOf(Looper.getMainLooper()).idle();
        // By default the store answers a purchase with RESULT_USER_CANCELED, which gives exactly
        // one response line.
        assertEquals(Arrays.asList("AndroidMarketStore.OnRequestPurchaseResponse(RESULT_USER_CANCELED)"),
                Hosts.logs("Unity"));

        // From here the store answers RESULT_OK with the item PURCHASED, which adds a response
        // line and a purchase state line.
        store.answerPurchasesPaid();
        Marketplace.initiatePurchaseRequest("primate.full_version");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("AndroidMarketStore.OnRequestPurchaseResponse(RESULT_USER_CANCELED)",
                "AndroidMarketStore.OnRequestPurchaseResponse(RESULT_OK)",
                "AndroidMarketStore.OnPurchaseStateChange(primate.full_version PURCHASED)"), Hosts.logs("Unity"));
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutTheStoreBillingIsUnsupported() {
        // Without bindStore no billing service answers the bind, so support is reported false and
        // no restore is sent.
        ActivityController<PrimateLauncherActivity> controller = start();
        assertTrue(Hosts.logs("Primate").contains("supported: false"));
        assertEquals(0, restoresSent());

        Marketplace.initiatePurchaseRequest("primate.full_version");
        shadowOf(Looper.getMainLooper()).idle();
        // The purchase is answered RESULT_SERVICE_UNAVAILABLE without reaching any store.
        assertEquals(Arrays.asList("AndroidMarketStore.OnRequestPurchaseResponse(RESULT_SERVICE_UNAVAILABLE)"),
                Hosts.logs("Unity"));
        controller.pause().stop().destroy();
    }

    @Test
    public void stoppedActivityGetsNoAnswerAndDestroyUnbinds() {
        Hosts.bindStore();
        ActivityController<PrimateLauncherActivity> controller = start();
        // Paused and stopped but not destroyed, so the billing connection stays bound.
        controller.pause().stop();

        Marketplace.initiatePurchaseRequest("primate.full_version");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Hosts.logs("Unity").isEmpty());
        // The answer arrives with no observer registered, so it only reaches the ResponseHandler
        // log and never the Unity tag.
        assertTrue(Hosts.logs("ResponseHandler").get(0).startsWith("no observer registered"));

        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
        controller.destroy();
        // Destroying the activity releases the billing connection, and it is the one unbound
        // connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
