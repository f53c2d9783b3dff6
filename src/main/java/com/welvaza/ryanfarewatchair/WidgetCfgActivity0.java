/*
 * Lets the user configure the single fare-monitor widget's route 0 and saves the settings it reads
 * later. onCreate first runs gate checks: a widget is already recorded, suspected ad blocking
 * through a package scan or the hosts file. If any check fails it shows a non-cancelable dialog
 * and skips setting up the screen. Otherwise it loads the stored route, dates, check time, repeat
 * interval and price target from the "settings" preferences into the views, and spinner listeners
 * and picker dialogs update the matching fields. save_done validates those fields, commits them,
 * asks MyWidgetProvider0 to update and schedule, and returns RESULT_OK. While the screen is open
 * the "control" preference serviceLock is true; save, back and onStop clear it, and leaving
 * without a save deletes the widget id in onDestroy.
 */
package com.welvaza.ryanfarewatchair;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WidgetCfgActivity0 extends Activity {

    /**
     * Starts invalid; onCreate replaces it with the intent extra or the stored "widgetId", and
     * save_done uses it to choose between the new-widget and reconfigure paths.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Today's date, with the month 1-based (1..12); used as the default for the stored travel
     * dates.
     */
    int currentYear;
    int currentMonth;
    int currentDay;
    /**
     * Travel dates with 1-based months; they are shifted to 0-based only when handed to DatePicker
     * or Calendar.
     */
    int departYear;
    int departMonth;
    int departDay;
    int returnYear;
    int returnMonth;
    int returnDay;
    /**
     * Read from "widget_exist" with -1 meaning none recorded; only a successful new-widget save
     * writes 0 there.
     */
    int widgetExists;

    /**
     * Check time in 24-hour form (0..23) as the TimePicker reports it; the repeat pair is an
     * interval, not a clock time.
     */
    int checkHour;
    int checkMinute;
    int repeatHour;
    int repeatMinute;

    /**
     * 12-hour display parts of the check time, stored separately from checkHour/checkMinute so the
     * button text can be restored without recomputing it.
     */
    String checkHourText;
    String checkMinuteText;
    String checkAmPm;

    Toast toast;
    Button checkTimeButton;
    Button departDateButton;
    Button returnDateButton;
    Button resultButton;
    Button repeatTimeButton;

    SharedPreferences controlPrefs;
    SharedPreferences settingsPrefs;
    SharedPreferences servicesPrefs;
    Spinner fromSpinner;
    Spinner toSpinner;

    /**
     * Positions in R.array.country_arrays for origin and destination; currency is always derived
     * from fromIndex.
     */
    int fromIndex;
    int toIndex;
    String currency;
    String fromName;
    String toName;
    TextView currencyView;
    /**
     * Maps keys "from0".."to3" to spinner positions found by loadCountryIndexes; only the route 0
     * keys are read here.
     */
    HashMap<String, Integer> countryIndexes;
    /**
     * Holds the most recently created dialog; every picker and error replaces it, and onDestroy
     * cancels it if it is still showing.
     */
    AlertDialog dialog;
    /**
     * Becomes true only on a successful save_done; onDestroy checks it to decide whether to delete
     * the widget id.
     */
    Boolean saved = false;
    /**
     * Passed to MyWidgetProvider0.scheduleAlarm; only pr_check_time_picker sets it.
     */
    Boolean timeChanged = false;

    InterstitialAd interstitialAd;

    /**
     * Default-locale DecimalFormat used both to format the price target and to parse typed
     * numbers, so the separators written and read back match.
     */
    DecimalFormat numberFormat = new DecimalFormat();

    /**
     * Returns 0 for empty or unreadable input; parse reads a leading number, so "12abc" gives 12
     * and "7.9" gives 7, while "abc" throws and falls to 0.
     */
    int parseInt(String value)
    {
        int result = 0;

        try {
            if (!value.isEmpty())
            {
                // A null value also lands in the catch through isEmpty, giving 0.
                result = numberFormat.parse(value).intValue();
            }
        }
        catch (Exception e)
        {

        }

        return result;
    }

    /**
     * Left-pads single digits for the "_dd" preference strings: 7 gives "07", 12 stays "12".
     */
    String padTwoDigits(int input)
    {
        return (input < 10)? "0"+Integer.toString(input):Integer.toString(input);
    }

    /**
     * fromName is assigned only in this callback, so save_done stores the name from the last
     * selection event.
     */
    void setupFromSpinner()
    {
        fromSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int selected, long id) {
                ((TextView) parent.getChildAt(0)).setTextSize(16);

                fromIndex = selected;
                fromName = fromSpinner.getSelectedItem().toString();
                // Changing the origin also changes the currency label, because the currency
                // depends only on the origin index.
                currency = CurrencyHelper.currencyName(fromIndex);
                currencyView.setText(currency);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                //Do nothing.
            }
        });
    }

    /**
     * Float version of parseInt: empty or unreadable text gives 0, and "99.5" gives 99.5 where the
     * locale uses a dot for decimals.
     */
    Float parseFloat(String value)
    {
        float result = 0;

        try {
            if (!value.isEmpty())
            {
                result = numberFormat.parse(value).floatValue();
            }
        }
        catch (Exception e)
        {

        }

        return result;
    }

    /**
     * Maps a 1-based month to a three-letter name; any value outside 1..12, including 0, falls
     * back to "Jan".
     */
    String monthAbbreviation(int month)
    {
        String monthStr =
                month == 1? "Jan":
                        month == 2? "Feb":
                                month == 3? "Mar":
                                        month == 4? "Apr":
                                                month == 5? "May":
                                                        month == 6? "Jun":
                                                                month == 7? "Jul":
                                                                        month == 8? "Aug":
                                                                                month == 9? "Sep":
                                                                                        month == 10? "Oct":
                                                                                                month == 11? "Nov":
                                                                                                        month == 12? "Dec":"Jan";
        return monthStr;
    }

    /**
     * Records only the destination index and name; the currency stays tied to the origin.
     */
    void setupToSpinner()
    {
        toSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int selected, long id) {
                ((TextView) parent.getChildAt(0)).setTextSize(16);

                toIndex = selected;
                toName = toSpinner.getSelectedItem().toString();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                //Do nothing.
            }
        });
    }

    /**
     * Turns the stored country names back into spinner positions by text comparison against the
     * same array the spinners show.
     */
    void loadCountryIndexes()
    {
        String [] countries;
        countries = getResources().getStringArray(R.array.country_arrays);
        // All eight keys are reset to 0 first, so a missing or unmatched stored name selects the
        // first country.
        countryIndexes.put("from0", 0);
        countryIndexes.put("to0", 0);
        countryIndexes.put("from1", 0);
        countryIndexes.put("to1", 0);
        countryIndexes.put("from2", 0);
        countryIndexes.put("to2", 0);
        countryIndexes.put("from3", 0);
        countryIndexes.put("to3", 0);

        // If a name occurs twice in the array the later index wins. Example: "from0_name" equal to
        // countries[5] gives from0 = 5.
        for (int i=0; i<countries.length; i++)
        {
            if (countries[i].contentEquals(settingsPrefs.getString("from0_name", ""))) countryIndexes.put("from0", i);
            if (countries[i].contentEquals(settingsPrefs.getString("to0_name", ""))) countryIndexes.put("to0", i);
            if (countries[i].contentEquals(settingsPrefs.getString("from1_name", ""))) countryIndexes.put("from1", i);
            if (countries[i].contentEquals(settingsPrefs.getString("to1_name", ""))) countryIndexes.put("to1", i);
            if (countries[i].contentEquals(settingsPrefs.getString("from2_name", ""))) countryIndexes.put("from2", i);
            if (countries[i].contentEquals(settingsPrefs.getString("to2_name", ""))) countryIndexes.put("to2", i);
            if (countries[i].contentEquals(settingsPrefs.getString("from3_name", ""))) countryIndexes.put("from3", i);
            if (countries[i].contentEquals(settingsPrefs.getString("to3_name", ""))) countryIndexes.put("to3", i);
        }
    }

    /**
     * Leaving by back counts as no save, so onDestroy will still delete the widget id when saved
     * is false.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences.Editor controlPrefsEdit = controlPrefs.edit();

        // Releases the lock that onCreate took while editing.
        controlPrefsEdit.putBoolean("serviceLock", false);
        controlPrefsEdit.commit();

        // With a recorded widget the previous settings stay in force. Otherwise the widget being
        // added is marked as disabled, because its id is about to be deleted.
        if (widgetExists != -1) //Pre-existing widget
        {
            toast = Toast.makeText(getApplicationContext(), "fare monitor activated...", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        else //No existing widget
        {
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_layout0);
            views.setTextViewText(R.id.dateview, "DISABLED");
            views.setTextViewText(R.id.alertview_0, "Remove this now");
            views.setTextViewText(R.id.priceview_0, "to avoid error!");

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            appWidgetManager.updateAppWidget(widgetId, views);
        }

        // When isLoaded() is false the activity closes through normal back handling. Otherwise it stays
        // open after show(), and only the listener's onAdClosed() finishes it.
        if (interstitialAd.isLoaded())
        {
            interstitialAd.show();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Every gate check runs before any view is wired up; the settings screen is filled only when
     * none of them trips.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The title must be removed before setContentView, because window features cannot be
        // requested once content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.widgetcfg0);

        // Each failing check overwrites errorTitle and errorMsg, so the dialog shows the reason
        // from the last check that matched.
        Boolean blocked = false;
        // Placeholder dialog so onDestroy can call dialog.isShowing() even when no other dialog
        // was created.
        dialog = new AlertDialog.Builder(this).create();

        String errorTitle = "";
        String errorMsg = "";

        controlPrefs  = getSharedPreferences("control", MODE_PRIVATE);
        settingsPrefs = getSharedPreferences("settings", MODE_PRIVATE);
        servicesPrefs = getSharedPreferences("services", MODE_PRIVATE);

        countryIndexes = new HashMap<String, Integer>();
        Pattern p = Pattern.compile("127\\.0\\.0\\.1.+admob");
        Pattern p2 = Pattern.compile("127\\.0\\.0\\.1.+googlead");
        Pattern p3 = Pattern.compile("127\\.0\\.0\\.1.+gstatic");
        Pattern p4 = Pattern.compile("127\\.0\\.0\\.1.+doubleclick");

        Matcher m;
        Matcher m2;
        Matcher m3;
        Matcher m4;

        SharedPreferences.Editor control = controlPrefs.edit();

        Location location = new Location("flp");
        // Missing LAT/LNG default to "400", outside any valid coordinate range, which the check
        // below treats as no location.
        double lat = CurrencyHelper.parseAmount(servicesPrefs.getString("LAT", "400"));
        double lon = CurrencyHelper.parseAmount(servicesPrefs.getString("LNG", "400"));
        location.setLatitude(lat);
        location.setLongitude(lon);

        AdRequest adRequest;

        interstitialAd = new InterstitialAd(WidgetCfgActivity0.this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // 400 means no stored location
        if (lat != 400)
        {
            adRequest = new AdRequest.Builder().setLocation(location).build();
        }
        else
        {
            adRequest = new AdRequest.Builder().build();
        }

        // Closing a shown interstitial is one of the ways this activity finishes after back or a
        // reconfigure save.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                finish();
            }
        });

        // widgetExists is read before widgetId so the duplicate-widget check below can use both.
        widgetExists = controlPrefs.getInt("widget_exist", -1);

        // Extract the Widget ID from the Intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Extras that lack the key also give INVALID_APPWIDGET_ID.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        else
        {
            // save_done stores 0 here, which equals INVALID_APPWIDGET_ID, so a launch without
            // extras after a save takes the reconfigure path.
            widgetId = controlPrefs.getInt("widgetId", 0);
        }

        // A host-issued widget id while a widget is already recorded means a second widget is
        // being added, which is refused.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && widgetExists != -1)
        {
            blocked = true;
            errorTitle = "Only One Widget Allowed!";
            errorMsg = "Only one widget is allowed at a time. Please remove the current one.";
        }

        // Look for installed ad blocking apps
        if (servicesPrefs.getString("tester", "false").contentEquals("true")) {
            List<PackageInfo> apps = this.getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < apps.size(); i++) {
                PackageInfo p_i = apps.get(i);

                // Packages without a versionName are skipped before the name test.
                if (p_i.versionName == null)
                    continue;

                String appname = p_i.packageName;
                if (appname.contentEquals("de.resolution.blockit") || appname.contains("org.adaway") || appname.contentEquals("org.adblockplus.android")) {
                    blocked = true;
                    errorTitle = "Ads blocking suspected!";
                    errorMsg = "Please uninstall Ad blocking Apps to continue using this App.";
                }
            }
        }

        // Look for ad hosts redirected to localhost in the hosts file
        try {
            File filename = new File("/etc/hosts");
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
            String line;

            do {
                line = br.readLine();
                if (line != null) {
                    m = p.matcher(line);
                    m2 = p2.matcher(line);
                    m3 = p3.matcher(line);
                    m4 = p4.matcher(line);
                    if (m.find() || m2.find() || m3.find() || m4.find()) {
                        blocked = true;
                        errorTitle = "Ads blocking suspected!";
                        errorMsg = "Please remove admob, googlead, gstatic and doubleclick from the hosts file to continue using this App.";
                        break;
                    }
                } else {
                    break;
                }
            } while(true);
            br.close();
        }
        catch (Exception e)
        {

        }

        // The dialog cannot be dismissed by back or outside touch; OK is the only way out and
        // finishes the activity.
        if (blocked == true)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(WidgetCfgActivity0.this);
            builder.setTitle(errorTitle)
                    .setMessage(errorMsg)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });

            dialog = builder.create();
            dialog.show();
        }

        // Only this path takes the lock, starts loading the ad and fills the form.
        if (blocked == false)
        {
            control.putBoolean("serviceLock", true);
            control.commit();

            interstitialAd.loadAd(adRequest);

            // With a recorded widget, the toast reports that monitoring is paused while editing;
            // save or back shows the matching "activated" toast.
            if (widgetExists != -1)
            {
                toast = Toast.makeText(getApplicationContext(), "fare monitor suspended...", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            // Must run before the index lookups below, since the map is empty until it has been
            // filled.
            loadCountryIndexes();

            EditText priceTarget;
            CheckBox enabled;
            CheckBox returnDate;
            CheckBox cardFare;

            priceTarget = (EditText) findViewById(R.id.st_price_target);
            enabled = (CheckBox) findViewById(R.id.st_checkbox);
            returnDate = (CheckBox) findViewById(R.id.st_returnBox);
            cardFare = (CheckBox) findViewById(R.id.st_cardFareBox);

            fromSpinner = (Spinner) findViewById(R.id.st_from);
            toSpinner = (Spinner) findViewById(R.id.st_to);
            currencyView = (TextView) findViewById(R.id.st_currency);

            // fromIndex and toIndex are set directly because the selection listeners are attached
            // only at the end of this block.
            fromIndex = countryIndexes.get("from0");
            fromSpinner.setSelection(countryIndexes.get("from0"));
            toIndex = countryIndexes.get("to0");
            toSpinner.setSelection(countryIndexes.get("to0"));
            currency = CurrencyHelper.currencyName(fromIndex);
            currencyView.setText(currency);
            resultButton = (Button) findViewById(R.id.st_result);

            enabled.setChecked(settingsPrefs.getBoolean("Enable_0", false));
            returnDate.setChecked(settingsPrefs.getBoolean("Return_0", false));
            cardFare.setChecked(settingsPrefs.getBoolean("CardFare_0", false));
            // The stored float is shown in the form parseFloat reads back, so 125.0 becomes "125"
            // and 99.5 stays "99.5".
            priceTarget.setText(numberFormat.format(settingsPrefs.getFloat("PriceTr_0", 0.0f)));

            // The result button's look comes from preferences so another screen's styling survives
            // a restart; st_showdetail resets it.
            resultButton.setText(settingsPrefs.getString("ButText0", "View Fare Check Details"));
            resultButton.setTextSize(settingsPrefs.getInt("ButTextSize0", 16));
            resultButton.setTextColor(settingsPrefs.getInt("ButTextColor0", Color.BLACK));
            resultButton.setTypeface(Typeface.DEFAULT, settingsPrefs.getInt("ButTextStyle0", Typeface.ITALIC));

            Calendar today  = Calendar.getInstance();
            currentYear = today.get(Calendar.YEAR);
            currentMonth = today.get(Calendar.MONTH) + 1;  //january is 0
            currentDay = today.get(Calendar.DAY_OF_MONTH);

            departDateButton = (Button) findViewById(R.id.st_date);
            returnDateButton = (Button) findViewById(R.id.st_dateRet);
            checkTimeButton = (Button) findViewById(R.id.pr_check_time);

            repeatTimeButton = (Button) findViewById(R.id.repeat_time);
            EditText repeatDay = (EditText) findViewById(R.id.repeat_day);

            // Defaults give midnight as 0:00 with display "12:00 am"; once a pick is saved the
            // suffix is written as "AM" or "PM" instead.
            checkHour = settingsPrefs.getInt("hour", 0);
            checkMinute = settingsPrefs.getInt("minute", 0);
            checkHourText = settingsPrefs.getString("checkhour_str_ui", "12");
            checkMinuteText = settingsPrefs.getString("checkmin_str_ui", "00");
            checkAmPm = settingsPrefs.getString("checkampm_ui", "am");

            checkTimeButton.setText( checkHourText + ":" + checkMinuteText + " " + checkAmPm);

            // The repeat interval defaults to 4 hours 0 minutes, the smallest value save_done
            // accepts when repeat days are 0.
            repeatHour = settingsPrefs.getInt("repeat_hour", 4);
            repeatMinute = settingsPrefs.getInt("repeat_min", 0);
            repeatDay.setText(Integer.toString(settingsPrefs.getInt("repeat_day", 0)));
            repeatTimeButton.setText(repeatHour + " hours " + repeatMinute + " minutes");

            // Missing stored dates default to today, so a first launch shows today's date for both
            // departure and return.
            departDay = settingsPrefs.getInt("day0", currentDay);
            departMonth = settingsPrefs.getInt("month0", currentMonth);
            departYear = settingsPrefs.getInt("year0", currentYear);

            returnDay = settingsPrefs.getInt("dayRet0", currentDay);
            returnMonth = settingsPrefs.getInt("monthRet0", currentMonth);
            returnYear = settingsPrefs.getInt("yearRet0", currentYear);

            departDateButton.setText(departDay + " " + monthAbbreviation(departMonth) + " " + departYear);
            returnDateButton.setText(returnDay + " " + monthAbbreviation(returnMonth) + " " + returnYear);
            // Listeners are attached after setSelection, so the index fields above come from
            // preferences, not from listener calls.
            setupFromSpinner();
            setupToSpinner();
        }
    }

    /**
     * Without a successful save the widget id handed to this screen is released and the host is
     * told the configuration was cancelled.
     */
    @Override
    protected void onDestroy()
    {
        if (saved == false)
        {
            // Host id 1 is only used to reach deleteAppWidgetId for widgetId.
            AppWidgetHost mAppWidgetHost = new AppWidgetHost(this, 1);
            mAppWidgetHost.deleteAppWidgetId(widgetId);
            setResult(RESULT_CANCELED);
        }

        // Cancels whichever dialog was last created so none outlives the activity's window.
        if (dialog.isShowing())
        {
            dialog.cancel();
        }

        super.onDestroy();
    }

    /**
     * The lock is cleared when the screen stops, except while the "ResViewActive" preference is
     * true.
     */
    @Override
    protected void onStop()
    {
        Boolean resViewActive = controlPrefs.getBoolean("ResViewActive", false);

        if (resViewActive == false)
        {
            SharedPreferences.Editor control = controlPrefs.edit();
            control.putBoolean("serviceLock", false);
            control.commit();
        }

        super.onStop();
    }

    /**
     * Opens a 12-hour time picker seeded with the stored 24-hour check time; Cancel leaves every
     * field as it was.
     */
    public void pr_check_time_picker (View v)
    {
        final TimePicker picker = new TimePicker(this);
        picker.setIs24HourView(false);
        picker.setCurrentHour(checkHour);
        picker.setCurrentMinute(checkMinute);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set update time")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // This Calendar exists only to let Calendar work out AM_PM for the picked
                        // hour; its date part is ignored.
                        Calendar pickedTime  = Calendar.getInstance();

                        pickedTime.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
                        pickedTime.set(Calendar.MINUTE, picker.getCurrentMinute());

                        // timeChanged is only ever set to true, never back to false, so one real
                        // change during the session is passed to scheduleAlarm.
                        if (checkHour != picker.getCurrentHour() || checkMinute != picker.getCurrentMinute())
                        {
                            timeChanged = true;
                        }

                        checkHour = picker.getCurrentHour();
                        checkMinute = picker.getCurrentMinute();
                        // Only the minute is padded, so 9:05 shows "9:05", not "09:05".
                        checkMinuteText = padTwoDigits(checkMinute);

                        int ampm = pickedTime.get(Calendar.AM_PM);

                        // Hour 0 shows "12 AM" and hours 1-11 show as they are.
                        if (ampm == Calendar.AM)
                        {
                            checkAmPm = "AM";
                            checkHourText = (checkHour == 0)? "12":Integer.toString(checkHour);
                        }
                        else if (ampm == Calendar.PM)
                        {
                            // Hour 12 stays "12 PM" and later hours subtract 12, so 13:05 becomes
                            // "1:05 PM".
                            checkAmPm = "PM";
                            checkHourText = (checkHour == 12)? "12":Integer.toString(checkHour - 12);
                        }

                        checkTimeButton.setText(checkHourText + ":" + checkMinuteText + " " + checkAmPm);
                    }
                });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Uses a 24-hour TimePicker as a duration picker, so the interval can range from 0 h 0 min up
     * to 23 h 59 min; the 4-hour floor is checked only in save_done.
     */
    public void repeat_time_picker (View v)
    {
        final TimePicker repeatTimePicker = new TimePicker(this);
        repeatTimePicker.setIs24HourView(true);
        repeatTimePicker.setCurrentHour(repeatHour);
        repeatTimePicker.setCurrentMinute(repeatMinute);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Minimium 4 hours")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(repeatTimePicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        repeatHour = repeatTimePicker.getCurrentHour();
                        repeatMinute = repeatTimePicker.getCurrentMinute();

                        repeatTimeButton.setText(repeatHour + " hours " + repeatMinute + " minutes");
                    }
                });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Every setting is staged in one editor, but commit runs only in the last branch; on any
     * validation error the staged edits are dropped while the on-screen values stay for
     * correction.
     */
    public void save_done (View v)
    {
        EditText repeatDayText = (EditText) findViewById(R.id.repeat_day);
        // An empty or non-numeric day count becomes 0 through parseInt.
        int repeatDay = parseInt(repeatDayText.getText().toString());


        EditText priceTarget = (EditText) findViewById(R.id.st_price_target);
        CheckBox enabled = (CheckBox) findViewById(R.id.st_checkbox);
        CheckBox returnDate = (CheckBox) findViewById(R.id.st_returnBox);
        CheckBox cardFare = (CheckBox) findViewById(R.id.st_cardFareBox);

        Boolean enabledB = enabled.isChecked();
        Boolean returnDateB = returnDate.isChecked();
        Boolean cardFareB = cardFare.isChecked();

        SharedPreferences.Editor settingsPrefsEdit = settingsPrefs.edit();

        settingsPrefsEdit.putInt("from0", fromIndex);
        settingsPrefsEdit.putInt("to0", toIndex);
        settingsPrefsEdit.putString("curr0", currency);

        // Names are stored alongside the indices because loadCountryIndexes restores the spinners
        // by name, not by index.
        settingsPrefsEdit.putString("from0_name", fromName);
        settingsPrefsEdit.putString("to0_name", toName);

        settingsPrefsEdit.putString("checkhour_str_ui", checkHourText);
        settingsPrefsEdit.putString("checkmin_str_ui", checkMinuteText);
        settingsPrefsEdit.putString("checkampm_ui", checkAmPm);
        settingsPrefsEdit.putInt("hour", checkHour);
        settingsPrefsEdit.putInt("minute", checkMinute);

        settingsPrefsEdit.putInt("repeat_hour", repeatHour);
        settingsPrefsEdit.putInt("repeat_min", repeatMinute);
        settingsPrefsEdit.putInt("repeat_day", repeatDay);

        settingsPrefsEdit.putInt("day0", departDay);
        settingsPrefsEdit.putInt("month0", departMonth);
        settingsPrefsEdit.putString("day0_dd", padTwoDigits(departDay));
        settingsPrefsEdit.putString("month0_dd", padTwoDigits(departMonth));
        settingsPrefsEdit.putString("month0_str", monthAbbreviation(departMonth));

        settingsPrefsEdit.putInt("year0", departYear);

        settingsPrefsEdit.putInt("dayRet0", returnDay);
        settingsPrefsEdit.putInt("monthRet0", returnMonth);
        settingsPrefsEdit.putString("dayRet0_dd", padTwoDigits(returnDay));
        settingsPrefsEdit.putString("monthRet0_dd", padTwoDigits(returnMonth));
        settingsPrefsEdit.putString("monthRet0_str", monthAbbreviation(returnMonth));

        settingsPrefsEdit.putInt("yearRet0", returnYear);

        // Both Calendars keep the current time of day, so after() compares only the chosen dates,
        // and equal dates count as valid.
        Calendar departDate = Calendar.getInstance();
        departDate.set(Calendar.YEAR, departYear);
        departDate.set(Calendar.MONTH, departMonth - 1);
        departDate.set(Calendar.DAY_OF_MONTH, departDay);

        Calendar returnDateAfter = Calendar.getInstance();
        returnDateAfter.set(Calendar.YEAR, returnYear);
        returnDateAfter.set(Calendar.MONTH, returnMonth - 1);
        returnDateAfter.set(Calendar.DAY_OF_MONTH, returnDay);

        settingsPrefsEdit.putBoolean("Enable_0", enabledB);
        settingsPrefsEdit.putBoolean("Return_0", returnDateB);
        settingsPrefsEdit.putBoolean("CardFare_0", cardFareB);

        // An empty price target is saved as 0.
        settingsPrefsEdit.putFloat("PriceTr_0", parseFloat(priceTarget.getText().toString()));

        // The checks run in this order and only the first failing one is reported: route enabled,
        // different endpoints, return not before departure, minimum interval.
        if (enabledB == false)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(WidgetCfgActivity0.this);
            builder.setTitle("Error!")
                    .setMessage("Please enable at least one route.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            dialog = builder.create();
            dialog.show();

    } else if (enabledB == true && fromIndex == toIndex) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WidgetCfgActivity0.this);
        builder.setTitle("Error!")
                .setMessage("Origin and Destination airport cannot be the same!")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        dialog = builder.create();
        dialog.show();

    } else if (enabledB == true && returnDateB == true && (departDate.after(returnDateAfter)==true)) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WidgetCfgActivity0.this);
        builder.setTitle("Error!")
                .setMessage("Return date cannot be earlier than depature date!")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        dialog = builder.create();
        dialog.show();

    } else if (repeatDay == 0 && repeatHour < 4) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WidgetCfgActivity0.this);
        builder.setTitle("Error!")
                .setMessage("To avoid overloading network server, maximum update frequency is limited to every 4 hours.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        dialog = builder.create();
        dialog.show();

    } else {

            // Settings are committed before the lock is released and the widget provider is
            // called, so those calls see the new values.
            settingsPrefsEdit.commit();

            SharedPreferences.Editor control = controlPrefs.edit();
            control.putBoolean("serviceLock", false);
            control.commit();

            toast = Toast.makeText(getApplicationContext(), "fare monitor activated...", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            Intent resultValue = new Intent();

            // The stored widget gets a fare check first. On the first save nothing is stored yet,
            // so the current widgetId is used.
            MyWidgetProvider0.startWidgetUpdate(this.getApplicationContext(), controlPrefs.getInt("currWidgetID", widgetId));

            // A host-issued id means the widget is being added: this records it as the current
            // widget and flags that one exists.
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
                MyWidgetProvider0.scheduleAlarm(this.getApplicationContext(), widgetId, true, timeChanged);
                control.putInt("currWidgetID", widgetId);
                control.putInt("widget_exist", 0);
                // Resets the stored id to 0 so a later launch without extras takes the reconfigure
                // path.
                control.putInt("widgetId", 0);
                control.commit();

                // The widget host reads EXTRA_APPWIDGET_ID and RESULT_OK to accept the new widget.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);

                // saved must be true before finish so onDestroy does not delete the id just
                // configured.
                saved = true;
                finish();
            }
        else
            {
                // This is the reconfigure path: the widget stored in currWidgetID is refreshed,
                // and the activity either stays open after show() or finishes directly.
                MyWidgetProvider0.scheduleAlarm(this.getApplicationContext(), controlPrefs.getInt("currWidgetID", 0), false, timeChanged);
                setResult(RESULT_OK, resultValue);
                saved = true;
                if (interstitialAd.isLoaded())
                {
                    interstitialAd.show();
                }
                else
                {
                    finish();
                }
            }
        }
    }

    /**
     * DatePicker months are 0-based, so the stored 1-based month is reduced here and increased
     * again on OK; Cancel keeps the old date.
     */
    public void showDatePickerDialog_st (View v)
    {
        final DatePicker datePicker = new DatePicker(this);

        datePicker.init(departYear, departMonth - 1, departDay, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set Departure Date")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(datePicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        departYear = datePicker.getYear();
                        departMonth = datePicker.getMonth() + 1;
                        departDay = datePicker.getDayOfMonth();

                        departDateButton.setText(departDay + " " + monthAbbreviation(departMonth) + " " + departYear);
                    }
                });

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Same flow as the departure picker, writing the return date fields instead; ordering against
     * departure is checked only at save.
     */
    public void showDatePickerReturn_st (View v)
    {
        final DatePicker datePicker = new DatePicker(this);

        datePicker.init(returnYear, returnMonth - 1, returnDay, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set Return Date")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(datePicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        returnYear = datePicker.getYear();
                        returnMonth = datePicker.getMonth() + 1;
                        returnDay = datePicker.getDayOfMonth();

                        returnDateButton.setText(returnDay + " " + monthAbbreviation(returnMonth) + " " + returnYear);
                    }
                });

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens ResultActivity for route 0 after resetting the result button to its default look, both
     * on screen and in the preferences onCreate reads.
     */
    public void st_showdetail (View view) {

        Intent resViewIntent = new Intent(this, ResultActivity.class);

        resultButton.setText("View Fare Check Details");
        resultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        resultButton.setTextSize(16);
        resultButton.setTextColor(Color.BLACK);

        SharedPreferences.Editor settingsPrefsEdit = settingsPrefs.edit();

        settingsPrefsEdit.putString("ButText0", "View Fare Check Details");
        settingsPrefsEdit.putInt("ButTextSize0", 16);
        settingsPrefsEdit.putInt("ButTextColor0", Color.BLACK);
        settingsPrefsEdit.putInt("ButTextStyle0", Typeface.ITALIC);
        settingsPrefsEdit.commit();

        Bundle routeBundle = new Bundle();
        // The "route" extra of 0 selects this widget's route, matching the "0" suffix on every
        // settings key written here.
        routeBundle.putInt("route", 0);
        resViewIntent.putExtras(routeBundle);

        startActivity(resViewIntent);
    }


}
