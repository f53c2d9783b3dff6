/*
 * Runs as a test to show the app end to end. It places a widget and prints the configuration
 * screen's named views. It can then enter and save one route given in system properties, and run
 * the fare checks that follow and any alarm already due. Last it prints the widget's named views.
 * The print helpers walk the view tree depth first, one line per view with an app resource id.
 */
package com.welvaza.ryanfarewatchair;

import static com.welvaza.ryanfarewatchair.Launcher.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.StandInServer;

/**
 * The start: does the launcher's part. It places a widget of type -Dtype=N (0..3), opens its
 * configuration screen as a launcher does and prints it. Given -Droute=FROM,TO,YYYY-MM-DD (airport
 * codes), it enters that route as a user would and saves; it then runs the services and due alarms
 * that the app hands to Android, against the stand-in servers, and prints the widget.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {

    @Test
    public void start() throws Exception {
        StandInServer servers = new StandInServer(null);
        int type = Integer.getInteger("type", 0);
        int id = placeWidget(type);
        Activity screen = openScreen(type, id);
        print("Configuration screen", screen.getWindow().getDecorView());

        String route = System.getProperty("route", "");
        if (!route.isEmpty()) {
            String[] field = route.split(",");
            // The third field is YYYY-MM-DD, split into year, month 1..12 and day as pickDate
            // expects.
            String[] date = field[2].split("-");
            // Only route 0 is filled, with an empty price target.
            fillRoute(screen, 0, airport(field[0]), airport(field[1]), "");
            pickDate(screen, "st_date", Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]));
            save(screen);
            System.out.println("Saved; fare checks run: " + runStartedServices());
            ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
            // Fires only an alarm whose trigger time has already passed, as Android would have by
            // now.
            if (alarm != null && alarm.triggerAtTime <= System.currentTimeMillis()) {
                fireAlarm();
                System.out.println("Due alarm fired a fare check; it repeats every " + alarm.interval / 60000 + " minutes");
            }
        }
        print("Widget " + id, widgetView(id));
        servers.stop();
    }

    static void print(String title, View root) {
        System.out.println("== " + title);
        print(root);
    }

    static void print(View view) {
        // Top byte 0x7f is the package id Android gives an app's own resources. Framework views
        // and views without an id therefore print nothing, but their children are still walked.
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            String name = view.getResources().getResourceEntryName(view.getId());
            // CheckBox and EditText are TextViews, so they are tested first. An empty EditText
            // shows its hint in parentheses.
            String shown = view instanceof Spinner ? String.valueOf(((Spinner) view).getSelectedItem())
                    : view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) view).getText()
                    : view instanceof EditText && ((EditText) view).length() == 0 ? "(" + ((EditText) view).getHint() + ")"
                    : view instanceof TextView ? ((TextView) view).getText().toString() : "";
            System.out.println("  " + name + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
