/*
 * Tests the rating question reached through BFGLibAdapter.ratingOpportunity. Three calls log
 * rating_significant_event with no dialog, and the fourth shows an AlertDialog with three items.
 * Each answer is checked through bfgSettings values and, for the store page, the next started
 * activity. Helpers make the call from a separate thread, as the game does, and scan every
 * thread's stack for showQuestionPopup to tell whether an asker is still waiting.
 */
package com.privator.primate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.telvator.bfglib.bfgSettings;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    private ActivityController<PrimateLauncherActivity> controller;

    @Before
    public void startGame() {
        // Each test gets a freshly set-up activity, and stopGame tears it down after.
        controller = Robolectric.buildActivity(PrimateLauncherActivity.class).setup();
    }

    @After
    public void stopGame() {
        controller.pause().stop().destroy();
    }

    // Calls ratingOpportunity as Unity does, from a thread of its own.
    private static void ratingOpportunity() throws Exception {
        Thread unity = new Thread(new Runnable() {
            public void run() {
                BFGLibAdapter.ratingOpportunity();
            }
        });
        unity.start();
        // Joining makes the call return before the test idles the main looper or checks for a
        // dialog.
        unity.join();
    }

    // Waits for the rating question and answers it with the choice.
    private static void answer(int choice) throws Exception {
        // The dialog may appear only after posted work runs, so the looper is idled until one
        // exists.
        assertTrue(Hosts.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enjoying Primate? Please rate it!", shadowOf(question).getTitle().toString());
        assertEquals("[Rate it now, Remind me later, No, thanks]", Arrays.toString(shadowOf(question).getItems()));
        // Clearing the latest dialog means later null checks see only questions asked after this
        // one.
        ShadowAlertDialog.reset();
        // Choice 0 is "Rate it now", 1 is "Remind me later" and 2 is "No, thanks".
        shadowOf(question).clickOnItem(choice);
    }

    // Whether a thread still waits for an answer to the question.
    private static boolean waitsForTheAnswer() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Any thread with showQuestionPopup on its stack counts as still waiting for an
                // answer.
                if (frame.getMethodName().contains("showQuestionPopup")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void askUntilTheQuestion() throws Exception {
        for (int i = 0; i < 3; i++) {
            ratingOpportunity();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        // Three calls show no dialog but log three significant events, and the fourth call asks
        // the question.
        assertEquals(3, Collections.frequency(Hosts.logs("FlurryAgent"), "event rating_significant_event"));
        ratingOpportunity();
    }

    @Test
    public void yesOpensTheStorePage() throws Exception {
        askUntilTheQuestion();
        answer(0);
        Intent rating = Hosts.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rating.getAction());
        assertEquals("market://details?id=com.privator.primate", rating.getDataString());
        // "1" in rating_done marks the question as finished.
        assertEquals("1", bfgSettings.getValue("rating_done"));
        assertTrue(Hosts.logs("FlurryAgent").contains("event rating_yes"));
    }

    @Test
    public void laterWaitsTwentyMinutes() throws Exception {
        askUntilTheQuestion();
        long answered = System.currentTimeMillis();
        answer(1);
        assertTrue(Hosts.idleUntil(() -> bfgSettings.getValue("rating_postpone_time") != null));
        long postponed = Long.parseLong(bfgSettings.getValue("rating_postpone_time"));
        // The postpone time must be 1200000 ms (twenty minutes) after the answer, with 10000 ms of
        // slack. For example, an answer at T and a stored time of T+1200050 pass.
        assertTrue(postponed - answered >= 1200000 && postponed - answered < 1210000);

        // The resume shows the question again only once the time has come.
        controller.pause().resume();
        // The resume comes long before twenty minutes have passed. The sleep and idle give any
        // delayed question time to appear, and none may.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(bfgSettings.getValue("rating_done"));
    }

    @Test
    public void resumeDismissesTheQuestionAndFreesItsAsker() throws Exception {
        askUntilTheQuestion();
        assertTrue(Hosts.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        controller.pause().resume();
        // The resume dismisses the open dialog. The waiting thread must then end, with neither
        // answer setting written.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(Hosts.idleUntil(() -> !waitsForTheAnswer()));
        assertNull(bfgSettings.getValue("rating_done"));
        assertNull(bfgSettings.getValue("rating_postpone_time"));
    }

    @Test
    public void noEndsTheQuestions() throws Exception {
        askUntilTheQuestion();
        answer(2);
        // The refusal is written after the click, so the test waits for rating_refused. After
        // that, another opportunity must show nothing.
        assertTrue(Hosts.idleUntil(() -> "1".equals(bfgSettings.getValue("rating_refused"))));
        assertEquals("1", bfgSettings.getValue("rating_done"));

        ratingOpportunity();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateGameImmediatelyOpensTheStorePage() throws Exception {
        BFGLibAdapter.rateGameImmediately();
        // No question is asked here: the store page opens directly and the rating is marked done.
        assertEquals("market://details?id=com.privator.primate", Hosts.nextStartedActivity().getDataString());
        assertEquals("1", bfgSettings.getValue("rating_done"));
    }
}
