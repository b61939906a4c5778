package com.privator.primate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvator.bfglib.bfgSettings;

import java.nio.file.Files;

import mobileservices.MobileServicesServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * In a process of its own, as the device ID is posted only once in a process.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationRetryTest {

    @Test
    public void serverDownStoresNothingAndTheNextNetworkChangePostsAgain() throws Exception {
        ActivityController<PrimateLauncherActivity> controller =
                Robolectric.buildActivity(PrimateLauncherActivity.class).setup();
        assertTrue(Hosts.idleUntil(() -> Hosts.logs("udidTracker").toString().contains("error posting to server")));
        assertNull(bfgSettings.getValue("udid_sent"));

        MobileServicesServer server = new MobileServicesServer(Files.createTempDirectory("mobileservices").toFile());
        server.start();
        try {
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                    NetworkInfo.State.CONNECTED);
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", wifi));
            assertTrue(Hosts.idleUntil(() -> "1".equals(bfgSettings.getValue("udid_sent"))));
            assertEquals(1, server.devicePosts().size());
        } finally {
            controller.pause().stop().destroy();
            server.stop();
        }
    }
}
