/*
 * Configures the fare-monitor widget for three routes, named st, nd and rd and stored under key
 * suffixes 0, 1 and 2. onCreate rejects a second widget and detected ad blocking, then loads saved
 * airports, dates, price targets and the check schedule from the "settings" preferences into the
 * views. Spinner listeners and the picker dialogs update fields as the user edits. save_done
 * checks those fields, commits them, starts the widget update and schedules its alarm through
 * MyWidgetProvider2. The "control" preferences share state with the rest of the app: serviceLock
 * is taken when the screen opens without error and released on save, back or stop, while
 * widget_exist, currWidgetID and widgetId track the single allowed widget.
 */
package com.welvaza.ryanfarewatchair;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Context;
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
 * Holds the edit state of all three routes in plain fields, so the listeners, the picker dialogs
 * and save_done must all read and write the same fields.
 */
public class WidgetCfgActivity2 extends Activity {

	/**
	 * Stays invalid unless onCreate finds an id in the launch extras or in the stored widgetId.
	 * save_done branches on it: a valid id means a new widget to confirm to the host, and an
	 * invalid one means re-editing the widget already recorded.
	 */
	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * widgetExist is -1 when the control preferences record no widget, and save_done writes 2 once
	 * a new widget is confirmed. repeatHour and repeatMinute hold the interval between fare
	 * checks.
	 */
	int currentYear, currentMonth, currentDay, widgetExist, repeatHour, repeatMinute;
	Button stDateButton, stReturnDateButton, ndDateButton, ndReturnDateButton;
	Button rdDateButton, rdReturnDateButton, stResultButton, ndResultButton;
	Button rdResultButton, checkTimeButton, repeatTimeButton;
	/**
	 * Months are 1-based here and in the stored preferences. DatePicker and Calendar use 0-based
	 * months, so every picker and calendar conversion adds or subtracts one.
	 */
	int stYear, stMonth, stDay, ndYear, ndMonth, ndDay, rdYear, rdMonth, rdDay;
	/**
	 * Spinner positions. loadAirportIndexes finds saved names in R.array.country_arrays and uses
	 * those positions as spinner selections, so the array and the spinner entries must keep the
	 * same order. Origin positions are also passed to CurrencyHelper.currencyName.
	 */
	int stFromIndex, stToIndex, ndFromIndex, ndToIndex, rdFromIndex, rdToIndex;
	/**
	 * hourOfDay and minuteOfHour hold the check time in 24-hour form. checkHour, checkMinute and
	 * checkAmPm hold the 12-hour display strings for the same time.
	 */
	int hourOfDay, minuteOfHour, stReturnYear, stReturnMonth, stReturnDay;
	int ndReturnYear, ndReturnMonth, ndReturnDay, rdReturnYear, rdReturnMonth, rdReturnDay;
	String stFromName, stToName, stCurrency, ndFromName, ndToName, ndCurrency;
	String checkHour, checkMinute, checkAmPm, rdFromName, rdToName, rdCurrency;
	SharedPreferences controlPrefs, settingsPrefs, servicesPrefs;
	/**
	 * saved becomes true only after a successful save_done, which stops onDestroy from deleting
	 * the widget id. timeChanged becomes true once the check time is changed and never goes back
	 * to false; it is passed to scheduleAlarm.
	 */
	Boolean saved = false, timeChanged = false;
	/**
	 * One instance parses the repeat-day and price fields and also formats stored prices, so both
	 * directions use the same locale-dependent symbols.
	 */
	DecimalFormat decimalFormat = new DecimalFormat();
	/**
	 * dialog is replaced by every picker and error dialog, so onDestroy only cancels the most
	 * recent one. onCreate assigns it first, so it is not null by the time onDestroy runs.
	 */
	AlertDialog dialog; Spinner stFromSpinner, stToSpinner; TextView stCurrencyView;
	Spinner ndFromSpinner, ndToSpinner, rdFromSpinner, rdToSpinner; TextView ndCurrencyView, rdCurrencyView;
	/**
	 * airportIndexes maps keys from0 to to3 to positions in the airport array, filled by
	 * loadAirportIndexes.
	 */
	HashMap<String, Integer> airportIndexes; Toast toast; InterstitialAd adController;
	
	/**
	 * Returns 0 for an empty string, null or unparseable text, because the exception is swallowed.
	 * DecimalFormat reads only the leading number, so "3 days" gives 3, and in a locale that
	 * groups with commas "1,000" gives 1000.
	 */
	int parseInt(String str) {
		int x = 0; try { if (!str.isEmpty()) x = decimalFormat.parse(str).intValue(); } catch (Exception ignored) {}
		return x;
	}

	/**
	 * Pads single-digit values for the _dd preference strings. For example, 5 gives "05" and 12
	 * gives "12".
	 */
	String padTwoDigits(int n) {
		return (n < 10) ? "0" + Integer.toString(n) : Integer.toString(n);
	}

