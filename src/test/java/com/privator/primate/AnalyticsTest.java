/*
 * Robolectric tests of two things: the launcher's analytics sessions, read from the FlurryAgent
 * log, and a catalog activity whose header toggles its hook rows. The first test follows a session
 * through setup, an event and a stop. It then checks that an event after the stop opens a second
 * session while the agent is prepared once.
 */
package com.privator.primate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.CatalogActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * The line logged each time a session opens.
     */
    private static final String SESSION_OPENED = "session opened with key PRIMATE_FLURRY_KEY";

    @Test
    public void reportsTheGameAndItsEventsInSessions() {
        ActivityController<PrimateLauncherActivity> controller =
                Robolectric.buildActivity(PrimateLauncherActivity.class).setup();
        List<String> flurry = Hosts.logs("FlurryAgent");
        // Setup alone opens exactly one session.
        assertEquals(1, Collections.frequency(flurry, SESSION_OPENED));
        String gameStarted = null;
        // Keeps the last game_started message, which must carry every parameter below.
        for (String message : flurry) {
            if (message.startsWith("event game_started ")) {
                gameStarted = message;
            }
        }
        // The device_ parameters are checked only for their keys, since their values are left
        // open.
        for (String param : new String[] {"screen_width=320", "screen_height=470", "sdk_version=35",
                "device_manufacturer=", "device_model=", "device_product="}) {
            assertTrue(gameStarted, gameStarted.contains(param));
        }

        BFGLibAdapter.flurryEvent("level_done");
        assertTrue(Hosts.logs("FlurryAgent").contains("event level_done"));

        controller.pause().stop();
        flurry = Hosts.logs("FlurryAgent");
        // Stopping the activity closes the session as the last thing logged.
        assertEquals("session closed", flurry.get(flurry.size() - 1));

        // An event after the stop opens a new session, and the agent is prepared only once.
        BFGLibAdapter.flurryEvent("menu_opened");
        flurry = Hosts.logs("FlurryAgent");
        assertEquals(2, Collections.frequency(flurry, SESSION_OPENED));
        assertEquals(1, Collections.frequency(flurry, "agent prepared for com.privator.primate"));
        assertEquals("event menu_opened", flurry.get(flurry.size() - 1));
        controller.destroy();
    }

    @Test
    public void catalogHeaderShowsAndHidesTheHooks() {
        CatalogActivity catalog = Robolectric.setupActivity(CatalogActivity.class);
        // The list is the first child of the content frame, and its first row is the "Catalog"
        // header.
        ViewGroup list = (ViewGroup) ((ViewGroup) catalog.findViewById(android.R.id.content)).getChildAt(0);
        List<String> all = Arrays.asList("Catalog", "hook0", "hook1", "hook2");
        assertEquals(all, texts(list));

        // Clicking the view with id 10002 collapses the list to the header, and a second click
        // restores all the rows.
        list.findViewById(10002).performClick();
        assertEquals(Arrays.asList("Catalog"), texts(list));
        list.findViewById(10002).performClick();
        assertEquals(all, texts(list));
    }

    private static List<String> texts(ViewGroup list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
