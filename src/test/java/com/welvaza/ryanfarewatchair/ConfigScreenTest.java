/*
 * Drives widget configuration screens through the Launcher helpers. It checks that Save refuses a
 * form that breaks a rule, and that pickers and labels show the chosen values. The refusal test
 * walks the rules in turn. It corrects each field just enough to reach the next rule, so its steps
 * depend on their order.
 */
package com.welvaza.ryanfarewatchair;

import static com.welvaza.ryanfarewatchair.Launcher.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigScreenTest {

    /**
     * Saves and expects a refusal: the latest dialog carries the message, the settings preferences
     * are still empty, no fare check service was started and the screen stays open. Pressing OK
     * then dismisses the dialog, so the next save's dialog becomes the latest one read.
     */
    private static void assertRefused(Activity screen, String message) {
        save(screen);
        assertEquals(message, shadowOf(latestDialog()).getMessage().toString());
        assertTrue(app().getSharedPreferences("settings", 0).getAll().isEmpty());
        assertNull(shadowOf(app()).getNextStartedService());
        assertFalse(screen.isFinishing());
        pressOk();
    }

    /** Each rule that save_done checks, in its order, on a three-route screen. */
    @Test
    public void saveRefusesAFormThatBreaksARule() {
        Activity screen = openScreen(2, placeWidget(2));
        assertRefused(screen, "Please enable at least one route.");

        // Route 1 uses airport position 3 as both origin and destination, which passes the
        // enabled-route rule but trips the same-airport rule.
        fillRoute(screen, 1, 3, 3, "40");
        assertRefused(screen, "Origin and Destination airport cannot be the same!");

        fillRoute(screen, 1, 3, 1, "40");
        ((CheckBox) view(screen, "nd_returnBox")).setChecked(true);
        pickDate(screen, "nd_date", 2027, 1, 20);
        // A return one day before the 20 Jan departure is refused.
        pickDate(screen, "nd_dateRet", 2027, 1, 19);
        assertRefused(screen, "Return date cannot be earlier than depature date!");

        pickDate(screen, "nd_dateRet", 2027, 1, 20);
        // Equal dates pass, and a repeat of 3 h 59 min falls one minute under the 4-hour floor.
        pickTime(screen, "repeat_time", 3, 59);
        assertRefused(screen, "To avoid overloading network server, maximum update frequency is limited to every 4 hours.");

        // Exactly 4 hours passes, so the floor is inclusive and the form saves and closes.
        pickTime(screen, "repeat_time", 4, 0);
        save(screen);
        assertTrue(screen.isFinishing());
    }

    /** The date, check-time and repeat pickers, and the currency label. */
    @Test
    public void pickersAndLabelsShowWhatWasPicked() {
        Activity screen = openScreen(1, placeWidget(1));
        pickDate(screen, "nd_date", 2027, 3, 7);
        assertEquals("7 Mar 2027", ((Button) view(screen, "nd_date")).getText().toString());
        pickDate(screen, "nd_dateRet", 2027, 12, 24);
        assertEquals("24 Dec 2027", ((Button) view(screen, "nd_dateRet")).getText().toString());

        pickTime(screen, "pr_check_time", 0, 5);
        // Hour 0 shows as 12 AM and hour 12 as 12 PM, so the label uses a 12-hour clock.
        assertEquals("12:05 AM", ((Button) view(screen, "pr_check_time")).getText().toString());
        pickTime(screen, "pr_check_time", 12, 40);
        assertEquals("12:40 PM", ((Button) view(screen, "pr_check_time")).getText().toString());
        pickTime(screen, "pr_check_time", 21, 15);
        assertEquals("9:15 PM", ((Button) view(screen, "pr_check_time")).getText().toString());

        pickTime(screen, "repeat_time", 6, 30);
        assertEquals("6 hours 30 minutes", ((Button) view(screen, "repeat_time")).getText().toString());

        ((Spinner) view(screen, "nd_from")).setSelection(2);
        ((Spinner) view(screen, "nd_to")).setSelection(0);
        // Lets the spinners' selection callbacks run on the main looper before the currency labels
        // are read.
        idle();
        assertEquals("Moroccan Dirham (MAD)", ((TextView) view(screen, "nd_currency")).getText().toString());
        assertEquals("Danish Krone (DKK)", ((TextView) view(screen, "st_currency")).getText().toString());
    }
}
