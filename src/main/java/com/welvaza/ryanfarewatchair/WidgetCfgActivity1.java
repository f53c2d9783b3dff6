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
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The configuration screen for the fare monitor widget.
 */
public class WidgetCfgActivity1 extends Activity  {

    /**
     * Id of the widget being configured; it stays INVALID_APPWIDGET_ID when no extras arrive and
     * no nonzero "widgetId" is stored in the control preferences.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Set only by a successful save_done; while false, onDestroy deletes appWidgetId and reports
     * RESULT_CANCELED.
     */
    Boolean saved = false;
    SharedPreferences settingsPrefs, controlPrefs, servicesPrefs;
    /**
     * Spinner positions plus departure and return dates per route. The "st" prefix is route 0 and
     * "nd" is route 1, matching the 0 and 1 suffixes of the preference keys. Months are 1-based (1
     * = Jan), unlike Calendar and DatePicker.
     */
    int stFromIndex, ndFromIndex, stToIndex, ndToIndex, stDay, stMonth, stYear, stReturnDay, stReturnMonth, stReturnYear;
    /**
     * widgetExist mirrors the "widget_exist" control preference, where -1 means no widget is
     * recorded; current* hold today's date as the default for unsaved dates.
     */
    int ndDay, ndMonth, ndYear, ndReturnDay, ndReturnMonth, ndReturnYear, repeatHour, repeatMinute, widgetExist, currentDay, currentMonth, currentYear;
    /**
     * Check time in 24-hour form as returned by TimePicker; hourText, minuteText and ampmText hold
     * its 12-hour display form.
     */
    int hour, minute;
    Button stReturnDateButton, stDateButton, ndDateButton, ndReturnDateButton, prCheckTimeButton, repeatTimeButton;
    Button stResultButton, ndResultButton;
    Spinner stFromSpinner, stToSpinner, ndFromSpinner, ndToSpinner;
    TextView stCurrencyView, ndCurrencyView;
    String stCurrency, ndCurrency, hourText, minuteText, ampmText, stFromName, stToName, ndFromName, ndToName;
    Toast toast;
    InterstitialAd interstitialAd;
    AlertDialog alertDialog;
    /**
     * Maps keys "from0".."to3" to the spinner index whose country name matches the saved name;
     * filled by loadSpinnerPositions.
     */
    HashMap<String, Integer> spinnerPositions;
    /**
     * Passed to MyWidgetProvider1.scheduleAlarm on save; stays false unless the check-time picker
     * was confirmed with a different time.
     */
    Boolean timeChanged = false;
    /**
     * One default-locale DecimalFormat, shared by the number parsers below and by onCreate when it
     * shows the saved price targets.
     */
    DecimalFormat numberFormat = new DecimalFormat();

