/*
 * Runs a whole start of PrimateLauncherActivity with a local MobileServicesServer serving the
 * bundled ads package and the billing store bound. It then makes the calls the game makes and lets
 * the app run for about three seconds of looper time. Nothing is asserted; the log is streamed to
 * standard output to be read.
 */
package com.privator.primate;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import mobileservices.MobileServicesServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric runs PrimateLauncherActivity with the store and the publisher's server
 * there, and does what Unity does. Run it with: mvn -q test -Dtest=LaunchPrimate
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchPrimate {

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        File root = Files.createTempDirectory("mobileservices").toFile();
        // The ads package is copied from the app's assets into ads/com.privator.primate/ under the
        // temporary server root.
        File adsPackage = new File(root, "ads/com.privator.primate/bfgads.zip");
        adsPackage.getParentFile().mkdirs();
        Files.copy(new File("src/main/assets/bfgads.zip").toPath(), adsPackage.toPath());
        MobileServicesServer server = new MobileServicesServer(root);
        server.start();
        // Bound before the activity is built, so the start's billing check finds a store.
        Hosts.bindStore();
        try {
            ActivityController<PrimateLauncherActivity> controller =
                    Robolectric.buildActivity(PrimateLauncherActivity.class).create().start().resume().visible();
            shadowOf(Looper.getMainLooper()).idle();

            BFGLibAdapter.setCallbackNames("BFGLib", "OnRatingPlea");
            BFGLibAdapter.flurryEvent("level_done");
            BFGLibAdapter.ratingOpportunity();
            BFGLibAdapter.showAds();
            Marketplace.initiatePurchaseRequest("primate.full_version");

            // Each of the 30 rounds runs queued services, advances the main looper 100 ms and
            // sleeps 20 ms for background threads, giving about 3 s of looper time.
            for (int i = 0; i < 30; i++) {
                Hosts.runStartedServices();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }

            controller.pause().stop().destroy();
            // Done after the activity is destroyed, so services that stopped themselves are
            // released too.
            Hosts.destroyStoppedServices();
        } finally {
            server.stop();
        }
    }
}
