/*
 * Tests bfgDownload against a MobileServicesServer that serves a 300000-byte random file from a
 * temporary root, and in one case against a plain HttpServer. Setup starts the activity, runs the
 * services its start asked for, and registers a callback that records the status, size and
 * filename of the download named by watched. A beginDownload only queues a service start, so each
 * test must call Hosts.runStartedServices to run bfgDownloadService. The test then waits with
 * Hosts.idleUntil until the expected line appears in statusChanges.
 */
package com.privator.primate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgDownload;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import mobileservices.MobileServicesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final String PATH = "res/level2.dat";

    /**
     * Filled from a Random seeded with 7, so every run serves the same bytes.
     */
    private final byte[] content = new byte[300000];
    /**
     * Synchronized because the callback and the test thread both touch the list.
     */
    private final List<String> statusChanges = Collections.synchronizedList(new ArrayList<String>());
    private MobileServicesServer server;
    private ActivityController<PrimateLauncherActivity> controller;
    private String local;
    // the download the status change callback looks at
    private String watched = PATH;

    @Before
    public void startGameAndServer() throws Exception {
        new Random(7).nextBytes(content);
        File root = Files.createTempDirectory("mobileservices").toFile();
        // The served copy goes under data/com.privator.primate/ in the server root, which is where
        // PATH is looked up.
        File served = new File(root, "data/com.privator.primate/" + PATH);
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), content);
        server = new MobileServicesServer(root);
        server.start();
        controller = Robolectric.buildActivity(PrimateLauncherActivity.class).setup();
        // the start's fetch of the ads package
        Hosts.runStartedServices();
        // The callback reports this path as the filename, so the expected status lines are built
        // from it.
        local = bfgDownload.getLocalStoragePath() + "/level2.dat";
        bfgDownload.setDownloadStatusChangeCallback(new Runnable() {
            public void run() {
                // Each change becomes one "status size filename" line, for example the completed
                // status, then 300000, then local.
                statusChanges.add(bfgDownload.getDownloadStatus(watched) + " " + bfgDownload.getDownloadSize(watched)
                        + " " + bfgDownload.getDownloadFilename(watched));
            }
        });
    }

    @After
    public void stopGameAndServer() {
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void downloadArrivesWhole() throws Exception {
        assertTrue(bfgDownload.beginDownload(PATH, local, false));
        // Exactly one service start must have been queued by beginDownload.
        assertEquals(1, Hosts.runStartedServices());
        assertTrue(Hosts.idleUntil(() -> statusChanges.contains(
                bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS + " " + content.length + " " + local)));
        assertArrayEquals(content, Files.readAllBytes(new File(local).toPath()));
        // the stopped services end their download threads
        assertTrue(Hosts.idleUntil(() -> {
            // Destroying the services that stopped themselves lets their threads end. The check
            // passes once no thread named bfgDownloadService is left.
            Hosts.destroyStoppedServices();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("bfgDownloadService")) {
                    return false;
                }
            }
            return true;
        }));
    }

    @Test
    public void fileTheServerLacksEndsWithAnError() throws Exception {
        // Changing watched makes the callback report this download instead of PATH.
        watched = "res/missing.dat";
        assertTrue(bfgDownload.beginDownload(watched, local, false));
        assertEquals(1, Hosts.runStartedServices());
        assertTrue(Hosts.idleUntil(() -> statusChanges.contains(
                bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR + " 0 " + local)));
    }

    // Resumes the download with the first 100000 bytes on disk, and waits for the whole file.
    private void resumeToTheWholeFile() throws Exception {
        // The partial file holds the first 100000 bytes before a resuming beginDownload. The final
        // comparison then requires exactly content: neither short nor with the first part written
        // twice.
        Files.write(new File(local).toPath(), Arrays.copyOf(content, 100000));
        assertTrue(bfgDownload.beginDownload(PATH, local, true));
        assertEquals(1, Hosts.runStartedServices());
        assertTrue(Hosts.idleUntil(() -> statusChanges.contains(
                bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS + " " + content.length + " " + local)));
        assertArrayEquals(content, Files.readAllBytes(new File(local).toPath()));
    }

    @Test
    public void resumeAsksForTheRestOfAPartialFile() throws Exception {
        resumeToTheWholeFile();
    }

    @Test
    public void resumeWritesOnlyWhatTheAnswerHolds() throws Exception {
        // A server that ignores Range, and answers a missing file with a page.
        server.stop();
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        plain.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().endsWith(PATH);
            byte[] body = found ? content : "<html>Not Found</html>".getBytes("UTF-8");
            // Answers 200 with the whole content whatever Range was asked. Any other path gets a
            // 404 with a short HTML body.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        try {
            resumeToTheWholeFile();

            watched = "res/missing.dat";
            assertTrue(bfgDownload.beginDownload(watched, local, true));
            assertEquals(1, Hosts.runStartedServices());
            assertTrue(Hosts.idleUntil(() -> statusChanges.contains(
                    bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR + " " + content.length + " " + local)));
            assertArrayEquals(content, Files.readAllBytes(new File(local).toPath()));
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void withoutWifiNothingStarts() throws Exception {
        // With wifi reported down, beginDownload returns false and queues no service. The finally
        // block brings wifi back up so later tests start with it available.
        Hosts.wifiAvailable(false);
        try {
            assertFalse(bfgDownload.beginDownload(PATH, local, false));
            assertEquals(0, Hosts.runStartedServices());
        } finally {
            Hosts.wifiAvailable(true);
        }
    }
}
