package com.welvaza.ryanfarewatchair;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Calendar;

/**
 * Entry point for Widget ID 2.
 * <p/>
 * MyWidgetProvider2 determines routes on widget with ID 2.
 * Adding a widget will force user to configure route via WidgetCfgActivity2.
 */

public class MyWidgetProvider2 extends AppWidgetProvider {

    // The widget type, its configuration screen and its layout; MyWidgetProvider0 and 1 reuse this
    // provider with their own.
    int widgetType = 2;
    Class<?> cfgActivity = WidgetCfgActivity2.class;
    int layout = R.layout.widget_layout2;
    int layoutId = R.id.widget_layout2_id;

    static void startWidgetUpdate(Context context, int appWidgetId) {
        // This sets a JVM-wide property, so it affects every HTTP connection in the process, not
        // only this service's.
        System.setProperty("http.keepAlive", "true");    // Argue: Keep-alived connection
        int[] appWidgetIds = new int[]{appWidgetId};     // Id
        // Call UpdateWidgetService to perform fare checking
        Intent widgetUpdate = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
        widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds); // Push ID to UpdateWidgetService
        // This runs one fare check immediately, separate from the repeating alarm set in
        // scheduleAlarm.
        context.startService(widgetUpdate);     // Start Service to collect result from Ryanair
    }


    // Method to set new alarm. If an alarm has been previously set, then it will be replaced.
    static void scheduleAlarm(Context context, int appWidgetId, Boolean initial, Boolean cancel) {

        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Defaults are 0 days, 4 hours and 0 minutes, giving (0 + 14400 + 0) * 1000 = 14,400,000
        // ms. The period is computed in int milliseconds, so the total must stay under about 24.8
        // days (Integer.MAX_VALUE ms).
        int appWidgetUpdatePeriodMinute = settings.getInt("repeat_min", 0);
        int appWidgetUpdatePeriodHour = settings.getInt("repeat_hour", 4);
        int appWidgetUpdatePeriodDay = settings.getInt("repeat_day", 0);

        // AlarmManager starting time, taken from the user settings
        Calendar updateTime = Calendar.getInstance();
        updateTime.set(Calendar.SECOND, 0);    // Second is always zero.
        // The first trigger is today at the stored hour and minute. If that time has already
        // passed, AlarmManager fires at once and then repeats from there.
        updateTime.set(Calendar.MINUTE, settings.getInt("minute", 0));
        updateTime.set(Calendar.HOUR_OF_DAY, settings.getInt("hour", 0));  // 24 Hr format only

        System.setProperty("http.keepAlive", "true");    // Argue: Keep-alived connection
        int[] appWidgetIds = new int[]{appWidgetId};
        // Call UpdateWidgetService for processing work later
        Intent widgetUpdate = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
        widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds); // Push ID to UpdateWidgetService
        // Request code appWidgetId gives one alarm per widget. A later PendingIntent with the same
        // code and component matches this one whatever its extras.
        PendingIntent intent = PendingIntent.getService(context.getApplicationContext(),
                appWidgetId, widgetUpdate, 0);     // Start Service to collect result from Ryanair;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // initial=true schedules without cancelling. initial=false with cancel=true cancels, then
        // reschedules. initial=false with cancel=false schedules nothing.
        if (!initial && cancel) {
            alarmManager.cancel(intent);
            // Repeat period is in seconds * 1000 (MILIseconds)
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    updateTime.getTimeInMillis(), (appWidgetUpdatePeriodDay * 24 * 3600 + appWidgetUpdatePeriodHour * 3600 + appWidgetUpdatePeriodMinute * 60) * 1000, intent);
        } else if (initial) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    updateTime.getTimeInMillis(), (appWidgetUpdatePeriodDay * 24 * 3600 + appWidgetUpdatePeriodHour * 3600 + appWidgetUpdatePeriodMinute * 60) * 1000, intent);
        }
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences control = context.getSharedPreferences("control", Context.MODE_PRIVATE);
        SharedPreferences settings;
        SharedPreferences.Editor etor, setEtor;
        File appFile0, appFile1, appFile2, appFile3;

        for (int aw : appWidgetIds) {
            // Only the ids recorded in "control" are handled. If none is recorded both reads give
            // 0, so other deleted ids are ignored.
            if (aw == control.getInt("currWidgetID", 0) || aw == control.getInt("widgetId", 0)) {
                // Delete alarm to stop repeating execution
                Intent widgetUpdate = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
                widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds); // Push ID to UpdateWidgetService
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // MyWidgetProvider3 uses the same "control" and "settings" files, so clearing them
                // also drops its configuration and the widget_exist marker.
                settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                etor = control.edit(); // Editor for control preference
                setEtor = settings.edit(); // Editor for settings preference
                // PendingIntent matching ignores extras, so passing the whole appWidgetIds array
                // still finds the alarm keyed by aw.
                PendingIntent intent = PendingIntent.getService(context.getApplicationContext(),
                        aw, widgetUpdate, 0);     // Same PendingIntent as the scheduled alarm
                alarmManager.cancel(intent);
                // Remove all settings data once widget is deleted.
                etor.clear();
                setEtor.clear();
                // Push data to preferences
                etor.commit();
                setEtor.commit();
                // The four result files are removed whichever route they hold; a missing file is
                // skipped.
                appFile0 = new File(context.getFilesDir(), "result0");
                if (appFile0.exists())
                    appFile0.delete();
                appFile1 = new File(context.getFilesDir(), "result1");
                if (appFile1.exists())
                    appFile1.delete();
                appFile2 = new File(context.getFilesDir(), "result2");
                if (appFile2.exists())
                    appFile2.delete();
                appFile3 = new File(context.getFilesDir(), "result3");
                if (appFile3.exists())
                    appFile3.delete();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // This clears every notification the app has posted, not only this widget's.
                notificationManager.cancelAll();
                context.stopService(new Intent(context, UpdateWidgetService.class)); // Stop any currently running service.
                // This prevent UpdateWidgetService interacting with deleted configuration.
            }
        }
        super.onDeleted(context, appWidgetIds);
    }


    @Override
    public void onEnabled(Context context) {
        SharedPreferences control = context.getSharedPreferences("control", Context.MODE_PRIVATE);
        SharedPreferences.Editor etor = control.edit(); // Editor
        // onEnabled runs only for the first instance of this provider, and widgetType tags this
        // provider as the one being created.
        etor.putInt("widget_create", widgetType);
        etor.commit();
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        SharedPreferences control = context.getSharedPreferences("control",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor etor = control.edit(); // Editor
        // widget_exist is shared between providers. widgetType means this provider is configured,
        // -1 (unset) means nothing is configured, and any other value leaves this widget untouched.
        if (control.getInt("widget_exist", -1) == widgetType) {
            // The id used here comes from currWidgetID, not from appWidgetIds; an unset value
            // gives 0.
            super.onUpdate(context, appWidgetManager, appWidgetIds);
            // Once widget created, schedule an alarm for acquiring result.
            startWidgetUpdate(context, control.getInt("currWidgetID", 0)); // Perform initial update
            // false/true selects the cancel-and-reschedule branch, so every update restarts the
            // alarm from the stored start time.
            scheduleAlarm(context, control.getInt("currWidgetID", 0), false, true); // Schedule regular checking
        } else if (control.getInt("widget_exist", -1) == -1) {
            super.onUpdate(context, appWidgetManager, appWidgetIds);
            // Once widget is touch, open configuration

            Intent cfgintent = new Intent(context, cfgActivity);
            // Request code 0 with no flags, so every call yields the same PendingIntent for
            // cfgActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, cfgintent, 0);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    layout);
            remoteViews.setOnClickPendingIntent(layoutId, pendingIntent);
            // Every id gets the same click intent, and widgetId ends up holding the last id in the
            // array.
            for (int id : appWidgetIds) {
                appWidgetManager.updateAppWidget(id, remoteViews);
                etor.putInt("widgetId", id); // Record current appWidget ID
                etor.commit();
            }
        }
    }

}