	/**
	 * Each selection resizes the text shown in the closed spinner, records the position and name,
	 * and recomputes the currency. Only the origin spinners change a currency, so a route's
	 * currency always follows its origin.
	 */
	void initStFromSpinner() {
		stFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				((TextView) adapterView.getChildAt(0)).setTextSize(16);
				// stFromName is set only here, so the name save_done stores is the one this
				// listener last saw.
				stFromIndex = i; stFromName = stFromSpinner.getSelectedItem().toString();
				stCurrency = CurrencyHelper.currencyName(stFromIndex); stCurrencyView.setText(stCurrency);
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});
	}
	
	/**
	 * Behaves like parseInt but keeps the fraction. "12.5" gives 12.5 where '.' is the decimal
	 * separator, and empty or invalid text gives 0.
	 */
	Float parseFloat(String str) {
		float x = 0; try { if (!str.isEmpty()) x = decimalFormat.parse(str).floatValue(); } catch (Exception ignored) {}
		return x;
	}
	
	/**
	 * Expects a 1-based month. Any value outside 1 to 12 falls back to "Jan".
	 */
	String monthAbbreviation(int month) {
		String monthString;
		switch (month) {
			case 1:  monthString = "Jan"; break;
			case 2:  monthString = "Feb"; break;
			case 3:  monthString = "Mar"; break;
			case 4:  monthString = "Apr"; break;
			case 5:  monthString = "May"; break;
			case 6:  monthString = "Jun"; break;
			case 7:  monthString = "Jul"; break;
			case 8:  monthString = "Aug"; break;
			case 9:  monthString = "Sep"; break;
			case 10: monthString = "Oct"; break;
			case 11: monthString = "Nov"; break;
			case 12: monthString = "Dec"; break;
			default: monthString = "Jan";
		}
		return monthString;
	}

	/**
	 * Records the destination only; it leaves the currency alone.
	 */
	void initStToSpinner() {
		stToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				((TextView) adapterView.getChildAt(0)).setTextSize(16);
				stToIndex = i; stToName = stToSpinner.getSelectedItem().toString(); }
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});
	}

	/**
	 * Same handling as the st origin listener, applied to the nd fields and nd currency view.
	 */
	void initNdFromSpinner() {
		ndFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				((TextView) adapterView.getChildAt(0)).setTextSize(16);
				ndFromIndex = i; ndFromName = ndFromSpinner.getSelectedItem().toString();
				ndCurrency = CurrencyHelper.currencyName(ndFromIndex); ndCurrencyView.setText(ndCurrency); }
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});
	}

	/**
	 * Records only the nd destination position and name.
	 */
	void initNdToSpinner() {
		ndToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				((TextView) adapterView.getChildAt(0)).setTextSize(16);
				ndToIndex = i; ndToName = ndToSpinner.getSelectedItem().toString(); }
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});
	}

	/**
	 * Same handling as the st origin listener, applied to the rd fields and rd currency view.
	 */
	void initRdFromSpinner() {
		rdFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				((TextView) adapterView.getChildAt(0)).setTextSize(16);
				rdFromIndex = i; rdFromName = rdFromSpinner.getSelectedItem().toString();
				rdCurrency = CurrencyHelper.currencyName(rdFromIndex); rdCurrencyView.setText(rdCurrency); }
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});
	}

	/**
	 * Records only the rd destination position and name.
	 */
	void initRdToSpinner() {
		rdToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				((TextView) adapterView.getChildAt(0)).setTextSize(16);
				rdToIndex = i; rdToName = rdToSpinner.getSelectedItem().toString();}
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});
	}

	/**
	 * All eight keys are first reset to 0, so a saved name that is missing or not in the array
	 * selects position 0. The scan compares each array entry with each saved name. If a name
	 * appears twice, the later position wins. The from3 and to3 keys are filled but onCreate reads
	 * only 0 to 2.
	 */
	void loadAirportIndexes() {
		String[] storedCountryNames;
		storedCountryNames = getResources().getStringArray(R.array.country_arrays);
		airportIndexes.put("from0", 0); airportIndexes.put("to0", 0);
		airportIndexes.put("from1", 0); airportIndexes.put("to1", 0);
		airportIndexes.put("from2", 0); airportIndexes.put("to2", 0);
		airportIndexes.put("from3", 0); airportIndexes.put("to3", 0);
		for (int i = 0; i < storedCountryNames.length; i++) {
			// An absent preference yields "", which matches only if the array holds an empty
			// entry.
			if (storedCountryNames[i].contentEquals(settingsPrefs.getString("from0_name",""))) airportIndexes.put("from0", i);
			if (storedCountryNames[i].contentEquals(settingsPrefs.getString("to0_name",""))) airportIndexes.put("to0", i);
			if (storedCountryNames[i].contentEquals(settingsPrefs.getString("from1_name",""))) airportIndexes.put("from1", i);
			if (storedCountryNames[i].contentEquals(settingsPrefs.getString("to1_name",""))) airportIndexes.put("to1", i);
			if (storedCountryNames[i].contentEquals(settingsPrefs.getString("from2_name",""))) airportIndexes.put("from2", i);
			if (storedCountryNames[i].contentEquals(settingsPrefs.getString("to2_name",""))) airportIndexes.put("to2", i);
			if (storedCountryNames[i].contentEquals(settingsPrefs.getString("from3_name",""))) airportIndexes.put("from3", i);
			if (storedCountryNames[i].contentEquals(settingsPrefs.getString("to3_name",""))) airportIndexes.put("to3", i);
		}
	}

	/**
	 * Restores the nd result button's default look on screen and in the suffix-1 preferences, so
	 * onCreate shows the same look next time. It then opens ResultActivity with route 1.
	 */
	public void nd_showdetail(View view) {
		Intent i = new Intent(this, ResultActivity.class);
		ndResultButton.setText("View Fare Check Details");
		ndResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
		ndResultButton.setTextSize(16);
		ndResultButton.setTextColor(Color.BLACK);
		SharedPreferences.Editor editor = settingsPrefs.edit();
		editor.putString("ButText1", "View Fare Check Details");
		editor.putInt("ButTextSize1", 16);
		editor.putInt("ButTextColor1", Color.BLACK);
		editor.putInt("ButTextStyle1", Typeface.ITALIC);
		// commit writes synchronously, so the reset look is stored before ResultActivity starts.
		editor.commit();
		Bundle bundle = new Bundle();
		bundle.putInt("route", 1);
		i.putExtras(bundle);
		startActivity(i);
	}
	
	/**
	 * Releases serviceLock first. With a widget recorded, it only shows a toast. Otherwise it
	 * writes a "DISABLED" notice into the widget for appWidgetId. If an interstitial is loaded it
	 * is shown, and its onAdClosed listener finishes the activity; otherwise normal back handling
	 * runs.
	 */
	@Override
	public void onBackPressed() {
		SharedPreferences.Editor editor = controlPrefs.edit();
		editor.putBoolean("serviceLock", false); editor.commit();
		// The else branch covers a widget that was added but never saved; onDestroy will also
		// delete its id because saved is still false.
		if (widgetExist != -1) {
			toast = Toast.makeText(getApplicationContext(), "fare monitor activated...", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0); toast.show();
		} else {
			RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.widget_layout2);
			updateViews.setTextViewText(R.id.dateview, "DISABLED");
			updateViews.setTextViewText(R.id.alertview_0, "Remove this now"); updateViews.setTextViewText(R.id.priceview_0, "to avoid error!");
			AppWidgetManager.getInstance(this).updateAppWidget(appWidgetId, updateViews);
		} if (adController.isLoaded()) adController.show(); else super.onBackPressed();
	}

	/**
	 * Runs the single-widget and ad-blocking checks before building anything. Only when none fails
	 * does it take serviceLock, load the ad and fill the views. On the error path the view fields
	 * stay null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since window features cannot be requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widgetcfg2);
		// A placeholder that gives onDestroy a dialog to test even when no other dialog is ever
		// created.
		dialog = new AlertDialog.Builder(this).create();
		Boolean errorFound = false;
		controlPrefs = getSharedPreferences("control", Context.MODE_PRIVATE);
		settingsPrefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		servicesPrefs = getSharedPreferences("services", Context.MODE_PRIVATE);
		airportIndexes = new HashMap<String, Integer>();
        
        Pattern p1 = Pattern.compile("127\\.0\\.0\\.1.+admob"); Pattern p2 = Pattern.compile("127\\.0\\.0\\.1.+googlead");
        Pattern p3 = Pattern.compile("127\\.0\\.0\\.1.+gstatic"); Pattern p4 = Pattern.compile("127\\.0\\.0\\.1.+doubleclick");

		SharedPreferences.Editor eControl = controlPrefs.edit();

		String DEFAULT = "400";
		// The provider name only labels the Location; latitude and longitude come from the
		// services preferences.
		Location location = new Location("flp");
		double lat = CurrencyHelper.parseAmount(servicesPrefs.getString("LAT", DEFAULT));
		double lng = CurrencyHelper.parseAmount(servicesPrefs.getString("LNG", DEFAULT));
		location.setLatitude(lat); location.setLongitude(lng);

		// Built before the error checks, so onBackPressed can call isLoaded even when onCreate
		// stops early.
		adController = new InterstitialAd(this);
		adController.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		// 400 marks an unknown location
		AdRequest adRequest = (lat == 400) ? new AdRequest.Builder().build() : new AdRequest.Builder().setLocation(location).build();

		// Closing the ad finishes the activity, so both onBackPressed and save_done end the screen
		// after the ad.
		adController.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdClosed() { finish(); }
		});

		// -1 is the default and means no widget has been recorded.
		widgetExist = controlPrefs.getInt("widget_exist", -1);
		Bundle extras = getIntent().getExtras();
		// A launch with extras takes the host's id, or INVALID if the extra is absent. Without
		// extras, the stored widgetId is used if valid. save_done stores 0, which equals
		// INVALID_APPWIDGET_ID, so this fallback is cleared once a widget is saved.
		if (extras != null) appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		else if (controlPrefs.getInt("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID) != AppWidgetManager.INVALID_APPWIDGET_ID)
			appWidgetId = controlPrefs.getInt("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
		String mDialogMessage = ""; String mDialogTitle = "";
		// Enforces the one-widget rule. For example, a host launch with a fresh id while
		// widget_exist is 2 shows this error.
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && widgetExist != -1) {
			mDialogTitle = "Only One Widget Allowed!";
			mDialogMessage = "Only one widget is allowed at a time. Please remove the current one.";
			errorFound = true;
		}

		// The package scan runs only when the tester preference is exactly "true". It matches two
		// package names exactly and one by substring, and only counts packages whose versionName
		// is not null.
		if (servicesPrefs.getString("tester", "false").contentEquals("true")) {
			List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
			for (int i = 0; i < packages.size(); i++) {
		    	PackageInfo p = packages.get(i);
		        if((p.versionName != null) && (p.packageName.contentEquals("de.resolution.blockit") || p.packageName.contains("org.adaway") ||
		        		p.packageName.contentEquals("org.adblockplus.android"))) {
		        	mDialogTitle = "Ads blocking suspected!";
		        	mDialogMessage = "Please uninstall Ad blocking Apps to continue using this App.";
		        	errorFound = true;
		        }
		    }
		}
		
		// Look for ad hosts redirected to localhost in the hosts file
		try {
		    // Failing to open or read the file is ignored, so errorFound keeps whatever the
		    // earlier checks set.
		    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
		    String s;
		    while ((s = in.readLine()) != null) {
		        Matcher m1 = p1.matcher(s); Matcher m2 = p2.matcher(s);
		        Matcher m3 = p3.matcher(s); Matcher m4 = p4.matcher(s);
		        // The first matching line is enough, so the loop stops there.
		        if (m1.find() || m2.find() || m3.find() || m4.find()) {
	        		mDialogTitle = "Ads blocking suspected!";
	        		mDialogMessage = "Please remove admob, googlead, gstatic and doubleclick from the hosts file to continue using this App.";
	        		errorFound = true;
	        		break;
		        }
		    }
		    in.close();
		} catch (Exception ignored) {}

		// Later checks overwrite the title and message. The hosts result replaces the package
		// result, which replaces the one-widget result, and only the last one is shown.
		if (errorFound) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(mDialogTitle)
				   .setMessage(mDialogMessage)
				   .setCancelable(false)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					   // The dialog cannot be cancelled, so OK is the only way out. finish leads
					   // to onDestroy, which deletes the widget id and sets RESULT_CANCELED
					   // because saved is still false.
					   public void onClick(DialogInterface dialog, int id) {
						   dialog.cancel();
						   finish();
					   }
			       });
			dialog = builder.create();
			dialog.show();
		}
		
		if (!errorFound) {
		// Holds serviceLock while the screen is open. save_done, onBackPressed and onStop release
		// it.
		eControl.putBoolean("serviceLock", true);
		eControl.commit();
		adController.loadAd(adRequest);
		// When a widget already exists, the toast tells the user that monitoring is paused while
		// editing.
		if (widgetExist != -1) {
			toast = Toast.makeText(getApplicationContext(), "fare monitor suspended...", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0); toast.show();
		}
		
		// Must run before the setSelection calls below, which read the map it fills.
		loadAirportIndexes();
		EditText stPriceTarget = (EditText)findViewById(R.id.st_price_target);
		CheckBox stCheckBox = (CheckBox)findViewById(R.id.st_checkbox);
		CheckBox stReturnBox = (CheckBox)findViewById(R.id.st_returnBox);
		CheckBox stCardFareBox = (CheckBox)findViewById(R.id.st_cardFareBox);
		EditText ndPriceTarget = (EditText)findViewById(R.id.nd_price_target);
		CheckBox ndCheckBox = (CheckBox)findViewById(R.id.nd_checkbox);
		CheckBox ndReturnBox = (CheckBox)findViewById(R.id.nd_returnBox);
		CheckBox ndCardFareBox = (CheckBox)findViewById(R.id.nd_cardFareBox);
		EditText rdPriceTarget = (EditText)findViewById(R.id.rd_price_target);
		CheckBox rdCheckBox = (CheckBox)findViewById(R.id.rd_checkbox);
		CheckBox rdReturnBox = (CheckBox)findViewById(R.id.rd_returnBox);
		CheckBox rdCardFareBox = (CheckBox)findViewById(R.id.rd_cardFareBox);
		stFromSpinner = (Spinner) this.findViewById(R.id.st_from);
		stToSpinner = (Spinner) this.findViewById(R.id.st_to);
		stCurrencyView = (TextView) this.findViewById(R.id.st_currency);
		ndFromSpinner = (Spinner) this.findViewById(R.id.nd_from);
		ndToSpinner = (Spinner) this.findViewById(R.id.nd_to);
		ndCurrencyView = (TextView) this.findViewById(R.id.nd_currency);
		rdFromSpinner = (Spinner) this.findViewById(R.id.rd_from);
		rdToSpinner = (Spinner) this.findViewById(R.id.rd_to);
		rdCurrencyView = (TextView) this.findViewById(R.id.rd_currency);
		
		// The index fields are copied as well as the spinners being set. That way the currency
		// lookup below and save_done have values before any selection event arrives.
		stFromIndex = airportIndexes.get("from0"); stFromSpinner.setSelection(airportIndexes.get("from0"));
		stToIndex = airportIndexes.get("to0"); stToSpinner.setSelection(airportIndexes.get("to0"));
		ndFromIndex = airportIndexes.get("from1"); ndFromSpinner.setSelection(airportIndexes.get("from1"));
		ndToIndex = airportIndexes.get("to1"); ndToSpinner.setSelection(airportIndexes.get("to1"));
		rdFromIndex = airportIndexes.get("from2"); rdFromSpinner.setSelection(airportIndexes.get("from2"));
		rdToIndex = airportIndexes.get("to2"); rdToSpinner.setSelection(airportIndexes.get("to2"));

		// Currencies are derived from the origin positions, matching what the origin listeners
		// compute later.
		stCurrency = CurrencyHelper.currencyName(stFromIndex); stCurrencyView.setText(stCurrency);
		ndCurrency = CurrencyHelper.currencyName(ndFromIndex); ndCurrencyView.setText(ndCurrency);
		rdCurrency = CurrencyHelper.currencyName(rdFromIndex); rdCurrencyView.setText(rdCurrency);
		stResultButton = (Button)findViewById(R.id.st_result);
		ndResultButton = (Button)findViewById(R.id.nd_result);
		rdResultButton = (Button)findViewById(R.id.rd_result);

		// When nothing is stored, each route starts disabled, one-way, without card fare and with
		// a target of 0.
		stCheckBox.setChecked(settingsPrefs.getBoolean("Enable_0", false));
		stReturnBox.setChecked(settingsPrefs.getBoolean("Return_0", false));
		stCardFareBox.setChecked(settingsPrefs.getBoolean("CardFare_0", false));
		// The stored float is shown in the form parseFloat reads back. Example: 250.0f gives
		// "250"; 12.5f gives "12.5".
		stPriceTarget.setText(decimalFormat.format(settingsPrefs.getFloat("PriceTr_0", 0)));
		// The fallback look matches what st_showdetail writes, so a never-styled button and a
		// reset button look the same.
		stResultButton.setText(settingsPrefs.getString("ButText0","View Fare Check Details"));
		stResultButton.setTextSize(settingsPrefs.getInt("ButTextSize0", 16));
		stResultButton.setTextColor(settingsPrefs.getInt("ButTextColor0", Color.BLACK));
        stResultButton.setTypeface(Typeface.DEFAULT, settingsPrefs.getInt("ButTextStyle0", Typeface.ITALIC));

		ndCheckBox.setChecked(settingsPrefs.getBoolean("Enable_1", false));
		ndReturnBox.setChecked(settingsPrefs.getBoolean("Return_1", false));
		ndCardFareBox.setChecked(settingsPrefs.getBoolean("CardFare_1", false));
		ndPriceTarget.setText(decimalFormat.format(settingsPrefs.getFloat("PriceTr_1", 0)));
		ndResultButton.setText(settingsPrefs.getString("ButText1","View Fare Check Details"));
		ndResultButton.setTextSize(settingsPrefs.getInt("ButTextSize1", 16));
		ndResultButton.setTextColor(settingsPrefs.getInt("ButTextColor1", Color.BLACK));
        ndResultButton.setTypeface(Typeface.DEFAULT, settingsPrefs.getInt("ButTextStyle1", Typeface.ITALIC));

		rdCheckBox.setChecked(settingsPrefs.getBoolean("Enable_2", false));
		rdReturnBox.setChecked(settingsPrefs.getBoolean("Return_2", false));
		rdCardFareBox.setChecked(settingsPrefs.getBoolean("CardFare_2", false));
		rdPriceTarget.setText(decimalFormat.format(settingsPrefs.getFloat("PriceTr_2", 0)));
		rdResultButton.setText(settingsPrefs.getString("ButText2","View Fare Check Details"));
		rdResultButton.setTextSize(settingsPrefs.getInt("ButTextSize2", 16));
		rdResultButton.setTextColor(settingsPrefs.getInt("ButTextColor2", Color.BLACK));
        rdResultButton.setTypeface(Typeface.DEFAULT, settingsPrefs.getInt("ButTextStyle2", Typeface.ITALIC));

		Calendar cal = Calendar.getInstance();
		// MONTH is 0-based, so +1 keeps the 1-based convention; for example, March gives 3. These
		// values are the default dates for routes without stored ones.
		currentYear = cal.get(Calendar.YEAR); currentMonth = cal.get(Calendar.MONTH)+1; currentDay = cal.get(Calendar.DAY_OF_MONTH);
		stDateButton = (Button)findViewById(R.id.st_date);
		stReturnDateButton = (Button)findViewById(R.id.st_dateRet);
		ndDateButton = (Button)findViewById(R.id.nd_date);
		ndReturnDateButton = (Button)findViewById(R.id.nd_dateRet);
		rdDateButton = (Button)findViewById(R.id.rd_date);
		rdReturnDateButton = (Button)findViewById(R.id.rd_dateRet);
		checkTimeButton = (Button)findViewById(R.id.pr_check_time);
		repeatTimeButton = (Button)findViewById(R.id.repeat_time);
		EditText repeatDayEdit = (EditText)findViewById(R.id.repeat_day);
		// The 24-hour values seed the time picker, while the stored strings are only displayed.
		// The first-run text "12:00 am" differs in case from the "AM" and "PM" the picker writes.
		hourOfDay = settingsPrefs.getInt("hour", 0); minuteOfHour = settingsPrefs.getInt("minute", 0);
		checkHour = settingsPrefs.getString("checkhour_str_ui", "12"); checkMinute = settingsPrefs.getString("checkmin_str_ui", "00");
		checkAmPm = settingsPrefs.getString("checkampm_ui", "am");
		checkTimeButton.setText(new StringBuilder().append(checkHour).append(":").append(checkMinute).append(" ").append(checkAmPm));
		// Defaults to 4 hours 0 minutes, the shortest interval save_done accepts when repeat_day
		// is 0.
		repeatHour = settingsPrefs.getInt("repeat_hour", 4); repeatMinute = settingsPrefs.getInt("repeat_min", 0);
		repeatDayEdit.setText(Integer.toString(settingsPrefs.getInt("repeat_day", 0)));
		repeatTimeButton.setText(new StringBuilder().append(repeatHour).append(" hours ").append(repeatMinute).append(" minutes"));
		// Each missing date part falls back to today's, so an unsaved route shows today's date for
		// both departure and return.
		stDay = settingsPrefs.getInt("day0", currentDay); stMonth = settingsPrefs.getInt("month0", currentMonth);
		stYear = settingsPrefs.getInt("year0", currentYear); stReturnDay = settingsPrefs.getInt("dayRet0", currentDay);
		stReturnMonth = settingsPrefs.getInt("monthRet0", currentMonth);
		stReturnYear = settingsPrefs.getInt("yearRet0", currentYear);
		stDateButton.setText(new StringBuilder().append(stDay).append(" ").append(monthAbbreviation(stMonth)).append(" ").append(stYear));
		stReturnDateButton.setText(new StringBuilder().append(stReturnDay).append(" ").append(monthAbbreviation(stReturnMonth)).append(" ").append(stReturnYear));
		ndDay = settingsPrefs.getInt("day1", currentDay); ndMonth = settingsPrefs.getInt("month1", currentMonth);
		ndYear = settingsPrefs.getInt("year1", currentYear); ndReturnDay = settingsPrefs.getInt("dayRet1", currentDay);
		ndReturnMonth = settingsPrefs.getInt("monthRet1", currentMonth);
		ndReturnYear = settingsPrefs.getInt("yearRet1", currentYear);
		ndDateButton.setText(new StringBuilder().append(ndDay).append(" ").append(monthAbbreviation(ndMonth)).append(" ").append(ndYear));
		ndReturnDateButton.setText(new StringBuilder().append(ndReturnDay).append(" ").append(monthAbbreviation(ndReturnMonth)).append(" ").append(ndReturnYear));
		rdDay = settingsPrefs.getInt("day2", currentDay); rdMonth = settingsPrefs.getInt("month2", currentMonth);
		rdYear = settingsPrefs.getInt("year2", currentYear); rdReturnDay = settingsPrefs.getInt("dayRet2", currentDay);
		rdReturnMonth = settingsPrefs.getInt("monthRet2", currentMonth);
		rdReturnYear = settingsPrefs.getInt("yearRet2", currentYear);
		rdDateButton.setText(new StringBuilder().append(rdDay).append(" ").append(monthAbbreviation(rdMonth)).append(" ").append(rdYear));
		rdReturnDateButton.setText(new StringBuilder().append(rdReturnDay).append(" ").append(monthAbbreviation(rdReturnMonth)).append(" ").append(rdReturnYear));
		// Listeners are attached only after the saved selections are applied.
		initStFromSpinner(); initStToSpinner();
		initNdFromSpinner(); initNdToSpinner();
		initRdFromSpinner(); initRdToSpinner();
		}
	}

	/**
	 * When nothing was saved, this deletes the widget id via an AppWidgetHost with host id 1 and
	 * reports RESULT_CANCELED. That path covers the error dialog, back presses and failed saves.
	 */
	@Override
	protected void onDestroy() {
		if (!saved) {
			AppWidgetHost mAppWidgetHost = new AppWidgetHost(this, 1);
			mAppWidgetHost.deleteAppWidgetId(appWidgetId);
			setResult(RESULT_CANCELED);
		}
		// Cancelling the dialog here avoids leaking its window when the activity goes away.
		if (dialog.isShowing()) dialog.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		// Releases serviceLock unless ResViewActive is true in the control preferences; in that
		// case the lock is left unchanged.
		if (!controlPrefs.getBoolean("ResViewActive", false)) {
			SharedPreferences.Editor editor = controlPrefs.edit();
			editor.putBoolean("serviceLock", false);
			editor.commit(); }
		super.onStop();
	}
	
	/**
	 * Opens a 12-hour picker seeded with the stored 24-hour time. OK converts the result into
	 * display strings. For example, 0:05 becomes "12:05 AM", 12:30 becomes "12:30 PM" and 15:07
	 * becomes "3:07 PM". Cancel leaves every field unchanged.
	 */
	public void pr_check_time_picker(View view) {
		final TimePicker picker = new TimePicker(this);
	    picker.setIs24HourView(false); picker.setCurrentHour(hourOfDay); picker.setCurrentMinute(minuteOfHour);
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Set update time")
	           .setNegativeButton(android.R.string.cancel, null)
	           .setView(picker)
	           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
	                   // The Calendar is used only to read AM_PM for the picked hour; its date
	                   // part plays no role.
	                   Calendar cal = Calendar.getInstance();
	                   cal.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
	                   cal.set(Calendar.MINUTE, picker.getCurrentMinute());
	                   // Compared before the fields are overwritten, so choosing the same time
	                   // leaves timeChanged as it was.
	                   if (hourOfDay != picker.getCurrentHour() || minuteOfHour != picker.getCurrentMinute()) timeChanged = true;
	                   hourOfDay = picker.getCurrentHour(); minuteOfHour = picker.getCurrentMinute();
	                   checkMinute = padTwoDigits(minuteOfHour);
	                   if (cal.get(Calendar.AM_PM) == Calendar.AM) {
	                	   checkAmPm = "AM"; checkHour = (hourOfDay == 0) ? "12" : Integer.toString(hourOfDay);
	                   } else if (cal.get(Calendar.AM_PM) == Calendar.PM) {
	                	   checkAmPm = "PM"; checkHour = (hourOfDay == 12) ? "12" : Integer.toString(hourOfDay - 12);
	                   }
	                   checkTimeButton.setText(new StringBuilder().append(checkHour).append(":").append(checkMinute).append(" ").append(checkAmPm));
	               }
	    });
	    dialog = builder.create();
	    dialog.show();
	 }
	
	/**
	 * Works like nd_showdetail for the rd route, with suffix 2 and route 2.
	 */
	public void rd_showdetail(View view) {
		Intent i = new Intent(this, ResultActivity.class);
		rdResultButton.setText("View Fare Check Details");
		rdResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
		rdResultButton.setTextSize(16);
		rdResultButton.setTextColor(Color.BLACK);
		SharedPreferences.Editor editor = settingsPrefs.edit();
		editor.putString("ButText2", "View Fare Check Details");
		editor.putInt("ButTextSize2", 16);
		editor.putInt("ButTextColor2", Color.BLACK);
		editor.putInt("ButTextStyle2", Typeface.ITALIC);
		editor.commit();
		Bundle bundle = new Bundle();
		bundle.putInt("route", 2);
		i.putExtras(bundle);
		startActivity(i);
	}
	
	/**
	 * The 24-hour view lets the interval hour range from 0 to 23. Nothing is checked here;
	 * save_done enforces the minimum.
	 */
	public void repeat_time_picker(View view) {
		final TimePicker picker = new TimePicker(this);
	    picker.setIs24HourView(true); picker.setCurrentHour(repeatHour);
	    picker.setCurrentMinute(repeatMinute);
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Minimium 4 hours")
	           .setNegativeButton(android.R.string.cancel, null)
	           .setView(picker)
	           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
	                   repeatHour = picker.getCurrentHour(); repeatMinute = picker.getCurrentMinute();
	                   repeatTimeButton.setText(new StringBuilder().append(repeatHour).append(" hours ").append(repeatMinute).append(" minutes"));
	               }
	     });
	    dialog = builder.create();
	    dialog.show();
	 }

	/**
	 * Reads the widgets, then stages every value in one editor and checks the rules in order: at
	 * least one enabled route, distinct airports, return not before departure, and the minimum
	 * interval. The first failing rule shows its dialog and the editor is dropped uncommitted, so
	 * nothing is stored until every rule passes.
	 */
	public void save_done(View view) {
		// An empty or non-numeric repeat-day field counts as 0 days.
		int repeat_day = parseInt(((EditText)findViewById(R.id.repeat_day)).getText().toString());

		EditText stPriceTarget = (EditText)findViewById(R.id.st_price_target);
		CheckBox stCheckBox = (CheckBox)findViewById(R.id.st_checkbox);
		CheckBox stReturnBox = (CheckBox)findViewById(R.id.st_returnBox);
		CheckBox stCardFareBox = (CheckBox)findViewById(R.id.st_cardFareBox);
		Boolean st_enabled = stCheckBox.isChecked(); Boolean st_return = stReturnBox.isChecked();
		Boolean st_cardfare = stCardFareBox.isChecked();

		EditText ndPriceTarget = (EditText)findViewById(R.id.nd_price_target);
		CheckBox ndCheckBox = (CheckBox)findViewById(R.id.nd_checkbox);
		CheckBox ndReturnBox = (CheckBox)findViewById(R.id.nd_returnBox);
		CheckBox ndCardFareBox = (CheckBox)findViewById(R.id.nd_cardFareBox);
		Boolean nd_enabled = ndCheckBox.isChecked(); Boolean nd_return = ndReturnBox.isChecked();
		Boolean nd_cardfare = ndCardFareBox.isChecked();

		EditText rdPriceTarget = (EditText)findViewById(R.id.rd_price_target);
		CheckBox rdCheckBox = (CheckBox)findViewById(R.id.rd_checkbox);
		CheckBox rdReturnBox = (CheckBox)findViewById(R.id.rd_returnBox);
		CheckBox rdCardFareBox = (CheckBox)findViewById(R.id.rd_cardFareBox);
		Boolean rd_enabled = rdCheckBox.isChecked(); Boolean rd_return = rdReturnBox.isChecked();
		Boolean rd_cardfare = rdCardFareBox.isChecked();
		
		SharedPreferences.Editor editor = settingsPrefs.edit();
		// Both position and name are stored. onCreate restores selections by name through
		// loadAirportIndexes, not by the stored position.
		editor.putInt("from0", stFromIndex); editor.putInt("to0", stToIndex); editor.putString("curr0", stCurrency);
		editor.putString("from0_name", stFromName); editor.putString("to0_name", stToName);
		editor.putInt("from1", ndFromIndex); editor.putInt("to1", ndToIndex); editor.putString("curr1", ndCurrency);
		editor.putString("from1_name", ndFromName); editor.putString("to1_name", ndToName);
		editor.putInt("from2", rdFromIndex); editor.putInt("to2", rdToIndex); editor.putString("curr2", rdCurrency);
		editor.putString("from2_name", rdFromName); editor.putString("to2_name", rdToName);
		editor.putString("checkhour_str_ui", checkHour); editor.putString("checkmin_str_ui", checkMinute); editor.putString("checkampm_ui", checkAmPm);
		editor.putInt("hour", hourOfDay); editor.putInt("minute", minuteOfHour);
		editor.putInt("repeat_hour", repeatHour); editor.putInt("repeat_min", repeatMinute);
		editor.putInt("repeat_day", repeat_day);
		editor.putInt("day0", stDay); editor.putInt("month0", stMonth);
		// Derived text forms are stored next to the numbers. For example, day 5 of month 3 gives
		// "05", "03" and "Mar".
		editor.putString("day0_dd", padTwoDigits(stDay)); editor.putString("month0_dd", padTwoDigits(stMonth));
		editor.putString("month0_str", monthAbbreviation(stMonth)); editor.putInt("year0", stYear);
		editor.putInt("dayRet0", stReturnDay); editor.putInt("monthRet0", stReturnMonth);
		editor.putString("dayRet0_dd", padTwoDigits(stReturnDay)); editor.putString("monthRet0_dd", padTwoDigits(stReturnMonth));
		editor.putString("monthRet0_str", monthAbbreviation(stReturnMonth)); editor.putInt("yearRet0", stReturnYear);
		editor.putInt("day1", ndDay); editor.putInt("month1", ndMonth);
		editor.putString("day1_dd", padTwoDigits(ndDay)); editor.putString("month1_dd", padTwoDigits(ndMonth));
		editor.putString("month1_str", monthAbbreviation(ndMonth)); editor.putInt("year1", ndYear);
		editor.putInt("dayRet1", ndReturnDay); editor.putInt("monthRet1", ndReturnMonth);
		editor.putString("dayRet1_dd", padTwoDigits(ndReturnDay)); editor.putString("monthRet1_dd", padTwoDigits(ndReturnMonth));
		editor.putString("monthRet1_str", monthAbbreviation(ndReturnMonth)); editor.putInt("yearRet1", ndReturnYear);
		editor.putInt("day2", rdDay); editor.putInt("month2", rdMonth);
		editor.putString("day2_dd", padTwoDigits(rdDay)); editor.putString("month2_dd", padTwoDigits(rdMonth));
		editor.putString("month2_str", monthAbbreviation(rdMonth)); editor.putInt("year2", rdYear);
		editor.putInt("dayRet2", rdReturnDay); editor.putInt("monthRet2", rdReturnMonth);
		editor.putString("dayRet2_dd", padTwoDigits(rdReturnDay)); editor.putString("monthRet2_dd", padTwoDigits(rdReturnMonth));
		editor.putString("monthRet2_str", monthAbbreviation(rdReturnMonth)); editor.putInt("yearRet2", rdReturnYear);
		
		// getInstance keeps the current time of day. The return calendar is created after the
		// departure one, so a same-day return is never earlier and passes the after() check.
		Calendar c_st_departure = Calendar.getInstance();
        c_st_departure.set(Calendar.YEAR, stYear); c_st_departure.set(Calendar.MONTH, stMonth-1);
        c_st_departure.set(Calendar.DAY_OF_MONTH, stDay);
        Calendar c_st_return = Calendar.getInstance(); c_st_return.set(Calendar.YEAR, stReturnYear);
        c_st_return.set(Calendar.MONTH, stReturnMonth-1); c_st_return.set(Calendar.DAY_OF_MONTH, stReturnDay);

		Calendar c_nd_departure = Calendar.getInstance();
        c_nd_departure.set(Calendar.YEAR, ndYear); c_nd_departure.set(Calendar.MONTH, ndMonth-1);
        c_nd_departure.set(Calendar.DAY_OF_MONTH, ndDay);
        Calendar c_nd_return = Calendar.getInstance(); c_nd_return.set(Calendar.YEAR, ndReturnYear);
        c_nd_return.set(Calendar.MONTH, ndReturnMonth-1); c_nd_return.set(Calendar.DAY_OF_MONTH, ndReturnDay);

		Calendar c_rd_departure = Calendar.getInstance();
        c_rd_departure.set(Calendar.YEAR, rdYear); c_rd_departure.set(Calendar.MONTH, rdMonth-1);
        c_rd_departure.set(Calendar.DAY_OF_MONTH, rdDay);
        Calendar c_rd_return = Calendar.getInstance(); c_rd_return.set(Calendar.YEAR, rdReturnYear);
        c_rd_return.set(Calendar.MONTH, rdReturnMonth-1); c_rd_return.set(Calendar.DAY_OF_MONTH, rdReturnDay);

		editor.putBoolean("Enable_0", st_enabled); editor.putBoolean("Return_0", st_return);
		// An empty or invalid price target is stored as 0.
		editor.putBoolean("CardFare_0", st_cardfare); editor.putFloat("PriceTr_0", parseFloat(stPriceTarget.getText().toString()));
		editor.putBoolean("Enable_1", nd_enabled); editor.putBoolean("Return_1", nd_return);
		editor.putBoolean("CardFare_1", nd_cardfare); editor.putFloat("PriceTr_1", parseFloat(ndPriceTarget.getText().toString()));
		editor.putBoolean("Enable_2", rd_enabled); editor.putBoolean("Return_2", rd_return);
		editor.putBoolean("CardFare_2", rd_cardfare); editor.putFloat("PriceTr_2", parseFloat(rdPriceTarget.getText().toString()));

		// Rule 1: at least one route must be enabled.
		if (!st_enabled && !nd_enabled && !rd_enabled) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error!").setMessage("Please enable at least one route.")
			       .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {dialog.cancel();}
			});
			dialog = builder.create();
			dialog.show();
		} else if (st_enabled && stFromIndex == stToIndex || nd_enabled && ndFromIndex == ndToIndex || rd_enabled && rdFromIndex == rdToIndex) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error!").setMessage("Origin and Destination airport cannot be the same!")
			       .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {dialog.cancel();}
			});
			dialog = builder.create();
			dialog.show();
		} else if (st_enabled && st_return && c_st_departure.after(c_st_return) || nd_enabled && nd_return && c_nd_departure.after(c_nd_return) || rd_enabled && rd_return && c_rd_departure.after(c_rd_return)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error!").setMessage("Return date cannot be earlier than depature date!")
			       .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {dialog.cancel();}
			});
			dialog = builder.create();
			dialog.show();
		} else if (repeat_day == 0 && repeatHour < 4) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error!").setMessage("To avoid overloading network server, maximum update frequency is limited to every 4 hours.")
			       .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {dialog.cancel();}
			});
			dialog = builder.create();
			dialog.show();
		} else {
			// The only commit of the staged settings.
			editor.commit();
			SharedPreferences.Editor eControl = controlPrefs.edit();
			eControl.putBoolean("serviceLock", false);
			eControl.commit();
			toast = Toast.makeText(getApplicationContext(), "fare monitor activated...", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0); toast.show();
			Intent intent = new Intent();
			// Uses the recorded currWidgetID when present, otherwise the id from this launch.
			MyWidgetProvider2.startWidgetUpdate(this.getApplicationContext(), controlPrefs.getInt("currWidgetID", appWidgetId));
			// A valid id means the host is adding a new widget. It becomes currWidgetID,
			// widget_exist becomes 2, and widgetId is reset to 0 so later launches without extras
			// keep the invalid id.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				MyWidgetProvider2.scheduleAlarm(this.getApplicationContext(), appWidgetId, true, timeChanged);
				eControl.putInt("currWidgetID", appWidgetId); eControl.putInt("widget_exist", 2);
				eControl.putInt("widgetId", 0);
				eControl.commit();
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			    // RESULT_OK with the EXTRA_APPWIDGET_ID extra is what lets the host keep the new
			    // widget. saved = true stops onDestroy from deleting this id and overriding the
			    // result with RESULT_CANCELED.
			    setResult(RESULT_OK, intent); saved = true; finish();
			} else {
				// Re-editing an existing widget: the alarm is rescheduled for the recorded widget
				// with false instead of true. Closing the interstitial finishes the screen through
				// onAdClosed, otherwise it finishes at once.
				MyWidgetProvider2.scheduleAlarm(this.getApplicationContext(), controlPrefs.getInt("currWidgetID", 0), false, timeChanged);
				setResult(RESULT_OK, intent);
				saved = true;
				if (adController.isLoaded()) adController.show(); else finish();
			}
		}
	}

	/**
	 * Seeds the picker with the stored nd departure date, converting to its 0-based month. Only OK
	 * writes back, so Cancel keeps the old date.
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
	            	   ndYear = picker.getYear(); ndMonth = picker.getMonth() + 1;
	            	   ndDay = picker.getDayOfMonth();
	            	   ndDateButton.setText(new StringBuilder().append(ndDay).append(" ").append(monthAbbreviation(ndMonth)).append(" ").append(ndYear));
	               }
	    });
	    dialog = builder.create();
	    dialog.show();
	}
	
	/**
	 * Same flow for the rd departure date.
	 */
	public void showDatePickerDialog_rd(View v) {
		final DatePicker picker = new DatePicker(this);
		picker.init(rdYear, rdMonth - 1, rdDay, null);
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Set Departure Date")
	           .setNegativeButton(android.R.string.cancel, null)
	           .setView(picker)
	           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
	            	   rdYear = picker.getYear(); rdMonth = picker.getMonth() + 1;
	            	   rdDay = picker.getDayOfMonth();
	            	   rdDateButton.setText(new StringBuilder().append(rdDay).append(" ").append(monthAbbreviation(rdMonth)).append(" ").append(rdYear));
	               }
	    });
	    dialog = builder.create();
	    dialog.show();
	}
	
	/**
	 * Same flow for the st departure date.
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
	            	   stYear = picker.getYear(); stMonth = picker.getMonth() + 1;
	            	   stDay = picker.getDayOfMonth();
	            	   stDateButton.setText(new StringBuilder().append(stDay).append(" ").append(monthAbbreviation(stMonth)).append(" ").append(stYear));
	               }
	    });
	    dialog = builder.create();
	    dialog.show();
	}

	/**
	 * Sets the nd return date. It is not compared with departure here; save_done does that.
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
	            	   ndReturnYear = picker.getYear(); ndReturnMonth = picker.getMonth() + 1;
	            	   ndReturnDay = picker.getDayOfMonth();
	            	   ndReturnDateButton.setText(new StringBuilder().append(ndReturnDay).append(" ").append(monthAbbreviation(ndReturnMonth)).append(" ").append(ndReturnYear));
	               }
	    });
	    dialog = builder.create();
	    dialog.show();
	}

	/**
	 * Same flow for the rd return date.
	 */
	public void showDatePickerReturn_rd(View v) {
		final DatePicker picker = new DatePicker(this);
		picker.init(rdReturnYear, rdReturnMonth - 1, rdReturnDay, null);
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Set Return Date")
	           .setNegativeButton(android.R.string.cancel, null)
	           .setView(picker)
	           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
	            	   rdReturnYear = picker.getYear(); rdReturnMonth = picker.getMonth() + 1;
	            	   rdReturnDay = picker.getDayOfMonth();
	            	   rdReturnDateButton.setText(new StringBuilder().append(rdReturnDay).append(" ").append(monthAbbreviation(rdReturnMonth)).append(" ").append(rdReturnYear));
	               }
	    });
	    dialog = builder.create();
	    dialog.show();
	}

	/**
	 * Same flow for the st return date.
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
	            	   stReturnYear = picker.getYear(); stReturnMonth = picker.getMonth() + 1;
	            	   stReturnDay = picker.getDayOfMonth();
	            	   stReturnDateButton.setText(new StringBuilder().append(stReturnDay).append(" ").append(monthAbbreviation(stReturnMonth)).append(" ").append(stReturnYear));
	               }
	    });
	    dialog = builder.create();
	    dialog.show();

	}

	/**
	 * Works like nd_showdetail for the st route, with suffix 0 and route 0.
	 */
	public void st_showdetail(View view) {
		Intent i = new Intent(this, ResultActivity.class);
		stResultButton.setText("View Fare Check Details");
		stResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
		stResultButton.setTextSize(16);
		stResultButton.setTextColor(Color.BLACK);
		SharedPreferences.Editor editor = settingsPrefs.edit();
		editor.putString("ButText0", "View Fare Check Details");
		editor.putInt("ButTextSize0", 16);
		editor.putInt("ButTextColor0", Color.BLACK);
		editor.putInt("ButTextStyle0", Typeface.ITALIC);
		editor.commit();
		Bundle bundle = new Bundle();
		bundle.putInt("route", 0);
		i.putExtras(bundle);
		startActivity(i);
	}
	
}
