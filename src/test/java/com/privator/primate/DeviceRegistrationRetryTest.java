/*
 * Checks that registration of the device ID is retried. With no server at startup the post fails
 * and udid_sent stays unset. After a server starts, a change to wifi availability posts again. The
 * server then receives exactly one post and "1" is stored.
 */
package com.privator.primate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.bfgSettings;

import java.nio.file.Files;

import mobileservices.MobileServicesServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * In a process of its own, as the device ID is posted only once in a process.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationRetryTest {

    @Test
    public void serverDownStoresNothingAndTheNextNetworkChangePostsAgain() throws Exception {
        ActivityController<PrimateLauncherActivity> controller =
                Robolectric.buildActivity(PrimateLauncherActivity.class).setup();
        // No server is running yet, so the post fails.
        assertTrue(Hosts.idleUntil(() -> Hosts.logs("udidTracker").toString().contains("error posting to server")));
        // A failed post stores nothing under udid_sent.
        assertNull(bfgSettings.getValue("udid_sent"));

        MobileServicesServer server = new MobileServicesServer(Files.createTempDirectory("mobileservices").toFile());
        server.start();
        try {
            // The network change is what triggers the retry.
            Hosts.wifiAvailable(true);
            assertTrue(Hosts.idleUntil(() -> "1".equals(bfgSettings.getValue("udid_sent"))));
            // Exactly one post reaches the server.
            assertEquals(1, server.devicePosts().size());
        } finally {
            controller.pause().stop().destroy();
            server.stop();
        }
    }
}
