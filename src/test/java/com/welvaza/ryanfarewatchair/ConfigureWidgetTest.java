/*
 * Places a widget of each type 0 to 3, fills every route the type offers through its configuration
 * screen, saves, and checks what the save leaves behind. It reads the stored route settings, the
 * control preferences and the activity result. It also reads the first fare check service started
 * for the widget and the repeating alarm. A type N widget has routes 0 to N, so both loops run N +
 * 1 times.
 */
package com.welvaza.ryanfarewatchair;

import static com.welvaza.ryanfarewatchair.Launcher.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** A new widget of each type, configured through its screen and saved. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ConfigureWidgetTest {

    @Parameters(name = "type {0}")
    public static Collection<Object[]> types() {
        return Arrays.asList(new Object[][]{{0}, {1}, {2}, {3}});
    }

    private final int type;

    public ConfigureWidgetTest(int type) {
        this.type = type;
    }

    @Test
    public void savesEveryRouteRegistersTheWidgetAndSchedulesChecks() {
        int id = placeWidget(type);
        Activity screen = openScreen(type, id);
        for (int k = 0; k <= type; k++) {
            // Route k goes from airport position 3 + k to position 1 with target "5k". For k = 2
            // that is position 5 with target 52, stored as 52.0 under PriceTr_2.
            fillRoute(screen, k, 3 + k, 1, "5" + k);
        }
        pickTime(screen, "pr_check_time", 7, 30);
        ((EditText) view(screen, "repeat_day")).setText("1");
        save(screen);

        String[] airports = screen.getResources().getStringArray(R.array.country_arrays);
        SharedPreferences settings = app().getSharedPreferences("settings", 0);
        for (int k = 0; k <= type; k++) {
            assertTrue(settings.getBoolean("Enable_" + k, false));
            assertEquals(airports[3 + k], settings.getString("from" + k + "_name", null));
            assertEquals("London Stansted (STN)", settings.getString("to" + k + "_name", null));
            assertEquals(CurrencyHelper.currencyName(3 + k), settings.getString("curr" + k, null));
            assertEquals(50f + k, settings.getFloat("PriceTr_" + k, 0), 0);
        }
        SharedPreferences control = app().getSharedPreferences("control", 0);
        // widget_exist records the type, and currWidgetID records the id of the widget just
        // configured.
        assertEquals(type, control.getInt("widget_exist", -1));
        assertEquals(id, control.getInt("currWidgetID", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(screen.isFinishing());

        Intent check = shadowOf(app()).getNextStartedService();
        assertEquals(UpdateWidgetService.class.getName(), check.getComponent().getClassName());
        assertArrayEquals(new int[]{id}, check.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

        ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The calendar's milliseconds are not cleared, so trigger times are compared in whole
        // seconds.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 7);
        start.set(Calendar.MINUTE, 30);
        start.set(Calendar.SECOND, 0);
        assertEquals(start.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
        // repeat_day 1 adds 24 hours and the repeat time, never picked here, adds 4. The interval
        // is therefore 28 × 3,600,000 = 100,800,000 ms.
        assertEquals((24 + 4) * 3600 * 1000L, alarm.interval);
    }
}
