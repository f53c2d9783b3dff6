/*
 * Static helpers shared by the tests. They pick the classes, layouts and view name prefixes for a
 * widget type or route, and find views by resource name. They set spinners, checkboxes, text
 * fields and picker dialogs, then idle the main looper so the screen's listeners run before
 * anything is read. Other helpers hand the app's recorded service starts and alarms straight to
 * UpdateWidgetService. Widget types and route numbers both run from 0 to 3 and index the arrays
 * below.
 */
package com.welvaza.ryanfarewatchair;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does the launcher's and Android's part for the tests and the example: places widgets, opens
 * their configuration screens, works the screens' views, and runs the services and alarms that
 * the app hands to Android (Robolectric only records them).
 */
class Launcher {

    /**
     * View name prefix per route number. fillRoute builds names such as nd_checkbox and
     * nd_price_target from it.
     */
    static final String[] ROUTES = {"st", "nd", "rd", "th"};
    /**
     * The provider, screen and layout arrays are indexed by widget type and must stay in the same
     * order.
     */
    static final Class<?>[] PROVIDERS = {MyWidgetProvider0.class, MyWidgetProvider1.class,
            MyWidgetProvider2.class, MyWidgetProvider3.class};
    static final Class<?>[] SCREENS = {WidgetCfgActivity0.class, WidgetCfgActivity1.class,
            WidgetCfgActivity2.class, WidgetCfgActivity3.class};
    static final int[] LAYOUTS = {R.layout.widget_layout0, R.layout.widget_layout1,
            R.layout.widget_layout2, R.layout.widget_layout3};

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(app());
    }

    /** Places a widget of the type; its provider gets the update broadcast. */
    @SuppressWarnings("unchecked")
    static int placeWidget(int type) {
        // Returns the new widget id that openScreen, tapWidget and widgetText take.
        return shadowOf(widgets()).createWidget((Class<? extends AppWidgetProvider>) PROVIDERS[type], LAYOUTS[type]);
    }

    /** Opens the type's configuration screen as the launcher does after placing widget id. */
    @SuppressWarnings("unchecked")
    static Activity openScreen(int type, int widgetId) {
        // Carries the widget id the way a launcher's configure request does; the screen reports it
        // back in its result.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity((Class<Activity>) SCREENS[type], intent).setup().get();
    }

    /** Taps the widget and opens the screen that its click intent starts. */
    static Activity tapWidget(int widgetId) {
        // The click records the widget's click intent as a started activity, which is then built
        // from that intent's component class.
        widgetView(widgetId).performClick();
        Intent started = shadowOf(app()).getNextStartedActivity();
        return Robolectric.buildActivity(activityClass(started), started).setup().get();
    }

    @SuppressWarnings("unchecked")
    static Class<Activity> activityClass(Intent intent) {
        try {
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static View widgetView(int widgetId) {
        return shadowOf(widgets()).getViewFor(widgetId);
    }

    static String widgetText(int widgetId, int viewId) {
        return ((TextView) widgetView(widgetId).findViewById(viewId)).getText().toString();
    }

    static <T extends View> T view(Activity screen, String name) {
        // Resolves the view by resource name in the app package. T is taken from the caller's cast
        // or assignment and is not checked.
        return screen.findViewById(screen.getResources().getIdentifier(name, "id", screen.getPackageName()));
    }

    static String text(Activity screen, String name) {
        return ((TextView) view(screen, name)).getText().toString();
    }

    /** The position in country_arrays of the airport with this code. */
    static int airport(String code) {
        String[] airports = app().getResources().getStringArray(R.array.country_arrays);
        for (int i = 0; i < airports.length; i++) {
            // Entries end in a code in parentheses, such as "London Stansted (STN)". An unknown
            // code throws IllegalArgumentException.
            if (airports[i].endsWith("(" + code + ")")) {
                return i;
            }
        }
        throw new IllegalArgumentException(code);
    }

    /** Enables route k with its airports (positions in country_arrays) and price target. */
    static void fillRoute(Activity screen, int k, int from, int to, String priceTarget) {
        String route = ROUTES[k];
        ((CheckBox) view(screen, route + "_checkbox")).setChecked(true);
        ((Spinner) view(screen, route + "_from")).setSelection(from);
        ((Spinner) view(screen, route + "_to")).setSelection(to);
        ((EditText) view(screen, route + "_price_target")).setText(priceTarget);
        // Runs the listeners queued by the selections, such as the ones that set the currency
        // labels, before the caller reads anything.
        idle();
    }

    static void click(Activity screen, String name) {
        view(screen, name).performClick();
        idle();
    }

    static void save(Activity screen) {
        ArrayList<View> found = new ArrayList<View>();
        // Finds views whose text contains Save, ignoring case, and clicks the first. A screen
        // without one throws IndexOutOfBoundsException.
        screen.getWindow().getDecorView().findViewsWithText(found, "Save", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Opens a date button's picker, picks the day (month 1..12) and presses OK. */
    static void pickDate(Activity screen, String button, int year, int month, int day) {
        click(screen, button);
        ((DatePicker) shadowOf(latestDialog()).getView()).updateDate(year, month - 1, day);
        pressOk();
    }

    /** Opens a time button's picker, sets hour and minute and presses OK. */
    static void pickTime(Activity screen, String button, int hour, int minute) {
        click(screen, button);
        TimePicker picker = (TimePicker) shadowOf(latestDialog()).getView();
        // Hour is given on a 24-hour scale, 0 to 23, as in the call for 21:15.
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        pressOk();
    }

    static void pressOk() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Runs each service that the app has started, as Android would; returns how many ran. */
    static int runStartedServices() {
        int ran = 0;
        Intent intent;
        // Drains the recorded service starts one by one, so a service started during a run also
        // runs before this returns.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            runFareCheck(intent);
            ran++;
        }
        return ran;
    }

    /** Fires the next scheduled alarm: its PendingIntent starts the fare check. */
    static Intent fireAlarm() {
        // Peeks without removing the alarm, so each call runs the same repeating alarm's intent
        // again.
        Intent intent = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        runFareCheck(intent);
        return intent;
    }

    static void runFareCheck(Intent intent) {
        // Calls onHandleIntent on the test thread, so the check finishes before this returns and
        // its widget updates can be read at once.
        Robolectric.buildService(UpdateWidgetService.class, intent).create().get().onHandleIntent(intent);
    }
}