    /**
     * Lenient integer parse for the repeat-days field. "" returns 0 without parsing, text that
     * does not start with a number makes parse throw and also gives 0, "3.7" gives 3, and "12abc"
     * gives 12 because parsing stops at the first non-numeric character.
     */
    int parseInt(String numberExp) {
        int result = 0;
        try {
            // isEmpty would throw on null, but that exception is caught too, so null input also
            // yields 0.
            if (!numberExp.isEmpty())
                result = numberFormat.parse(numberExp).intValue();
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Same lenient rules as parseInt but keeps the fraction, e.g. "99.5" gives 99.5 and "x" gives
     * 0. Used for the price targets that save_done stores.
     */
    Float parseFloat(String numberExp) {
        float result = 0;
        try {
            if (!numberExp.isEmpty())
                result = numberFormat.parse(numberExp).floatValue();
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Pads to two characters for the "_dd" preference strings and minute text: 7 gives "07", 12
     * stays "12".
     */
    String padTwoDigits(int digit) {
        if (digit < 10)
            return "0" + Integer.toString(digit);
        else
            return Integer.toString(digit);
    }

    /**
     * Turns a 1-based month into its three-letter English name for button labels and the "_str"
     * preferences. Any value outside 1..12 falls to the default and shows "Jan".
     */
    String monthAbbreviation(int month) {
        String month_str;
        switch (month) {
            case 1:
                month_str = "Jan";
                break;
            case 2:
                month_str = "Feb";
                break;
            case 3:
                month_str = "Mar";
                break;
            case 4:
                month_str = "Apr";
                break;
            case 5:
                month_str = "May";
                break;
            case 6:
                month_str = "Jun";
                break;
            case 7:
                month_str = "Jul";
                break;
            case 8:
                month_str = "Aug";
                break;
            case 9:
                month_str = "Sep";
                break;
            case 10:
                month_str = "Oct";
                break;
            case 11:
                month_str = "Nov";
                break;
            case 12:
                month_str = "Dec";
                break;
            default:
                month_str = "Jan";
                break;

        }
        return month_str;
    }

    /**
     * Keeps route 0's origin index, origin name and currency in step with the spinner. The
     * currency text is looked up from the new index each time, so the currency label always
     * follows the origin.
     */
    void setupStFromListener() {
        stFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                ((TextView) parent.getChildAt(0)).setTextSize(16);
                stFromIndex = pos;
                stFromName = stFromSpinner.getSelectedItem().toString();
                // The origin position alone picks the currency shown for route 0.
                stCurrency = CurrencyHelper.currencyName(stFromIndex);
                stCurrencyView.setText(stCurrency);
            }

            public void onNothingSelected(AdapterView<?> parent) {
// Do nothing.
            }
        });
    }

    /**
     * Tracks route 0's destination index and name; the destination does not affect the currency.
     */
    void setupStToListener() {
        stToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                ((TextView) parent.getChildAt(0)).setTextSize(16);
                stToIndex = pos;
                stToName = stToSpinner.getSelectedItem().toString();
            }

            public void onNothingSelected(AdapterView<?> parent) {
// Do nothing.
            }
        });
    }

    /**
     * Same as the route 0 origin listener, but updates route 1's origin fields and currency view.
     */
    void setupNdFromListener() {
        ndFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                ((TextView) parent.getChildAt(0)).setTextSize(16);
                ndFromIndex = pos;
                ndFromName = ndFromSpinner.getSelectedItem().toString();
                ndCurrency = CurrencyHelper.currencyName(ndFromIndex);
                ndCurrencyView.setText(ndCurrency);
            }

            public void onNothingSelected(AdapterView<?> parent) {
// Do nothing.
            }
        });
    }

    /**
     * Tracks route 1's destination index and name.
     */
    void setupNdToListener() {
        ndToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                ((TextView) parent.getChildAt(0)).setTextSize(16);
                ndToIndex = pos;
                ndToName = ndToSpinner.getSelectedItem().toString();
            }

            public void onNothingSelected(AdapterView<?> parent) {
// Do nothing.
            }
        });
    }

    /**
     * Rebuilds the saved spinner positions by matching the stored country names against the
     * country array, so a selection is restored by name, not by stored index. Every key starts at
     * 0, so a name that is missing or no longer in the array selects the first entry. Because the
     * loop never breaks, a name that appears twice resolves to its last index.
     */
    void loadSpinnerPositions() {

        String[] countriesList = getResources().getStringArray(R.array.country_arrays);
        spinnerPositions.put("from0", 0);
        spinnerPositions.put("to0", 0);
        spinnerPositions.put("from1", 0);
        spinnerPositions.put("to1", 0);
        spinnerPositions.put("from2", 0);
        spinnerPositions.put("to2", 0);
        spinnerPositions.put("from3", 0);
        spinnerPositions.put("to3", 0);
        // Each pass compares one array entry against all eight stored names, so a single pass over
        // the array fills every key.
        for (int i = 0; i < countriesList.length; i++) {
            if (countriesList[i].contentEquals(settingsPrefs.getString("from0_name", "")))
                spinnerPositions.put("from0", i);
            if (countriesList[i].contentEquals(settingsPrefs.getString("to0_name", "")))
                spinnerPositions.put("to0", i);
            if (countriesList[i].contentEquals(settingsPrefs.getString("from1_name", "")))
                spinnerPositions.put("from1", i);
            if (countriesList[i].contentEquals(settingsPrefs.getString("to1_name", "")))
                spinnerPositions.put("to1", i);
            if (countriesList[i].contentEquals(settingsPrefs.getString("from2_name", "")))
                spinnerPositions.put("from2", i);
            if (countriesList[i].contentEquals(settingsPrefs.getString("to2_name", "")))
                spinnerPositions.put("to2", i);
            if (countriesList[i].contentEquals(settingsPrefs.getString("from3_name", "")))
                spinnerPositions.put("from3", i);
            if (countriesList[i].contentEquals(settingsPrefs.getString("to3_name", "")))
                spinnerPositions.put("to3", i);
        }
    }

    /**
     * Opens ResultActivity for route 1. Before that it resets the route's result button to its
     * default look and stores that look under the "…1" button keys, so onCreate shows the reset
     * style next time instead of any style stored earlier.
     */
    public void nd_showdetail(View view) {

        Intent intent = new Intent(this, ResultActivity.class);

        ndResultButton.setText("View Fare Check Details");
        ndResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        ndResultButton.setTextSize(16);
        ndResultButton.setTextColor(Color.BLACK);
        SharedPreferences.Editor settingsEdit = settingsPrefs.edit();
        settingsEdit.putString("ButText1", "View Fare Check Details");
        settingsEdit.putInt("ButTextSize1", 16);
        settingsEdit.putInt("ButTextColor1", Color.BLACK);
        settingsEdit.putInt("ButTextStyle1", Typeface.ITALIC);
        // commit writes synchronously, so the stored button style is in place before
        // ResultActivity starts.
        settingsEdit.commit();

        Bundle mExtras = new Bundle();
        // "route" tells ResultActivity which route to show; 1 is the second route, and
        // st_showdetail passes 0.
        mExtras.putInt("route", 1);
        intent.putExtras(mExtras);

        startActivity(intent);
    }

    /**
     * Leaving without saving releases the service lock. If no widget is recorded, the widget named
     * by appWidgetId is given a disabled message before leaving. Then either an interstitial is
     * shown, whose close handler finishes the activity, or the normal back handling runs.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences.Editor controlEdit = controlPrefs.edit();
        controlEdit.putBoolean("serviceLock", false);
        controlEdit.commit();

        // A widget is already recorded, so its saved configuration stays in use and only a toast
        // is shown.
        if (widgetExist != -1) {

            toast = Toast.makeText(getApplicationContext(), "fare monitor activated...", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        } else {
            // No widget is recorded, so the widget being added gets text telling the user to
            // remove it.
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_layout1);

            views.setTextViewText(R.id.dateview, "DISABLED");
            views.setTextViewText(R.id.alertview_0, "Remove this now");
            views.setTextViewText(R.id.priceview_0, "to avoid error!");
            // Instruct the widget manager to update the widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        // interstitialAd is created before the blocked check in onCreate, so it exists here even
        // on a blocked screen.
        if (interstitialAd.isLoaded())
            interstitialAd.show();
        else
            super.onBackPressed();
    }

    /**
     * Builds the ad, runs the blocking checks, and, when nothing blocks, takes the service lock
     * and loads every control from the settings preferences. The fields set in the unblocked
     * branch, such as the buttons, spinners and dates, stay unset on a blocked screen.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        // A window feature must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);
        setContentView(R.layout.widgetcfg1);

        // A placeholder dialog, so onDestroy can call isShowing even when no other dialog was ever
        // created.
        alertDialog = new AlertDialog.Builder(this).create();
        Boolean blocked = false;
        controlPrefs = getSharedPreferences("control", MODE_PRIVATE);
        settingsPrefs = getSharedPreferences("settings", MODE_PRIVATE);
        servicesPrefs = getSharedPreferences("services", MODE_PRIVATE);
        spinnerPositions = new HashMap<>();


        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String message = "", title = "";
        // Each pattern matches a hosts line that sends one of four ad host fragments to the
        // loopback address.
        Pattern pattern = Pattern.compile("127\\.0\\.0\\.1.+admob");
        Pattern pattern2 = Pattern.compile("127\\.0\\.0\\.1.+googlead");
        Pattern pattern3 = Pattern.compile("127\\.0\\.0\\.1.+gstatic");
        Pattern pattern4 = Pattern.compile("127\\.0\\.0\\.1.+doubleclick");
        Matcher matcher, matcher2, matcher3, matcher4;

        SharedPreferences.Editor controlEdit = controlPrefs.edit();
        Location myLocation = new Location("flp");
        double latitude, longitude;

        // "400" is the default when no position is stored; a parsed latitude of 400 later means
        // the ad request is built without a location.
        latitude = CurrencyHelper.parseAmount(servicesPrefs.getString("LAT", "400"));
        longitude = CurrencyHelper.parseAmount(servicesPrefs.getString("LNG", "400"));
        myLocation.setLatitude(latitude);
        myLocation.setLongitude(longitude);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        AdRequest adRequest;
        if (latitude != 400)
            adRequest = new AdRequest.Builder().setLocation(myLocation).build();
        else
            adRequest = new AdRequest.Builder().build();

        // Closing an interstitial ends the activity, both after a back press and after a save
        // without a widget id.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                finish();
            }
        });

        // -1 means no widget is recorded as existing.
        widgetExist = controlPrefs.getInt("widget_exist", -1);

        // Extras from the widget host take priority; otherwise a nonzero "widgetId" stored in the
        // control preferences is used. With neither, appWidgetId stays INVALID_APPWIDGET_ID.
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        } else if (controlPrefs.getInt("widgetId", 0) != 0) {
            appWidgetId = controlPrefs.getInt("widgetId", 0);
        }

        // Blocks a second widget: a valid id arrived while a widget is already recorded.
        if (AppWidgetManager.INVALID_APPWIDGET_ID != appWidgetId && widgetExist != -1) {
            blocked = true;
            message = "Only one widget is allowed at a time. Please remove the current one.";
            title = "Only One Widget Allowed!";
        }
        // The package scan runs only when the services "tester" string is exactly "true".
        if (servicesPrefs.getString("tester", "false").contentEquals("true")) {
            PackageInfo info;
            List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < packages.size(); i++) {
                info = packages.get(i);
                // Only packages that report a version name are checked against the three blocker
                // package names.
                if (info.versionName != null) {
                    if (info.packageName.contentEquals("de.resolution.blockit") || info.packageName.contains("org.adaway") || info.packageName.contentEquals("org.adblockplus.android")) {
                        blocked = true;
                        message = "Please uninstall Ad blocking Apps to continue using this App.";
                        title = "Ads blocking suspected!";
                    }
                }
            }
        }
        // Any read failure, such as a missing or unreadable hosts file, is ignored and leaves
        // blocked as the earlier checks set it.
        try {

            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
            String line;

            while ((line = reader.readLine()) != null) {
                matcher = pattern.matcher(line);
                matcher2 = pattern2.matcher(line);
                matcher3 = pattern3.matcher(line);
                matcher4 = pattern4.matcher(line);

                // The first matching line sets the hosts message, replacing any earlier one, and
                // stops the scan.
                if (matcher.find() || matcher2.find() || matcher3.find() || matcher4.find()){
                    blocked = true;
                    message = "Please remove admob, googlead, gstatic and doubleclick from the hosts file to continue using this App.";
                    title = "Ads blocking suspected!";
                    break;
                }
            }
            reader.close();
        } catch (Exception e) {
// Do nothing
        }

        // The dialog cannot be dismissed by back or outside taps; its only button finishes the
        // activity.
        if (blocked) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {

                                    dialog.cancel();
                                    WidgetCfgActivity1.this.finish();
                                }
                            });
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        // The unblocked path: take the service lock, load the ad and show the saved configuration.
        if (!blocked) {
            // serviceLock stays true until save_done, onBackPressed, or onStop (when ResViewActive
            // is not set) writes false.
            controlEdit.putBoolean("serviceLock", true);
            controlEdit.commit();

            interstitialAd.loadAd(adRequest);

            // An existing widget is being edited, so the user is told its checks are held while
            // the screen is open.
            if (widgetExist != -1) {
                toast = Toast.makeText(getApplicationContext(), "fare monitor suspended...", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            // Must run before the setSelection calls below, which read every key it puts.
            loadSpinnerPositions();

            final EditText stPriceTr = (EditText) findViewById(R.id.st_price_target);
            final CheckBox stEnabledBox = (CheckBox) findViewById(R.id.st_checkbox);
            final CheckBox stReturnBox = (CheckBox) findViewById(R.id.st_returnBox);
            final CheckBox stCardFareBox = (CheckBox) findViewById(R.id.st_cardFareBox);
            final EditText ndPriceTr = (EditText) findViewById(R.id.nd_price_target);
            final CheckBox ndEnabledBox = (CheckBox) findViewById(R.id.nd_checkbox);
            final CheckBox ndReturnBox = (CheckBox) findViewById(R.id.nd_returnBox);
            final CheckBox ndCardFareBox = (CheckBox) findViewById(R.id.nd_cardFareBox);

            stFromSpinner = (Spinner) findViewById(R.id.st_from);
            stToSpinner = (Spinner) findViewById(R.id.st_to);
            stCurrencyView = (TextView) findViewById(R.id.st_currency);
            ndFromSpinner = (Spinner) findViewById(R.id.nd_from);
            ndToSpinner = (Spinner) findViewById(R.id.nd_to);
            ndCurrencyView = (TextView) findViewById(R.id.nd_currency);

            // The index fields are set here directly because the name fields (stFromName etc.) are
            // only written by the listeners attached at the end of onCreate.
            stFromIndex = spinnerPositions.get("from0");
            stFromSpinner.setSelection(spinnerPositions.get("from0"));
            stToIndex = spinnerPositions.get("to0");
            stToSpinner.setSelection(spinnerPositions.get("to0"));
            ndFromIndex = spinnerPositions.get("from1");
            ndFromSpinner.setSelection(spinnerPositions.get("from1"));
            ndToIndex = spinnerPositions.get("to1");
            ndToSpinner.setSelection(spinnerPositions.get("to1"));

            // The currency views are filled once here for the restored origins; later changes come
            // from the origin listeners.
            stCurrency = CurrencyHelper.currencyName(stFromIndex);
            stCurrencyView.setText(stCurrency);
            ndCurrency = CurrencyHelper.currencyName(ndFromIndex);
            ndCurrencyView.setText(ndCurrency);

            stResultButton = (Button) findViewById(R.id.st_result);
            ndResultButton = (Button) findViewById(R.id.nd_result);

            stEnabledBox.setChecked(settingsPrefs.getBoolean("Enable_0", false));
            stReturnBox.setChecked(settingsPrefs.getBoolean("Return_0", false));
            stCardFareBox.setChecked(settingsPrefs.getBoolean("CardFare_0", false));
            // numberFormat shows e.g. 250.0 as "250" and 99.5 as "99.5", in the form parseFloat
            // reads back on the next save.
            stPriceTr.setText(numberFormat.format(settingsPrefs.getFloat("PriceTr_0", 0)));
            // Restores the result buttons' text, size, colour and style; the defaults match the
            // look the *_showdetail methods store.
            stResultButton.setText(settingsPrefs.getString("ButText0", "View Fare Check Details"));
            stResultButton.setTextSize(settingsPrefs.getInt("ButTextSize0", 16));
            stResultButton.setTextColor(settingsPrefs.getInt("ButTextColor0", Color.BLACK));
            stResultButton.setTypeface(Typeface.DEFAULT, settingsPrefs.getInt("ButTextStyle0", Typeface.ITALIC));

            ndEnabledBox.setChecked(settingsPrefs.getBoolean("Enable_1", false));
            ndReturnBox.setChecked(settingsPrefs.getBoolean("Return_1", false));
            ndCardFareBox.setChecked(settingsPrefs.getBoolean("CardFare_1", false));
            ndPriceTr.setText(numberFormat.format(settingsPrefs.getFloat("PriceTr_1", 0)));
            ndResultButton.setText(settingsPrefs.getString("ButText1", "View Fare Check Details"));
            ndResultButton.setTextSize(settingsPrefs.getInt("ButTextSize1", 16));
            ndResultButton.setTextColor(settingsPrefs.getInt("ButTextColor1", Color.BLACK));
            ndResultButton.setTypeface(Typeface.DEFAULT, settingsPrefs.getInt("ButTextStyle1", Typeface.ITALIC));

            // Calendar months are 0-based, so 1 is added to match the 1-based months used in every
            // field and preference here.
            Calendar cal = Calendar.getInstance();
            currentYear = cal.get(Calendar.YEAR);
            currentMonth = cal.get(Calendar.MONTH) + 1;
            currentDay = cal.get(Calendar.DAY_OF_MONTH);

            stDateButton = (Button) findViewById(R.id.st_date);
            stReturnDateButton = (Button) findViewById(R.id.st_dateRet);
            ndDateButton = (Button) findViewById(R.id.nd_date);
            ndReturnDateButton = (Button) findViewById(R.id.nd_dateRet);
            prCheckTimeButton = (Button) findViewById(R.id.pr_check_time);
            repeatTimeButton = (Button) findViewById(R.id.repeat_time);
            final EditText repeatDayText = (EditText) findViewById(R.id.repeat_day);

            // hour and minute are the 24-hour values the picker starts from. The display strings
            // are stored separately, with defaults "12", "00" and "am".
            hour = settingsPrefs.getInt("hour", 0);
            minute = settingsPrefs.getInt("minute", 0);
            hourText = settingsPrefs.getString("checkhour_str_ui", "12");
            minuteText = settingsPrefs.getString("checkmin_str_ui", "00");
            ampmText = settingsPrefs.getString("checkampm_ui", "am");

            prCheckTimeButton.setText(hourText + ":" + minuteText + " " + ampmText);

            // With no saved values the interval shows 4 hours 0 minutes and 0 days, which passes
            // the 4-hour rule in save_done.
            repeatHour = settingsPrefs.getInt("repeat_hour", 4);
            repeatMinute = settingsPrefs.getInt("repeat_min", 0);
            repeatDayText.setText(Integer.toString(settingsPrefs.getInt("repeat_day", 0)));
            repeatTimeButton.setText(repeatHour + " hours " + repeatMinute + " minutes");

            // Unsaved dates default to today.
            stDay = settingsPrefs.getInt("day0", currentDay);
            stMonth = settingsPrefs.getInt("month0", currentMonth);
            stYear = settingsPrefs.getInt("year0", currentYear);
            stReturnDay = settingsPrefs.getInt("dayRet0", currentDay);
            stReturnMonth = settingsPrefs.getInt("monthRet0", currentMonth);
            stReturnYear = settingsPrefs.getInt("yearRet0", currentYear);

            stDateButton.setText(stDay + " " + monthAbbreviation(stMonth) + " " + stYear);
            stReturnDateButton.setText(stReturnDay + " " + monthAbbreviation(stReturnMonth) + " " + stReturnYear);

            ndDay = settingsPrefs.getInt("day1", currentDay);
            ndMonth = settingsPrefs.getInt("month1", currentMonth);
            ndYear = settingsPrefs.getInt("year1", currentYear);
            ndReturnDay = settingsPrefs.getInt("dayRet1", currentDay);
            ndReturnMonth = settingsPrefs.getInt("monthRet1", currentMonth);
            ndReturnYear = settingsPrefs.getInt("yearRet1", currentYear);

            ndDateButton.setText(ndDay + " " + monthAbbreviation(ndMonth) + " " + ndYear);
            ndReturnDateButton.setText(ndReturnDay + " " + monthAbbreviation(ndReturnMonth) + " " + ndReturnYear);
            // The listeners are attached only after the saved selections and currencies are in
            // place.
            setupStFromListener();
            setupStToListener();
            setupNdFromListener();
            setupNdToListener();
        }
    }

    /**
     * An exit without a successful save deletes appWidgetId from the widget host and reports
     * RESULT_CANCELED. The call is made even when the id is INVALID_APPWIDGET_ID.
     */
    @Override
    protected void onDestroy() {
// When the configuration UI is being canceled, then we want to cancel the widget
// creation so delete the AppWidget ID.
        if (!saved) {
            AppWidgetHost mAppWidgetHost = new AppWidgetHost(this, 1);
            mAppWidgetHost.deleteAppWidgetId(appWidgetId);

            setResult(RESULT_CANCELED);
        }
        // A dialog still showing is cancelled so its window does not outlive the activity.
        if( alertDialog.isShowing() ){
            alertDialog.cancel();
        }
        super.onDestroy();
    }

    /**
     * Releases the service lock whenever the screen stops, unless the control flag "ResViewActive"
     * is true, in which case the lock is left as it is.
     */
    @Override
    protected void onStop() {
        if (!controlPrefs.getBoolean("ResViewActive", false)) {

            SharedPreferences.Editor controlEdit = controlPrefs.edit();
            controlEdit.putBoolean("serviceLock", false);
            controlEdit.commit();
        }
        super.onStop();

    }

    /**
     * Lets the user pick the daily check time in a 12-hour picker seeded from hour and minute. OK
     * stores the 24-hour values and rebuilds the 12-hour label. Cancel changes nothing.
     */
    public void pr_check_time_picker(View view) {
        final TimePicker picker = new TimePicker(this);
        picker.setIs24HourView(false);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Set update time")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A Calendar set to the picked hour of day is used only to learn whether
                        // that hour is AM or PM.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
                        cal.set(Calendar.MINUTE, picker.getCurrentMinute());
                        // timeChanged is set only when the chosen time differs from the current
                        // one, and save_done passes it to scheduleAlarm.
                        if ((hour != picker.getCurrentHour()) || (minute != picker.getCurrentMinute()))
                            timeChanged = true;
                        hour = picker.getCurrentHour();
                        minute = picker.getCurrentMinute();
                        minuteText = padTwoDigits(minute);
                        // Worked cases: 0:05 gives "12:05 AM", 9:30 gives "9:30 AM", 12:00 gives
                        // "12:00 PM", 13:30 gives "1:30 PM".
                        if (cal.get(Calendar.AM_PM) == Calendar.AM) {
                            ampmText = "AM";
                            if (hour == 0)
                                hourText = "12";
                            else
                                hourText = Integer.toString(hour);
                        } else if (cal.get(Calendar.AM_PM) == Calendar.PM) {
                            ampmText = "PM";
                            if (hour == 12)
                                hourText = "12";
                            else
                                hourText = Integer.toString(hour - 12);
                        }

                        prCheckTimeButton.setText(hourText + ":" + minuteText + " " + ampmText);
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Lets the user pick the repeat interval with a 24-hour picker, so the hour part runs 0 to 23.
     * The 4-hour minimum in the title is not checked here; save_done rejects it when repeat days
     * is 0.
     */
    public void repeat_time_picker(View view) {
        final TimePicker picker = new TimePicker(this);
        picker.setIs24HourView(true);
        picker.setCurrentHour(repeatHour);
        picker.setCurrentMinute(repeatMinute);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Minimium 4 hours")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        repeatHour = picker.getCurrentHour();
                        repeatMinute = picker.getCurrentMinute();
                        repeatTimeButton.setText(repeatHour + " hours " + repeatMinute + " minutes");
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Reads every control, stages all settings in one editor, then validates. The staged values
     * are committed only in the final branch, so a failed check writes nothing and leaves the
     * screen open with an error dialog. On success it starts a fare update and schedules the
     * alarm.
     */
    public void save_done(View view) {

        EditText repeatDayText = (EditText) findViewById(R.id.repeat_day);
        // An empty or non-numeric days field counts as 0 days, which makes the 4-hour rule below
        // apply.
        int repeatDays = parseInt(repeatDayText.getText().toString());
        final EditText stPriceTr = (EditText) findViewById(R.id.st_price_target);
        final CheckBox stEnabledBox = (CheckBox) findViewById(R.id.st_checkbox);
        final CheckBox stReturnBox = (CheckBox) findViewById(R.id.st_returnBox);
        final CheckBox stCardFareBox = (CheckBox) findViewById(R.id.st_cardFareBox);
        Boolean stEnabled = stEnabledBox.isChecked();
        Boolean stReturn = stReturnBox.isChecked();
        Boolean stCardFare = stCardFareBox.isChecked();
        final EditText ndPriceTr = (EditText) findViewById(R.id.nd_price_target);
        final CheckBox ndEnabledBox = (CheckBox) findViewById(R.id.nd_checkbox);
        final CheckBox ndReturnBox = (CheckBox) findViewById(R.id.nd_returnBox);
        final CheckBox ndCardFareBox = (CheckBox) findViewById(R.id.nd_cardFareBox);
        Boolean ndEnabled = ndEnabledBox.isChecked();
        Boolean ndReturn = ndReturnBox.isChecked();
        Boolean ndCardFare = ndCardFareBox.isChecked();

        SharedPreferences.Editor settingsEdit = settingsPrefs.edit();
        settingsEdit.putInt("from0", stFromIndex);
        settingsEdit.putInt("to0", stToIndex);
        settingsEdit.putString("curr0", stCurrency);
        settingsEdit.putString("from0_name", stFromName);
        settingsEdit.putString("to0_name", stToName);
        settingsEdit.putInt("from1", ndFromIndex);
        settingsEdit.putInt("to1", ndToIndex);
        settingsEdit.putString("curr1", ndCurrency);
        settingsEdit.putString("from1_name", ndFromName);
        settingsEdit.putString("to1_name", ndToName);
        settingsEdit.putString("checkhour_str_ui", hourText);
        settingsEdit.putString("checkmin_str_ui", minuteText);
        settingsEdit.putString("checkampm_ui", ampmText);
        settingsEdit.putInt("hour", hour);
        settingsEdit.putInt("minute", minute);
        settingsEdit.putInt("repeat_hour", repeatHour);
        settingsEdit.putInt("repeat_min", repeatMinute);
        settingsEdit.putInt("repeat_day", repeatDays);
        settingsEdit.putInt("day0", stDay);
        settingsEdit.putInt("month0", stMonth);
        settingsEdit.putString("day0_dd", padTwoDigits(stDay));
        settingsEdit.putString("month0_dd", padTwoDigits(stMonth));
        settingsEdit.putString("month0_str", monthAbbreviation(stMonth));
        settingsEdit.putInt("year0", stYear);

        settingsEdit.putInt("dayRet0", stReturnDay);
        settingsEdit.putInt("monthRet0", stReturnMonth);
        settingsEdit.putString("dayRet0_dd", padTwoDigits(stReturnDay));
        settingsEdit.putString("monthRet0_dd", padTwoDigits(stReturnMonth));
        settingsEdit.putString("monthRet0_str", monthAbbreviation(stReturnMonth));
        settingsEdit.putInt("yearRet0", stReturnYear);

        settingsEdit.putInt("day1", ndDay);
        settingsEdit.putInt("month1", ndMonth);
        settingsEdit.putString("day1_dd", padTwoDigits(ndDay));
        settingsEdit.putString("month1_dd", padTwoDigits(ndMonth));
        settingsEdit.putString("month1_str", monthAbbreviation(ndMonth));

        settingsEdit.putInt("year1", ndYear);

        settingsEdit.putInt("dayRet1", ndReturnDay);
        settingsEdit.putInt("monthRet1", ndReturnMonth);
        settingsEdit.putString("dayRet1_dd", padTwoDigits(ndReturnDay));
        settingsEdit.putString("monthRet1_dd", padTwoDigits(ndReturnMonth));
        settingsEdit.putString("monthRet1_str", monthAbbreviation(ndReturnMonth));
        settingsEdit.putInt("yearRet1", ndReturnYear);

        // Each date starts from the current instant with only year, month and day replaced. The
        // departure Calendar is built first, so equal dates compare as not after and pass the
        // return check.
        Calendar stDepDate = Calendar.getInstance();
        stDepDate.set(Calendar.YEAR, stYear);
        stDepDate.set(Calendar.MONTH, stMonth - 1);
        stDepDate.set(Calendar.DAY_OF_MONTH, stDay);
        Calendar stRetDate = Calendar.getInstance();
        stRetDate.set(Calendar.YEAR, stReturnYear);
        stRetDate.set(Calendar.MONTH, stReturnMonth - 1);
        stRetDate.set(Calendar.DAY_OF_MONTH, stReturnDay);
        Calendar ndDepDate = Calendar.getInstance();
        ndDepDate.set(Calendar.YEAR, ndYear);
        ndDepDate.set(Calendar.MONTH, ndMonth - 1);
        ndDepDate.set(Calendar.DAY_OF_MONTH, ndDay);
        Calendar ndRetDate = Calendar.getInstance();
        ndRetDate.set(Calendar.YEAR, ndReturnYear);
        ndRetDate.set(Calendar.MONTH, ndReturnMonth - 1);
        ndRetDate.set(Calendar.DAY_OF_MONTH, ndReturnDay);

        settingsEdit.putBoolean("Enable_0", stEnabled);
        settingsEdit.putBoolean("Return_0", stReturn);
        settingsEdit.putBoolean("CardFare_0", stCardFare);
        settingsEdit.putFloat("PriceTr_0", parseFloat(stPriceTr.getText().toString()));
        settingsEdit.putBoolean("Enable_1", ndEnabled);
        settingsEdit.putBoolean("Return_1", ndReturn);
        settingsEdit.putBoolean("CardFare_1", ndCardFare);
        settingsEdit.putFloat("PriceTr_1", parseFloat(ndPriceTr.getText().toString()));

        // The checks run in order and only the first failure is reported: no route enabled, same
        // origin and destination, return before departure, then interval too short.
        if ((!stEnabled) && (!ndEnabled)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Error!")
                    .setMessage("Please enable at least one route.")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (((stEnabled) && (stFromIndex == stToIndex)) || ((ndEnabled) && (ndFromIndex == ndToIndex))) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Error!")
                    .setMessage("Origin and Destination airport cannot be the same!")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (((stEnabled) && stReturn && stDepDate.after(stRetDate)) || ((ndEnabled) && ndReturn && ndDepDate.after(ndRetDate))) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Error!")
                    .setMessage("Return date cannot be earlier than depature date!")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if ((repeatDays == 0) && (repeatHour < 4)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Error!")
                    .setMessage("To avoid overloading network server, maximum update frequency is limited to every 4 hours.")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {

            // Settings are committed before the widget calls below, so those calls see the new
            // configuration.
            settingsEdit.commit();

            // Releasing the lock here, before the update starts, comes from a successful save
            // rather than from onStop.
            SharedPreferences.Editor controlEdit = controlPrefs.edit();
            controlEdit.putBoolean("serviceLock", false);
            controlEdit.commit();

            toast = Toast.makeText(getApplicationContext(), "fare monitor activated...", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            Intent intent = new Intent();

            // Checks the fares of the widget recorded as current, falling back to the id this
            // screen was opened with, before either branch schedules its alarm.
            MyWidgetProvider1.startWidgetUpdate(getApplicationContext(), controlPrefs.getInt("currWidgetID", appWidgetId));

            // A valid id means a widget is being added or was passed in. It is recorded as current
            // and as existing, the stored "widgetId" is cleared, and the host receives the id with
            // RESULT_OK.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                MyWidgetProvider1.scheduleAlarm(getApplicationContext(), appWidgetId, true, timeChanged);
                // The editor is reused after its earlier commit; these values need the second
                // commit below.
                controlEdit.putInt("currWidgetID", appWidgetId);
                controlEdit.putInt("widget_exist", 1);
                controlEdit.putInt("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
                controlEdit.commit();
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                setResult(RESULT_OK, intent);
                // saved must be true before finish so onDestroy does not delete the new widget id.
                saved = true;

                finish();
            } else {
                // Without a valid id, the alarm is scheduled for the recorded current widget, or
                // for 0 when none is recorded. The activity finishes directly or through the ad's
                // close handler.
                MyWidgetProvider1.scheduleAlarm(getApplicationContext(), controlPrefs.getInt("currWidgetID", 0), false, timeChanged);
                setResult(RESULT_OK, intent);
                saved = true;

                if (interstitialAd.isLoaded())
                    interstitialAd.show();
                else
                    finish();
            }


        }
    }

    /**
     * Edits route 1's departure date. DatePicker months are 0-based, so 1 is subtracted when
     * seeding and added back on OK; e.g. picking March returns 2, stores 3 and shows "Mar". Cancel
     * leaves the date unchanged.
     */
    public void showDatePickerDialog_nd(View v) {
        final DatePicker picker = new DatePicker(this);
        picker.init(ndYear, ndMonth - 1, ndDay, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Set Departure Date")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ndYear = picker.getYear();
                        ndMonth = picker.getMonth() + 1;
                        ndDay = picker.getDayOfMonth();
                        ndDateButton.setText(ndDay + " " + monthAbbreviation(ndMonth) + " " + ndYear);
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Edits route 0's departure date with the same 0-based to 1-based month conversion as the
     * route 1 picker.
     */
    public void showDatePickerDialog_st(View v) {
        final DatePicker picker = new DatePicker(this);
        picker.init(stYear, stMonth - 1, stDay, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Set Departure Date")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        stYear = picker.getYear();
                        stMonth = picker.getMonth() + 1;
                        stDay = picker.getDayOfMonth();
                        stDateButton.setText(stDay + " " + monthAbbreviation(stMonth) + " " + stYear);
                    }
                });

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Edits route 1's return date. Its order against the departure date is checked only in
     * save_done.
     */
    public void showDatePickerReturn_nd(View v) {
        final DatePicker picker = new DatePicker(this);
        picker.init(ndReturnYear, ndReturnMonth - 1, ndReturnDay, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Set Return Date")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ndReturnYear = picker.getYear();
                        ndReturnMonth = picker.getMonth() + 1;
                        ndReturnDay = picker.getDayOfMonth();
                        ndReturnDateButton.setText(ndReturnDay + " " + monthAbbreviation(ndReturnMonth) + " " + ndReturnYear);
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Edits route 0's return date, converting months between DatePicker's 0-based form and the
     * stored 1-based form.
     */
    public void showDatePickerReturn_st(View v) {

        final DatePicker picker = new DatePicker(this);
        picker.init(stReturnYear, stReturnMonth - 1, stReturnDay, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Set Return Date")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        stReturnYear = picker.getYear();
                        stReturnMonth = picker.getMonth() + 1;
                        stReturnDay = picker.getDayOfMonth();
                        stReturnDateButton.setText(stReturnDay + " " + monthAbbreviation(stReturnMonth) + " " + stReturnYear);
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Opens ResultActivity for route 0 after resetting that route's result button to the default
     * look and storing it under the "…0" keys.
     */
    public void st_showdetail(View view) {

        Intent intent = new Intent(this, ResultActivity.class);

        stResultButton.setText("View Fare Check Details");
        stResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        stResultButton.setTextSize(16);
        stResultButton.setTextColor(Color.BLACK);
        SharedPreferences.Editor settingsEdit = settingsPrefs.edit();
        settingsEdit.putString("ButText0", "View Fare Check Details");
        settingsEdit.putInt("ButTextSize0", 16);
        settingsEdit.putInt("ButTextColor0", Color.BLACK);
        settingsEdit.putInt("ButTextStyle0", Typeface.ITALIC);
        settingsEdit.commit();

        Bundle mExtras = new Bundle();
        // Route 0 matches the "…0" preference keys used for the first route.
        mExtras.putInt("route", 0);
        intent.putExtras(mExtras);

        startActivity(intent);
    }

}
