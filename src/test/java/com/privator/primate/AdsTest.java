/*
 * Robolectric tests of the launcher activity's ad banner, driven through BFGLibAdapter. The tests
 * tell which ad is up by the colour of one pixel in the banner image. Time moves forward in 100 ms
 * steps of the main looper's clock, each with a short real sleep so a background loader can run.
 * Tests that need their own ads write a package into the app's files directory and point the
 * "ads_package" preference at it before startGame. Each test starts the game itself, and stopGame
 * hides the ads and tears the activity down.
 */
package com.privator.primate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.udidTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import mobileservices.MobileServicesServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    // The colours of the bundled ads' images, in the order the ads rotate
    private static final int RATING = 0xfff2c230;
    /**
     * Every colour has a full alpha byte, so none of them can equal the 0 that shownAd returns for
     * no banner.
     */
    private static final int NEWSLETTER = 0xff2e6fd8;
    private static final int GAME = 0xff2e9e4f;
    /**
     * The next expected ad is ROTATION[(first + 1) % 3]; for example, first = 1 (NEWSLETTER)
     * expects GAME.
     */
    private static final int[] ROTATION = {RATING, NEWSLETTER, GAME};

    /**
     * An ad member keyed "now" whose start is already past, so it is eligible at once. It is
     * spliced into the rules' ads object by writePackage.
     */
    private static final String GAME_AD_NOW = "\"now\": {\"type\": \"game\", "
            + "\"start_datetime\": \"2011-11-01 00:00:00.000+0000\", \"image\": {\"en\": \"primate.png\"}}";

    private ActivityController<PrimateLauncherActivity> controller;

    @After
    public void stopGame() {
        // Hiding the ads and draining the main looper come before the lifecycle teardown.
        BFGLibAdapter.hideAds();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
    }

    private void startGame() {
        // setup runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(PrimateLauncherActivity.class).setup();
    }

    private ImageView banner() {
        // The banner is the first ImageView among the content frame's children.
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ImageView) {
                return (ImageView) content.getChildAt(i);
            }
        }
        return null;
    }

    // The colour of the ad on show, or 0 when none is.
    private int shownAd() {
        ImageView banner = banner();
        // Assumes the banner holds a BitmapDrawable and reads the pixel at (5, 5).
        return banner == null ? 0 : ((BitmapDrawable) banner.getDrawable()).getBitmap().getPixel(5, 5);
    }

    // Runs the clock 100 ms on, and gives the loader thread its turn.
    private static void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // idleFor moves only the simulated clock, so the real sleep gives the loader thread wall
        // time to finish its work.
        Thread.sleep(10);
    }

    // Runs the clock until the condition holds, for the seconds at most.
    private static boolean runUntil(Callable<Boolean> condition, int seconds) throws Exception {
        // Allows seconds * 10 steps, for example 150 steps of 100 ms for 15 seconds. The condition
        // is checked once more after the loop so the effect of the last step counts.
        for (int steps = 0; steps < seconds * 10 && !condition.call(); steps++) {
            step();
        }
        return condition.call();
    }

    // The ads shown over the seconds.
    private Set<Integer> adsShownFor(int seconds) throws Exception {
        Set<Integer> shown = new HashSet<Integer>();
        for (int steps = 0; steps < seconds * 10; steps++) {
            // Sampled before each step; removing 0 afterwards leaves only ad colours in the set.
            shown.add(shownAd());
            step();
        }
        shown.remove(0);
        return shown;
    }

    private void tapBanner() {
        // Only a down event at (5, 5) is sent; the tap tests below rely on it firing the ad's
        // action.
        banner().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    // The files the process holds open on the file.
    private static long openHandlesOn(File file) {
        long handles = 0;
        // On Linux each entry here is a symlink to an open file. An entry that closes between
        // listing and reading throws and is skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                handles += Files.readSymbolicLink(fd.toPath()).equals(file.toPath()) ? 1 : 0;
            } catch (IOException closedMeanwhile) {
            }
        }
        return handles;
    }

    private static File usePackage(String ads) throws IOException {
        // Always written as bfgads0.zip, which adsPackageFromTheServerReplacesTheBundledOne
        // expects to be deleted once a served package replaces it.
        File adsPackage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bfgads0.zip");
        writePackage(adsPackage, ads);
        RuntimeEnvironment.getApplication().getSharedPreferences("bfglib_settings", Context.MODE_PRIVATE)
                .edit().putString("ads_package", adsPackage.getPath()).commit();
        return adsPackage;
    }

    // An ads package with the bundled images and rules that name the ads.
    private static void writePackage(File file, String ads) throws IOException {
        // A path relative to the working directory, which is the project root under the test
        // runner.
        ZipFile bundled = new ZipFile("src/main/assets/bfgads.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (String image : new String[] {"rating.png", "newsletter.png", "primate.png"}) {
            out.putNextEntry(new ZipEntry(image));
            bundled.getInputStream(bundled.getEntry(image)).transferTo(out);
        }
        out.putNextEntry(new ZipEntry("rules-phone.json"));
        // ads is spliced in raw, so it must be a list of members for the ads object; an empty
        // string gives an empty object.
        out.write(("{\"display_length\": 10, \"time_between_ads\": 2, \"transition_time\": 0.5, \"ads\": {"
                + ads + "}}").getBytes("UTF-8"));
        out.close();
        bundled.close();
    }

    @Test
    public void showAdsRotatesTheBannerAndHideAdsTakesItAway() throws Exception {
        startGame();
        BFGLibAdapter.showAds();
        assertTrue(Hosts.idleUntil(() -> shownAd() != 0));
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) banner().getLayoutParams()).gravity);
        // Finds where in the rotation the first ad sits.
        int first = Arrays.asList(RATING, NEWSLETTER, GAME).indexOf(shownAd());
        long shownAt = SystemClock.uptimeMillis();

        // display_length, then time_between_ads with no banner, then the next ad
        assertTrue(runUntil(() -> shownAd() == 0, 15));
        // shownAt is taken only after the ad is first seen, so the measured span can be shorter
        // than the real one, never longer; >= still proves the minimum.
        assertTrue(SystemClock.uptimeMillis() - shownAt >= 10000);
        assertTrue(runUntil(() -> shownAd() != 0, 10));
        // 12000 ms is 10000 ms of display plus a 2000 ms gap.
        assertTrue(SystemClock.uptimeMillis() - shownAt >= 12000);
        assertEquals(ROTATION[(first + 1) % 3], shownAd());

        BFGLibAdapter.hideAds();
        // Runs the posted hide before the banner is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shownAd());
        BFGLibAdapter.showAds();
        assertTrue(Hosts.idleUntil(() -> shownAd() != 0));
        // each read of the package closes it again
        File adsPackage = new File(bfgSettings.getValue("ads_package"));
        // Waits until no descriptor of the process still points at the package after the second
        // show.
        assertTrue(Hosts.idleUntil(() -> openHandlesOn(adsPackage) == 0));
    }

    @Test
    public void adWhoseStartIsAheadIsSkipped() throws Exception {
        // The ahead ad uses rating.png, so seeing no RATING colour shows it was skipped.
        usePackage("\"ahead\": {\"type\": \"game\", \"start_datetime\": \"2999-01-01 00:00:00.000+0000\", "
                + "\"image\": {\"en\": \"rating.png\"}}, " + GAME_AD_NOW);
        startGame();
        BFGLibAdapter.showAds();
        // 40 seconds give 400 samples, and every one of them must be GAME or no banner.
        assertEquals(new HashSet<Integer>(Arrays.asList(GAME)), adsShownFor(40));
    }

    @Test
    public void adWhoseImageIsMissingIsSkippedAndTheRotationGoesOn() throws Exception {
        // writePackage copies only three images, so missing.png is absent from the package.
        usePackage("\"broken\": {\"type\": \"game\", \"start_datetime\": \"2011-11-01 00:00:00.000+0000\", "
                + "\"image\": {\"en\": \"missing.png\"}}, " + GAME_AD_NOW);
        startGame();
        BFGLibAdapter.showAds();
        // GAME, then no banner, then GAME again shows the rotation went past the broken ad.
        assertTrue(runUntil(() -> shownAd() == GAME, 15));
        assertTrue(runUntil(() -> shownAd() == 0, 15));
        assertTrue(runUntil(() -> shownAd() == GAME, 15));
    }

    @Test
    public void rulesLongerThanOneReadAreReadWhole() throws Exception {
        StringBuilder notes = new StringBuilder();
        // A fixed seed makes the notes the same on every run; lowercase letters need no JSON
        // escaping.
        Random random = new Random(7);
        while (notes.length() < 200000) {
            notes.append((char) ('a' + random.nextInt(26)));
        }
        // rules with a long note beside the ads
        usePackage(GAME_AD_NOW + "}, \"notes\": {\"text\": \"" + notes + "\"");
        startGame();
        BFGLibAdapter.showAds();
        assertTrue(runUntil(() -> shownAd() == GAME, 15));
    }

    @Test
    public void packageWithoutRulesForTheScreenLeavesAdsOff() throws Exception {
        // a package with rules for tablets alone
        File adsPackage = usePackage("");
        // Overwrites the package just written with a zip whose only entry is an empty
        // rules-tablet.json, so there is no rules-phone.json.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(adsPackage));
        out.putNextEntry(new ZipEntry("rules-tablet.json"));
        out.close();
        startGame();
        BFGLibAdapter.showAds();
        // No banner appears in 5 seconds.
        assertFalse(runUntil(() -> shownAd() != 0, 5));
        assertTrue(Hosts.logs("bfgAds").contains("error parsing ads package, ads disabled"));
    }

    @Test
    public void ratingAdTapReachesUnityOnTheCallbackNames() throws Exception {
        // With null names a tap is only logged by BFGLibAdapter, and nothing is logged under
        // Unity.
        BFGLibAdapter.setCallbackNames(null, null);
        startGame();
        BFGLibAdapter.showAds();
        // Up to 45 seconds leaves room for the rotation to come round to the rating ad.
        assertTrue(runUntil(() -> shownAd() == RATING, 45));
        tapBanner();
        assertTrue(Hosts.idleUntil(() -> Hosts.logs("BFGLibAdapter").size() == 1));
        assertTrue(Hosts.logs("Unity").isEmpty());

        BFGLibAdapter.setCallbackNames("BFGLib", "OnRatingPlea");
        tapBanner();
        // The call reaches Unity as object.method() on the names just set.
        assertTrue(Hosts.idleUntil(() -> Hosts.logs("Unity").equals(Arrays.asList("BFGLib.OnRatingPlea()"))));
    }

    @Test
    public void newsletterAdTapOpensAnEmailAndEndsNewsletterAds() throws Exception {
        startGame();
        BFGLibAdapter.showAds();
        assertTrue(runUntil(() -> shownAd() == NEWSLETTER, 45));
        tapBanner();
        Intent chooser = Hosts.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"newsletter@mobileservices.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Newsletter subscription", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim();
        // The body must end with the package name and, on the next line, the device ID.
        assertTrue(body, body.endsWith("com.privator.primate\n" + udidTracker.getUDID()));
        // The newsletter tap stores "1" under newsletter_subscribed.
        assertTrue(Hosts.idleUntil(() -> "1".equals(bfgSettings.getValue("newsletter_subscribed"))));

        // Once subscribed, the newsletter ad drops out of the rotation.
        assertTrue(runUntil(() -> shownAd() != NEWSLETTER, 15));
        assertFalse(adsShownFor(40).contains(NEWSLETTER));
        // After rating_done is set, 15 seconds are allowed to pass before the check that only the
        // game ad remains.
        bfgSettings.setValue("rating_done", "1");
        adsShownFor(15);
        assertEquals(new HashSet<Integer>(Arrays.asList(GAME)), adsShownFor(40));
    }

    @Test
    public void gameAdTapReportsItAndOpensItsAction() throws Exception {
        startGame();
        BFGLibAdapter.showAds();
        assertTrue(runUntil(() -> shownAd() == GAME, 45));
        tapBanner();
        Intent action = Hosts.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, action.getAction());
        // The game ad opens the app's market details page.
        assertEquals("market://details?id=com.privator.primate", action.getDataString());
        assertTrue(Hosts.logs("FlurryAgent").contains("event ad_tapped {identifier=primate}"));
    }

    @Test
    public void adsPackageFromTheServerReplacesTheBundledOne() throws Exception {
        // A fresh temporary root has nothing at the ads path, so the first fetch fails.
        File root = Files.createTempDirectory("mobileservices").toFile();
        MobileServicesServer server = new MobileServicesServer(root);
        server.start();
        try {
            // The first fetch finds nothing on the server.
            startGame();
            // Starting the game starts exactly one service, and its failure is logged under
            // bfgAds.
            assertEquals(1, Hosts.runStartedServices());
            assertTrue(Hosts.idleUntil(() -> Hosts.logs("bfgAds").contains("error downloading the ads package")));
            BFGLibAdapter.showAds();
            assertTrue(Hosts.idleUntil(() -> shownAd() != 0));

            File served = new File(root, "ads/com.privator.primate/bfgads.zip");
            served.getParentFile().mkdirs();
            writePackage(served, GAME_AD_NOW);
            // Pausing and resuming starts one more fetch, which now finds the served package.
            controller.pause().resume();
            assertEquals(1, Hosts.runStartedServices());
            // The new package is stored as bfgads1.zip, and the old bfgads0.zip is deleted.
            assertTrue(Hosts.idleUntil(() -> bfgSettings.getValue("ads_package").endsWith("bfgads1.zip")));
            assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "bfgads0.zip").exists());
            // The served package has only the game ad.
            assertEquals(new HashSet<Integer>(Arrays.asList(GAME)), adsShownFor(40));
        } finally {
            server.stop();
        }
    }
}
