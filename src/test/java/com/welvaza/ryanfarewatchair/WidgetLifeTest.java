/*
 * Drives the fare-watch widget through Robolectric from placement to deletion, checking saved
 * preferences, queued alarms, started services and the widget's text after each user step. Most
 * tests start from a widget saved by configured, then tap, reopen, back out of or delete it and
 * read the results straight from the "control" and "settings" preference files, the files dir and
 * the shadow alarm queue. Steps inside one test share that state, so their order matters: a second
 * widget is judged against what the first one left in "control". Robolectric gives every test a
 * fresh application, so nothing carries from one test to the next.
 */
package com.welvaza.ryanfarewatchair;

import static com.welvaza.ryanfarewatchair.Launcher.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/** The widget's life from placing it to removing it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetLifeTest {

    /** Places a widget of the type and saves route 0, DUB to STN on 15 Jan 2027, target 99.5. */
    private static int configured(int type) {
        int id = placeWidget(type);
        Activity screen = openScreen(type, id);
        fillRoute(screen, 0, airport("DUB"), airport("STN"), "99.5");
        ((CheckBox) view(screen, "st_returnBox")).setChecked(true);
        pickDate(screen, "st_date", 2027, 1, 15);
        pickDate(screen, "st_dateRet", 2027, 1, 20);
        pickTime(screen, "pr_check_time", 18, 5);
        save(screen);
        // Emptying the started-service list means getNextStartedService in a test returns only a
        // service that the test's own step started.
        shadowOf(app()).clearStartedServices();
        return id;
    }

    @Test
    public void theAlarmSetOnSaveStartsTheFareCheckForTheWidget() {
        int id = configured(1);
        // Peek leaves the alarm queued, unlike getNextScheduledAlarm, which removes it.
        Intent fired = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(UpdateWidgetService.class.getName(), fired.getComponent().getClassName());
        assertArrayEquals(new int[]{id}, fired.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        fireAlarm();
        // The text joins both airports and both dates of the round trip saved in configured, e.g.
        // 15 Jan out and 20 Jan back give "15Jan/20Jan".
        assertEquals("DUB<>STN 15Jan/20Jan", widgetText(id, R.id.alertview_0));
    }

    @Test
    public void tappingTheWidgetReconfiguresItAndReschedules() {
        int id = configured(2);
        Activity screen = tapWidget(id);
        // The reopened screen gets no widget id in its intent, yet the assertions below find the
        // saved route, dates, target and check time in its fields.
        assertFalse(screen.getIntent().hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID));
        assertEquals("Dublin (DUB)", ((Spinner) view(screen, "st_from")).getSelectedItem());
        assertEquals("London Stansted (STN)", ((Spinner) view(screen, "st_to")).getSelectedItem());
        assertEquals("15 Jan 2027", text(screen, "st_date"));
        assertEquals("20 Jan 2027", text(screen, "st_dateRet"));
        assertTrue(((CheckBox) view(screen, "st_returnBox")).isChecked());
        assertEquals("99.5", text(screen, "st_price_target"));
        // The 18:05 chosen in configured shows in 12-hour form.
        assertEquals("6:05 PM", text(screen, "pr_check_time"));
        // configured never sets a repeat time, so this is the default, the same 4 hours that
        // appears as 14,400,000 ms in the update test.
        assertEquals("4 hours 0 minutes", text(screen, "repeat_time"));

        pickTime(screen, "pr_check_time", 9, 0);
        save(screen);
        SharedPreferences control = app().getSharedPreferences("control", 0);
        // widget_exist holds the type of the configured widget: 2 here, 0 when configured(0) ran.
        assertEquals(2, control.getInt("widget_exist", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertArrayEquals(new int[]{id}, shadowOf(app()).getNextStartedService().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        Calendar nine = Calendar.getInstance();
        nine.set(Calendar.HOUR_OF_DAY, 9);
        nine.set(Calendar.MINUTE, 0);
        // Dividing both by 60000 compares whole minutes, since the Calendar keeps the current
        // seconds and milliseconds.
        assertEquals(nine.getTimeInMillis() / 60000, alarm.triggerAtTime / 60000);
        // getNextScheduledAlarm removed the 9:00 alarm, so an empty queue shows the save replaced
        // the 18:05 alarm instead of adding a second one.
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void aSecondWidgetIsRefused() {
        configured(0);
        int second = placeWidget(3);
        Activity screen = openScreen(3, second);
        // A type 3 widget is refused while a type 0 one is configured, so the check doesn't depend
        // on the type.
        assertEquals("Only One Widget Allowed!", shadowOf(latestDialog()).getTitle().toString());
        pressOk();
        assertTrue(screen.isFinishing());
        // Still 0, the first widget's type, so refusing the second leaves the first widget's
        // record as it was.
        assertEquals(0, app().getSharedPreferences("control", 0).getInt("widget_exist", -1));
    }

    @Test
    public void backOnANewWidgetDisablesItAndOnAConfiguredOneResumesMonitoring() {
        int fresh = placeWidget(1);
        Activity screen = openScreen(1, fresh);
        screen.onBackPressed();
        // Backing out before any save leaves the widget showing these three disabled texts.
        assertEquals("DISABLED", widgetText(fresh, R.id.dateview));
        assertEquals("Remove this now", widgetText(fresh, R.id.alertview_0));
        assertEquals("to avoid error!", widgetText(fresh, R.id.priceview_0));
        assertTrue(screen.isFinishing());

        int id = configured(1);
        screen = tapWidget(id);
        // The default is the opposite of the expected value here and after Back, so a missing key
        // fails both checks.
        assertTrue(app().getSharedPreferences("control", 0).getBoolean("serviceLock", false));
        screen.onBackPressed();
        assertEquals("fare monitor activated...", ShadowToast.getTextOfLatestToast());
        assertFalse(app().getSharedPreferences("control", 0).getBoolean("serviceLock", true));
        // Back reports RESULT_CANCELED even though it resumes monitoring.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void removingTheWidgetClearsEverything() throws IOException {
        int id = configured(3);
        for (int k = 0; k < 4; k++) {
            // createNewFile returning true proves each file didn't exist before, so their absence
            // after deletion can only come from the broadcast.
            assertTrue(new File(app().getFilesDir(), "result" + k).createNewFile());
        }
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(0, new android.app.Notification());

        // The deletion broadcast goes straight to the provider's onReceive, with no widget host
        // involved.
        new MyWidgetProvider3().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));

        assertNull(alarms().getNextScheduledAlarm());
        assertTrue(app().getSharedPreferences("settings", 0).getAll().isEmpty());
        assertTrue(app().getSharedPreferences("control", 0).getAll().isEmpty());
        for (int k = 0; k < 4; k++) {
            assertFalse(new File(app().getFilesDir(), "result" + k).exists());
        }
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void updateBroadcastsCheckAConfiguredWidgetAndLetAnUnconfiguredOneOpenItsScreen() {
        int fresh = placeWidget(2);
        // Placing the widget alone, before any screen opens, stores its id under widgetId.
        assertEquals(fresh, app().getSharedPreferences("control", 0).getInt("widgetId", 0));
        Activity screen = tapWidget(fresh);
        assertTrue(screen instanceof WidgetCfgActivity2);
        assertEquals(fresh, ((WidgetCfgActivity2) screen).appWidgetId);
        screen.finish();
        // Clearing "control" drops the fresh widget's entries before configured(0) places the next
        // widget.
        app().getSharedPreferences("control", 0).edit().clear().commit();

        int id = configured(0);
        // Taking out the alarm set on save leaves only the one the update broadcast schedules for
        // the check below.
        alarms().getNextScheduledAlarm();
        new MyWidgetProvider0().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        assertArrayEquals(new int[]{id}, shadowOf(app()).getNextStartedService().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        // 4 × 3600 × 1000 = 14,400,000 ms, the default 4-hour repeat.
        assertEquals(4 * 3600 * 1000L, alarms().getNextScheduledAlarm().interval);
    }

    @Test
    public void anInstalledAdBlockerKeepsTheScreenClosed() {
        app().getSharedPreferences("services", 0).edit().putString("tester", "true").commit();
        PackageInfo blocker = new PackageInfo();
        blocker.packageName = "org.adaway";
        blocker.versionName = "4.3";
        // Robolectric's package manager now lists org.adaway, so any lookup of that package made
        // when the screen opens finds it.
        shadowOf(app().getPackageManager()).installPackage(blocker);

        Activity screen = openScreen(0, placeWidget(0));
        assertEquals("Ads blocking suspected!", shadowOf(latestDialog()).getTitle().toString());
        // serviceLock is never written, so the screen stops before the point where a reopened
        // screen sets it to true.
        assertFalse(app().getSharedPreferences("control", 0).contains("serviceLock"));
        pressOk();
        assertTrue(screen.isFinishing());
    }
}
