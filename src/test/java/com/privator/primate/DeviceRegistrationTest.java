/*
 * Checks that the first launch of PrimateLauncherActivity posts the device's udid to a local
 * MobileServicesServer exactly once, and that a second launch neither posts again nor changes the
 * udid. The "udid_sent" setting turning "1" marks the post as done, so the test waits on it before
 * reading what the server recorded.
 */
package com.privator.primate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.udidTracker;

import java.nio.file.Files;
import java.util.Map;

import mobileservices.MobileServicesServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {

    @Test
    public void firstStartPostsTheDeviceIdOnce() throws Exception {
        MobileServicesServer server = new MobileServicesServer(Files.createTempDirectory("mobileservices").toFile());
        server.start();
        try {
            Robolectric.buildActivity(PrimateLauncherActivity.class).setup().pause().stop().destroy();
            // The post is not finished when the activity is destroyed, so idleUntil keeps running
            // the main looper, for up to ten seconds, until the setting reads "1".
            assertTrue(Hosts.idleUntil(() -> "1".equals(bfgSettings.getValue("udid_sent"))));
            assertEquals(1, server.devicePosts().size());
            Map<String, String> post = server.devicePosts().get(0);
            String udid = udidTracker.getUDID();
            assertEquals(udid, post.get("udid"));
            assertEquals("com.privator.primate", post.get("id"));
            assertEquals("Android", post.get("platform"));
            assertEquals("start.game", post.get("misc"));

            Robolectric.buildActivity(PrimateLauncherActivity.class).setup().pause().stop().destroy();
            // Any second post would arrive asynchronously, so the sleep and idle give it time to
            // show up before the count is checked to still be 1.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, server.devicePosts().size());
            assertEquals(udid, udidTracker.getUDID());
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            server.stop();
        }
    }
}
