/*
 * Sets up a single fare-watch widget with four routes, held in fields prefixed st, nd, rd and th
 * and stored under suffixes 0 to 3. onCreate first checks whether a widget is already recorded and
 * looks for ad-blocking apps and hosts-file entries. If either check trips, it shows a dialog that
 * can only close the screen. Otherwise it sets the serviceLock flag, loads an interstitial ad, and
 * fills the spinners, checkboxes, price fields and date and time buttons from the "settings"
 * preferences. Picker dialogs and spinner listeners update the fields. save_done checks them,
 * writes them back, releases the lock and asks MyWidgetProvider3 to refresh and schedule the
 * widget.
 */
package com.welvaza.ryanfarewatchair;

import android.annotation.SuppressLint;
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
import android.widget.AdapterView.OnItemSelectedListener;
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

public class WidgetCfgActivity3 extends Activity 
{
	/**
	 * The check-time button shows a 12-hour "h:mm AM/PM" label and the repeat button shows "N
	 * hours M minutes". The time-picker dialogs rewrite both labels.
	 */
	Button prCheckTimeButton, repeatTimeButton;
	/**
	 * Each route has a departure date button, a return date button and a result button. onCreate
	 * restores the result button's look from the ButText0 to ButText3 keys, and the *_showdetail
	 * handlers reset it.
	 */
	Button stDateButton, stReturnDateButton, stResultButton; 
	Button ndDateButton, ndReturnDateButton, ndResultButton;
	Button rdDateButton, rdReturnDateButton, rdResultButton;
	Button thDateButton, thReturnDateButton, thResultButton;
	/**
	 * onCreate selects each spinner from airportIndexes. The listeners then copy the chosen
	 * position and label into the matching *FromIndex, *ToIndex and *Name fields.
	 */
	Spinner stFromSpinner, stToSpinner, ndFromSpinner, ndToSpinner, rdFromSpinner, rdToSpinner, thFromSpinner, thToSpinner;
	/**
	 * Shows the currency name for the route's origin. It is set in onCreate and again whenever the
	 * origin spinner changes.
	 */
	TextView stCurrencyText, ndCurrencyText, rdCurrencyText, thCurrencyText; 
    /**
     * hour and minute hold the check time in 24-hour form, as the time picker returns it.
     * currentYear, currentMonth and currentDay hold today's date with months counted from 1, and
     * serve as defaults for unset date keys.
     */
    int hour, minute, repeatHour, repeatMinute, currentYear, currentMonth, currentDay;
    /**
     * Months in these fields run from 1 to 12. The DatePicker counts months from 0, so the date
     * dialogs subtract 1 when seeding the picker and add 1 when reading it back.
     */
    int stDay, stMonth, stYear, stReturnDay, stReturnMonth, stReturnYear, stFromIndex, stToIndex;
    int ndDay, ndMonth, ndYear, ndReturnDay, ndReturnMonth, ndReturnYear, ndFromIndex, ndToIndex;
    int rdDay, rdMonth, rdYear, rdReturnDay, rdReturnMonth, rdReturnYear, rdFromIndex, rdToIndex;
    int thDay, thMonth, thYear, thReturnDay, thReturnMonth, thReturnYear, thFromIndex, thToIndex;
    /**
     * These are the 12-hour display strings for the check time, stored as checkhour_str_ui,
     * checkmin_str_ui and checkampm_ui. The *Currency strings are saved as curr0 to curr3.
     */
    String checkHourText, checkMinuteText, checkAmPm, stFromName, stToName, stCurrency, ndFromName, ndToName, ndCurrency;
    String rdFromName, rdToName, rdCurrency, thFromName, thToName, thCurrency;
	/**
	 * widgetId comes from the launching intent, or else from the stored "widgetId" key. A
	 * widgetExist of -1 means no saved widget is recorded in "widget_exist", and a successful
	 * save_done stores 3 there.
	 */
	int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID, widgetExist;
	/**
	 * saved becomes true only when save_done succeeds, and onDestroy deletes the widget id while
	 * it is still false. timeChanged becomes true once the check time is edited to a different
	 * value, and it is passed on to scheduleAlarm.
	 */
	Boolean saved = false, timeChanged = false;
	/**
	 * "control" holds the lock and widget bookkeeping, "settings" holds the route and schedule
	 * values, and "services" holds the location and tester flags.
	 */
	SharedPreferences controlPrefs, settingsPrefs, servicesPrefs;  
	/**
	 * Holds the most recently created dialog so that onDestroy can cancel it if it is still
	 * showing. onCreate assigns it right away, so it is not null when onDestroy checks it.
	 */
	AlertDialog diaBox = null;
	Toast toast; 
	/**
	 * Maps the keys "from0" to "to3" to spinner positions. loadAirportIndexes resolves them from
	 * the stored airport names.
	 */
	HashMap<String, Integer> airportIndexes; 
	/**
	 * A shared default-locale DecimalFormat. It formats stored prices into the price fields and
	 * parses them back in parseFloat, so both directions use the same number format.
	 */
	DecimalFormat decimalFormat = new DecimalFormat();   
	/**
	 * The interstitial that onBackPressed and save_done show instead of finishing when an ad is
	 * loaded. Its listener finishes the activity once the ad is closed.
	 */
	InterstitialAd adController;
	
	/**
	 * Installs the route 0 origin listener. On each selection it records the position and label,
	 * looks up the currency by that position and shows it. stFromName is set only here, so
	 * save_done stores whatever label this listener last saw.
	 */
	void setupStFromSpinner()
	{
		// The origin spinner alone drives the route's currency, because
		// CurrencyHelper.currencyName is called with the origin index and never with the
		// destination index.
		stFromSpinner.setOnItemSelectedListener(new OnItemSelectedListener() 
    	{
    	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
    	    {
    	    	((TextView)parent.getChildAt(0)).setTextSize(16);
    	    	stFromIndex = pos;
    	    	stFromName = stFromSpinner.getSelectedItem().toString(); 
    	    	stCurrency = CurrencyHelper.currencyName(stFromIndex);
    	    	stCurrencyText.setText(stCurrency); 
    	    }
    	    public void onNothingSelected(AdapterView<?> parent) 
    	    {
    	        // Do nothing.
    	    }
    	});
	}

	/**
	 * The route 0 destination listener records only the position and label. A destination change
	 * leaves the currency as it is.
	 */
	void setupStToSpinner()
	{
		stToSpinner.setOnItemSelectedListener(new OnItemSelectedListener() 
    	{
    	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
    	    {
    	    	((TextView)parent.getChildAt(0)).setTextSize(16);
    	    	stToIndex = pos;  
    	    	stToName = stToSpinner.getSelectedItem().toString();
    	    }
    	    public void onNothingSelected(AdapterView<?> parent) 
    	    {
    	        // Do nothing.
    	    }
    	});
	}
	
	/**
	 * Route 1 version of setupStFromSpinner. It keeps ndFromIndex, ndFromName, ndCurrency and the
	 * currency label in step with the origin spinner.
	 */
	void setupNdFromSpinner()
	{
		ndFromSpinner.setOnItemSelectedListener(new OnItemSelectedListener() 
    	{
    	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
    	    {
    	    	((TextView)parent.getChildAt(0)).setTextSize(16);
    	    	ndFromIndex = pos;
    	    	ndFromName = ndFromSpinner.getSelectedItem().toString();
    	    	ndCurrency = CurrencyHelper.currencyName(ndFromIndex);
    	    	ndCurrencyText.setText(ndCurrency); 
    	    }
    	    public void onNothingSelected(AdapterView<?> parent) 
    	    {
    	        // Do nothing.
    	    }
    	});
	}
	
	/**
	 * Route 1 destination listener. It stores the position used by save_done's
	 * origin-equals-destination check and the label saved as to1_name.
	 */
	void setupNdToSpinner()
	{
		ndToSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
    	{
    	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
    	    {
    	    	((TextView)parent.getChildAt(0)).setTextSize(16);
    	    	ndToIndex = pos;
    	    	ndToName = ndToSpinner.getSelectedItem().toString();
    	    }
    	    public void onNothingSelected(AdapterView<?> parent) 
    	    {
    	        // Do nothing.
    	    }
    	});
	}
	
	/**
	 * Route 2 origin listener. It updates rdFromIndex, rdFromName, rdCurrency and the shown
	 * currency together on each selection.
	 */
	void setupRdFromSpinner()
	{
		rdFromSpinner.setOnItemSelectedListener(new OnItemSelectedListener() 
    	{
    	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
    	    {
    	    	((TextView)parent.getChildAt(0)).setTextSize(16);
    	    	rdFromIndex = pos;
    	    	rdFromName = rdFromSpinner.getSelectedItem().toString();
    	    	rdCurrency = CurrencyHelper.currencyName(rdFromIndex);
    	    	rdCurrencyText.setText(rdCurrency); 
    	    }
    	    public void onNothingSelected(AdapterView<?> parent) 
    	    {
    	        // Do nothing.
    	    }
    	});
	}
	
	/**
	 * Route 2 destination listener. It records only rdToIndex and rdToName.
	 */
	void setupRdToSpinner()
	{
		rdToSpinner.setOnItemSelectedListener(new OnItemSelectedListener() 
    	{
    	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
    	    {
    	    	((TextView)parent.getChildAt(0)).setTextSize(16);
    	    	rdToIndex = pos;
    	    	rdToName = rdToSpinner.getSelectedItem().toString();
    	    }
    	    public void onNothingSelected(AdapterView<?> parent) 
    	    {
    	        // Do nothing.
    	    }
    	});
	}
	
	/**
	 * Route 3 origin listener. It follows the same steps as the other origin listeners, with the
	 * currency looked up from the new position.
	 */
	void setupThFromSpinner()
	{
		thFromSpinner.setOnItemSelectedListener(new OnItemSelectedListener() 
    	{
    	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
    	    {
    	    	((TextView)parent.getChildAt(0)).setTextSize(16);
    	    	thFromIndex = pos;
    	    	thFromName = thFromSpinner.getSelectedItem().toString();
    	    	thCurrency = CurrencyHelper.currencyName(thFromIndex);
    	    	thCurrencyText.setText(thCurrency); 
    	    }
    	    public void onNothingSelected(AdapterView<?> parent) 
    	    {
    	        // Do nothing.
    	    }
    	});
	}
	
	/**
	 * Route 3 destination listener. It records only thToIndex and thToName.
	 */
	void setupThToSpinner()
	{
		thToSpinner.setOnItemSelectedListener(new OnItemSelectedListener() 
    	{
    	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
    	    {
    	    	((TextView)parent.getChildAt(0)).setTextSize(16);
    	    	thToIndex = pos;
    	    	thToName = thToSpinner.getSelectedItem().toString();
    	    }
    	    public void onNothingSelected(AdapterView<?> parent) 
    	    {
    	        // Do nothing.
    	    }
    	});
	}
	
	/**
	 * Turns a 1-based month number into a three-letter label, for example 9 into "Sep". Any value
	 * outside 1 to 12 matches no case and keeps the starting "Jan".
	 */
	String monthAbbrev(int month)
	{
		String monthStr = "Jan";
		
		switch(month)
		{
		case 1:  monthStr = "Jan";
		         break;
		case 2:  monthStr = "Feb";
		         break;
		case 3:  monthStr = "Mar";
		         break;
		case 4:  monthStr = "Apr";
		         break;
		case 5:  monthStr = "May";
		         break;
		case 6:  monthStr = "Jun";
		         break;
		case 7:  monthStr = "Jul";
		         break;
		case 8:  monthStr = "Aug";
		         break;
		case 9:  monthStr = "Sep";
		         break;
		case 10:  monthStr = "Oct";
		         break;
		case 11:  monthStr = "Nov";
		         break;
        case 12:  monthStr = "Dec";
		         break;
		}
	    return monthStr;
	}
	
	/**
	 * Adds a leading zero below 10, so 7 gives "07" while 12 stays "12". save_done uses it for the
	 * *_dd day and month strings.
	 */
	String padTwoDigits(int s)
	{
	  return (s<10) ? "0" + Integer.toString(s) : Integer.toString(s);
	}
	
	/**
	 * Returns 0 for an empty string without parsing. Any parse exception is swallowed and also
	 * gives 0. DecimalFormat reads only the leading number, so "3abc" gives 3, and intValue
	 * truncates, so "2.9" gives 2.
	 */
	int parseInt(String s)
	{
      int val = 0;
	      
   	  try {
    	  if (!s.isEmpty()) val = decimalFormat.parse(s).intValue(); 
   	     }
   	  catch (Exception e)
   	     {
	      // do nothing
	     } 
        
      return val;	      
	} 
	
	/**
	 * Works like parseInt but keeps the fraction, so "99.5" gives 99.5 and "abc" or "" gives 0.0.
	 * The result is boxed as a Float for editor.putFloat.
	 */
	Float parseFloat(String s)
	{
      float val = 0.0f;
	      
   	  try {
    	  if (!s.isEmpty()) val = decimalFormat.parse(s).floatValue(); 
   	     }
   	  catch (Exception e)
   	     {
	      // do nothing
	     } 
        
      return val;	      
	} 
	
	/**
	 * Rebuilds all eight spinner positions from the names saved by save_done. Each key is reset to
	 * 0 first, so a name missing from country_arrays selects the first entry. When several entries
	 * match, the last match wins because the loop keeps overwriting.
	 */
	void loadAirportIndexes()
	{
	   // The same resource array is taken to back the spinners, so a position here is the spinner
	   // position.
	   String [] countryArray = getResources().getStringArray(R.array.country_arrays);
	   
	   airportIndexes.put("from0", 0);
	   airportIndexes.put("to0", 0);
	   airportIndexes.put("from1", 0);
	   airportIndexes.put("to1", 0);
	   airportIndexes.put("from2", 0);
	   airportIndexes.put("to2", 0);
	   airportIndexes.put("from3", 0);
	   airportIndexes.put("to3", 0);
	   
	   // The stored names are read again on every iteration. The loop costs eight preference
	   // lookups per array entry, but it needs no extra state.
	   for (int i = 0; i < countryArray.length; i++)
	   {
		   if (countryArray[i].contentEquals(settingsPrefs.getString("from0_name", ""))) airportIndexes.put("from0", i);
		   if (countryArray[i].contentEquals(settingsPrefs.getString("to0_name", ""))) airportIndexes.put("to0", i);
		   if (countryArray[i].contentEquals(settingsPrefs.getString("from1_name", ""))) airportIndexes.put("from1", i);
		   if (countryArray[i].contentEquals(settingsPrefs.getString("to1_name", ""))) airportIndexes.put("to1", i);
		   if (countryArray[i].contentEquals(settingsPrefs.getString("from2_name", ""))) airportIndexes.put("from2", i);
		   if (countryArray[i].contentEquals(settingsPrefs.getString("to2_name", ""))) airportIndexes.put("to2", i);
		   if (countryArray[i].contentEquals(settingsPrefs.getString("from3_name", ""))) airportIndexes.put("from3", i);
		   if (countryArray[i].contentEquals(settingsPrefs.getString("to3_name", ""))) airportIndexes.put("to3", i);
	   }
	}	
	
	/**
	 * Opens the route 1 details. The result button first goes back to its default look, and that
	 * look is saved under the ButText1 keys so onCreate shows the same label later. The "route"
	 * extra of 1 matches that key suffix.
	 */
	public void nd_showdetail(View view)
	{
		Intent intent = new Intent(this, ResultActivity.class);
		
		ndResultButton.setText("View Fare Check Details"); 
		ndResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        ndResultButton.setTextSize(16); 
        ndResultButton.setTextColor(Color.BLACK); 
        
         SharedPreferences.Editor editor = settingsPrefs.edit();
         editor.putString("ButText1", "View Fare Check Details");
	     editor.putInt("ButTextSize1", 16);
	     editor.putInt("ButTextColor1", Color.BLACK); 
         editor.putInt("ButTextStyle1", Typeface.ITALIC);
	     editor.commit(); 
		
        Bundle b = new Bundle();
        b.putInt("route", 1); 
		intent.putExtras(b);		
		startActivity(intent);	
	}
	
	/**
	 * Leaving with Back releases the serviceLock that onCreate took, without saving any edits. The
	 * widget is told it is active again only if one has been recorded before.
	 */
	@Override
	public void onBackPressed()  
	{
	   SharedPreferences.Editor editor = controlPrefs.edit(); 
	   editor.putBoolean("serviceLock", false);
	   editor.commit();
		
	   // A widgetExist of -1 means save_done has never succeeded, so the widget that was just
	   // placed has no settings. Its layout is filled with a warning to remove it instead.
	   if (widgetExist != -1)
       {	   
          toast = Toast.makeText(getApplicationContext(), "fare monitor activated...", Toast.LENGTH_SHORT); 
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
       }
       else
       {      
          RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_layout3);
          
          views.setTextViewText(R.id.dateview, "DISABLED");
          views.setTextViewText(R.id.alertview_0, "Remove this now");
          views.setTextViewText(R.id.priceview_0, "to avoid error!");
          
          // Show the result on the widget. 
          AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
          appWidgetManager.updateAppWidget(widgetId, views);
       }
	   
	   // If an ad is loaded, showing it replaces the normal Back handling, and the ad listener's
	   // onAdClosed finishes the activity. When blocked, no ad was ever requested, so isLoaded is
	   // false and Back works as usual.
	   if (adController.isLoaded()) adController.show(); else super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    // A window feature has to be requested before any content is added, so this comes before
	    // super.onCreate and setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 	
        super.onCreate(savedInstanceState); 
        
        setContentView(R.layout.widgetcfg3); 
        
        // This is a placeholder dialog, so diaBox is never null when onDestroy calls isShowing,
        // even if no real dialog is ever opened.
        diaBox = new AlertDialog.Builder(this).create();
    
        controlPrefs = this.getSharedPreferences("control", Context.MODE_PRIVATE); 
        settingsPrefs = this.getSharedPreferences("settings", Context.MODE_PRIVATE); 
        servicesPrefs = this.getSharedPreferences("services", Context.MODE_PRIVATE);
        airportIndexes = new HashMap<String, Integer>();
        
        Pattern googleadPattern = Pattern.compile("127\\.0\\.0\\.1.+googlead");
	    Pattern gstaticPattern = Pattern.compile("127\\.0\\.0\\.1.+gstatic");
	    Pattern doubleclickPattern = Pattern.compile("127\\.0\\.0\\.1.+doubleclick");
	    Pattern admobPattern = Pattern.compile("127\\.0\\.0\\.1.+admob");
    
	    Matcher googleadMatcher, gstaticMatcher, doubleclickMatcher, admobMatcher;
        String title = "", message = "";
        Boolean blocked = false;  
        
        SharedPreferences.Editor editor = controlPrefs.edit();
        Location location = new Location("flp"); 
    	
        // "400" lies outside any valid latitude or longitude, so it marks a missing stored
        // position. Only the latitude is tested below to choose between a plain request and a
        // request that carries the location.
        double pubLat = CurrencyHelper.parseAmount(servicesPrefs.getString("LAT", "400"));
        double pubLng = CurrencyHelper.parseAmount(servicesPrefs.getString("LNG", "400"));
        location.setLatitude(pubLat);
        location.setLongitude(pubLng);
        
        // Create the InterstitialAd and set the adUnitId.
        adController = new InterstitialAd(this);

        adController.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        
        AdRequest adRequest;
        if (pubLat == 400.0) adRequest = new AdRequest.Builder().build(); else adRequest = new AdRequest.Builder().setLocation(location).build();
        // onBackPressed and save_done show the ad instead of calling finish, so this listener is
        // what closes the screen on those paths.
        adController.setAdListener(new AdListener() {
          @Override
          public void onAdClosed() {
            // Close this screen once the ad is dismissed.
            finish();
          }
        });
        
        // -1 is returned when no widget has been recorded. That value drives the one-widget check,
        // the toasts and the warning layout in onBackPressed.
        widgetExist = controlPrefs.getInt("widget_exist", -1);
                
	    // The launcher's intent supplies the widget id. Without extras, a stored non-zero
	    // "widgetId" is used, and save_done resets that key to 0 after use.
	    Bundle extras = getIntent().getExtras();
	    if(extras != null)
		   widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID); 
	    else if (controlPrefs.getInt("widgetId", 0) != 0) widgetId = controlPrefs.getInt("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID);  
	    
	    // A valid id arriving while another widget is already recorded is refused. The blocked
	    // flag then skips all setup below.
	    if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && widgetExist != -1) 
        { 
          blocked = true; 
		  title = "Only One Widget Allowed!";
		  message = "Only one widget is allowed at a time. Please remove the current one."; 
        }
        
        // The installed-package scan runs only when the "tester" flag in services prefs is the
        // string "true". It looks for three fixed ad-blocking app package names.
        if (servicesPrefs.getString("tester", "false").contentEquals("true"))
	    {
           List<PackageInfo> packages = getPackageManager().getInstalledPackages(0); 
           PackageInfo packageInfo;
        
           for (int i=0; i<packages.size(); i++) 
           {
              packageInfo = packages.get(i); 
              // Packages whose versionName is null are skipped before the name test.
              if (packageInfo.versionName != null) 
           	  if (packageInfo.packageName.contentEquals("de.resolution.blockit") || packageInfo.packageName.contains("org.adaway") || packageInfo.packageName.contentEquals("org.adblockplus.android"))
           	  { blocked = true; title = "Ads blocking suspected!"; message = "Please uninstall Ad blocking Apps to continue using this App.";}
           }
        }
        
	    // Look for ad hosts redirected to localhost in the hosts file.
	    try 
	    {
            // Any failure to open or read the hosts file is swallowed. blocked keeps whatever
            // the earlier checks set.
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
            String line;
            // Every matching line sets the same flag. Because the hosts check runs after the
            // one-widget and package checks, its title and message replace theirs whenever it
            // matches.
            while ((line = in.readLine()) != null)
            { 
               googleadMatcher = googleadPattern.matcher(line);
               gstaticMatcher = gstaticPattern.matcher(line);
               doubleclickMatcher = doubleclickPattern.matcher(line);
               admobMatcher = admobPattern.matcher(line);
    	    	 
    	       if (googleadMatcher.find() || gstaticMatcher.find() || doubleclickMatcher.find() || admobMatcher.find()) 
    	       { blocked = true; title = "Ads blocking suspected!"; message = "Please remove admob, googlead, gstatic and doubleclick from the hosts file to continue using this App."; }
            }
            in.close();
    	 }
         catch (Exception e) { /* do nothing */ }
               
	 
	    // The dialog cannot be dismissed except through OK, which finishes the activity. saved is
	    // still false then, so onDestroy deletes the widget id and reports RESULT_CANCELED.
	    if (blocked) 
        { 		      	 
	       	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   	     builder.setTitle(title)
	   		        .setMessage(message) 
	   		        .setCancelable(false) 
	   		        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	   		    	   public void onClick(DialogInterface dialog, int id) {
	   		 	          dialog.cancel();
		   		    	  finish();
		   		           }});
	   		 
	   		 diaBox = builder.create();
	   		 diaBox.show(); 
        }
        
        if (!blocked)
        {	    
	       // serviceLock is set to true only on this path, and onBackPressed, onStop and a
	       // successful save_done set it back to false.
	       editor.putBoolean("serviceLock", true);
	       editor.commit();	
		     
		   // An ad is requested only for a screen that is not blocked, so a blocked screen never
		   // shows an interstitial.
		   adController.loadAd(adRequest);
		 
		   if (widgetExist != -1)
           {	      
              toast = Toast.makeText(getApplicationContext(), "fare monitor suspended...", Toast.LENGTH_SHORT); 
              toast.setGravity(Gravity.CENTER, 0, 0);
              toast.show();
           } 
	   
	       // This must run before the airportIndexes.get calls below. If the keys were missing,
	       // get would return null and unboxing it into an int would throw NullPointerException.
	       loadAirportIndexes(); 
	  
           EditText stPriceText = (EditText) findViewById(R.id.st_price_target);  
           CheckBox stCheckBox = (CheckBox) findViewById(R.id.st_checkbox); 
           CheckBox stReturnBox = (CheckBox) findViewById(R.id.st_returnBox); 
           CheckBox stCardFareBox = (CheckBox) findViewById(R.id.st_cardFareBox);
	  
           EditText ndPriceText = (EditText) findViewById(R.id.nd_price_target);  
           CheckBox ndCheckBox = (CheckBox) findViewById(R.id.nd_checkbox); 
           CheckBox ndReturnBox = (CheckBox) findViewById(R.id.nd_returnBox); 
           CheckBox ndCardFareBox = (CheckBox) findViewById(R.id.nd_cardFareBox); 
           
           EditText rdPriceText = (EditText) findViewById(R.id.rd_price_target);  
           CheckBox rdCheckBox = (CheckBox) findViewById(R.id.rd_checkbox); 
           CheckBox rdReturnBox = (CheckBox) findViewById(R.id.rd_returnBox);
           CheckBox rdCardFareBox = (CheckBox) findViewById(R.id.rd_cardFareBox); 
           
           EditText thPriceText = (EditText) findViewById(R.id.th_price_target);  
           CheckBox thReturnBox = (CheckBox) findViewById(R.id.th_returnBox);
           CheckBox thCheckBox = (CheckBox) findViewById(R.id.th_checkbox);   
           CheckBox thCardFareBox = (CheckBox) findViewById(R.id.th_cardFareBox); 
	  
           stFromSpinner = (Spinner) findViewById(R.id.st_from); 
           stToSpinner = (Spinner) findViewById(R.id.st_to); 
           stCurrencyText = (TextView) findViewById(R.id.st_currency);
           ndFromSpinner = (Spinner) findViewById(R.id.nd_from); 
           ndToSpinner = (Spinner) findViewById(R.id.nd_to); 
           ndCurrencyText = (TextView) findViewById(R.id.nd_currency);
           rdFromSpinner = (Spinner) findViewById(R.id.rd_from); 
           rdToSpinner = (Spinner) findViewById(R.id.rd_to); 
           rdCurrencyText = (TextView) findViewById(R.id.rd_currency);
           thFromSpinner = (Spinner) findViewById(R.id.th_from); 
           thToSpinner = (Spinner) findViewById(R.id.th_to); 
           thCurrencyText = (TextView) findViewById(R.id.th_currency);
        
           // The index fields and currencies are set directly because the spinner listeners are
           // attached only at the end of onCreate. This gives save_done usable indexes even if no
           // selection event arrives.
           stFromIndex = airportIndexes.get("from0");
           stFromSpinner.setSelection(airportIndexes.get("from0"));
           stToIndex = airportIndexes.get("to0");
           stToSpinner.setSelection(airportIndexes.get("to0"));
           
           ndFromIndex = airportIndexes.get("from1");
           ndFromSpinner.setSelection(airportIndexes.get("from1"));
           ndToIndex = airportIndexes.get("to1");
           ndToSpinner.setSelection(airportIndexes.get("to1"));
           
           rdFromIndex = airportIndexes.get("from2");
           rdFromSpinner.setSelection(airportIndexes.get("from2"));
           rdToIndex = airportIndexes.get("to2");
           rdToSpinner.setSelection(airportIndexes.get("to2"));
           
           thFromIndex = airportIndexes.get("from3");
           thFromSpinner.setSelection(airportIndexes.get("from3"));
           thToIndex = airportIndexes.get("to3");
           thToSpinner.setSelection(airportIndexes.get("to3"));
           
           stCurrency = CurrencyHelper.currencyName(stFromIndex);
    	   stCurrencyText.setText(stCurrency); 
    	   ndCurrency = CurrencyHelper.currencyName(ndFromIndex);
    	   ndCurrencyText.setText(ndCurrency);
    	   rdCurrency = CurrencyHelper.currencyName(rdFromIndex);
    	   rdCurrencyText.setText(rdCurrency);
    	   thCurrency = CurrencyHelper.currencyName(thFromIndex);
    	   thCurrencyText.setText(thCurrency); 
	    
           stResultButton = (Button) findViewById(R.id.st_result);    
           ndResultButton = (Button) findViewById(R.id.nd_result);
           rdResultButton = (Button) findViewById(R.id.rd_result);
           thResultButton = (Button) findViewById(R.id.th_result);  
	 
           // Each route's enable, return and card-fare boxes default to unchecked when nothing has
           // been saved yet.
           stCheckBox.setChecked(settingsPrefs.getBoolean("Enable_0", false));
           stReturnBox.setChecked(settingsPrefs.getBoolean("Return_0", false));
           stCardFareBox.setChecked(settingsPrefs.getBoolean("CardFare_0", false));
           // Shows the stored target in the form parseFloat reads back.
           // For example, 150.0f becomes "150" and 99.5f stays "99.5".
           stPriceText.setText(decimalFormat.format(settingsPrefs.getFloat("PriceTr_0", 0.0f)));
	 
           // The result button's text, size, colour and style come from the ButText0 keys. The
           // defaults match the look that st_showdetail writes back.
           stResultButton.setText(settingsPrefs.getString("ButText0", "View Fare Check Details")); 
	       stResultButton.setTextSize(settingsPrefs.getInt("ButTextSize0", 16)); 
	       stResultButton.setTextColor(settingsPrefs.getInt("ButTextColor0", Color.BLACK)); 
	       stResultButton.setTypeface(Typeface.DEFAULT, settingsPrefs.getInt("ButTextStyle0", Typeface.ITALIC));
         
           ndCheckBox.setChecked(settingsPrefs.getBoolean("Enable_1", false));
           ndReturnBox.setChecked(settingsPrefs.getBoolean("Return_1", false));
           ndCardFareBox.setChecked(settingsPrefs.getBoolean("CardFare_1", false));
           ndPriceText.setText(decimalFormat.format(settingsPrefs.getFloat("PriceTr_1", 0.0f))); 
         
           ndResultButton.setText(settingsPrefs.getString("ButText1", "View Fare Check Details"));
	       ndResultButton.setTextSize(settingsPrefs.getInt("ButTextSize1", 16)); 
	       ndResultButton.setTextColor(settingsPrefs.getInt("ButTextColor1", Color.BLACK)); 
	       ndResultButton.setTypeface(Typeface.DEFAULT, settingsPrefs.getInt("ButTextStyle1", Typeface.ITALIC));
	       
	       rdCheckBox.setChecked(settingsPrefs.getBoolean("Enable_2", false));
           rdReturnBox.setChecked(settingsPrefs.getBoolean("Return_2", false));
           rdCardFareBox.setChecked(settingsPrefs.getBoolean("CardFare_2", false));
           rdPriceText.setText(decimalFormat.format(settingsPrefs.getFloat("PriceTr_2", 0.0f))); 
         
           rdResultButton.setText(settingsPrefs.getString("ButText2", "View Fare Check Details"));
	       rdResultButton.setTextSize(settingsPrefs.getInt("ButTextSize2", 16)); 
	       rdResultButton.setTextColor(settingsPrefs.getInt("ButTextColor2", Color.BLACK)); 
	       rdResultButton.setTypeface(Typeface.DEFAULT, settingsPrefs.getInt("ButTextStyle2", Typeface.ITALIC));
	       
	       thCheckBox.setChecked(settingsPrefs.getBoolean("Enable_3", false));
           thReturnBox.setChecked(settingsPrefs.getBoolean("Return_3", false));
           thCardFareBox.setChecked(settingsPrefs.getBoolean("CardFare_3", false));
           thPriceText.setText(decimalFormat.format(settingsPrefs.getFloat("PriceTr_3", 0.0f))); 
         
           thResultButton.setText(settingsPrefs.getString("ButText3", "View Fare Check Details"));
	       thResultButton.setTextSize(settingsPrefs.getInt("ButTextSize3", 16)); 
	       thResultButton.setTextColor(settingsPrefs.getInt("ButTextColor3", Color.BLACK)); 
	       thResultButton.setTypeface(Typeface.DEFAULT, settingsPrefs.getInt("ButTextStyle3", Typeface.ITALIC));
         
           // Calendar.MONTH counts from 0, so 1 is added to match the 1-based month fields.
           final Calendar c = Calendar.getInstance();
           currentYear = c.get(Calendar.YEAR);  
           currentMonth = c.get(Calendar.MONTH) + 1;
           currentDay = c.get(Calendar.DAY_OF_MONTH);
	      
           stDateButton = (Button) findViewById(R.id.st_date);
           stReturnDateButton = (Button) findViewById(R.id.st_dateRet);
	       ndDateButton = (Button) findViewById(R.id.nd_date);
	       ndReturnDateButton = (Button) findViewById(R.id.nd_dateRet);
	       rdDateButton = (Button) findViewById(R.id.rd_date);
	       rdReturnDateButton = (Button) findViewById(R.id.rd_dateRet);
	       thDateButton = (Button) findViewById(R.id.th_date);
	       thReturnDateButton = (Button) findViewById(R.id.th_dateRet);
	      
           prCheckTimeButton = (Button) findViewById(R.id.pr_check_time);
           repeatTimeButton = (Button) findViewById(R.id.repeat_time);
	  
           EditText repeatDayText =  (EditText) findViewById(R.id.repeat_day);
    
           // hour and minute default to midnight in 24-hour form, while the display strings
           // default to "12", "00" and a lowercase "am". The picker writes an uppercase "AM" or
           // "PM" once it is used.
           hour = settingsPrefs.getInt("hour", 0);
           minute = settingsPrefs.getInt("minute", 0); 
           checkHourText = settingsPrefs.getString("checkhour_str_ui", "12");
           checkMinuteText = settingsPrefs.getString("checkmin_str_ui", "00");
           checkAmPm = settingsPrefs.getString("checkampm_ui", "am"); 
       
           prCheckTimeButton.setText(checkHourText + ":" + checkMinuteText + " " + checkAmPm);
         
           // The repeat interval defaults to 4 hours and 0 minutes, which is exactly the smallest
           // interval save_done accepts when repeat_day is 0.
           repeatHour =  settingsPrefs.getInt("repeat_hour", 4);
           repeatMinute =  settingsPrefs.getInt("repeat_min", 0); 
           repeatDayText.setText(Integer.toString(settingsPrefs.getInt("repeat_day", 0)));
    
           repeatTimeButton.setText(repeatHour + " hours " + repeatMinute + " minutes");
         
           // Missing departure and return keys fall back to today, so a new route starts with the
           // same day for both dates and passes the return-date check.
           stDay = settingsPrefs.getInt("day0", currentDay);
           stMonth = settingsPrefs.getInt("month0", currentMonth);
           stYear = settingsPrefs.getInt("year0", currentYear);
           stReturnDay = settingsPrefs.getInt("dayRet0", currentDay);
           stReturnMonth = settingsPrefs.getInt("monthRet0", currentMonth);
           stReturnYear = settingsPrefs.getInt("yearRet0", currentYear);
           
           stDateButton.setText(stDay + " " + monthAbbrev(stMonth) + " " + stYear);
           stReturnDateButton.setText(stReturnDay + " " + monthAbbrev(stReturnMonth) + " " + stReturnYear);
         
           ndDay = settingsPrefs.getInt("day1", currentDay);
           ndMonth = settingsPrefs.getInt("month1", currentMonth);
           ndYear = settingsPrefs.getInt("year1", currentYear);
           ndReturnDay = settingsPrefs.getInt("dayRet1", currentDay);
           ndReturnMonth = settingsPrefs.getInt("monthRet1", currentMonth);
           ndReturnYear = settingsPrefs.getInt("yearRet1", currentYear);
           
           ndDateButton.setText(ndDay + " " + monthAbbrev(ndMonth) + " " + ndYear);
           ndReturnDateButton.setText(ndReturnDay + " " + monthAbbrev(ndReturnMonth) + " " + ndReturnYear);
           
           rdDay = settingsPrefs.getInt("day2", currentDay);
           rdMonth = settingsPrefs.getInt("month2", currentMonth);
           rdYear = settingsPrefs.getInt("year2", currentYear);
           rdReturnDay = settingsPrefs.getInt("dayRet2", currentDay);
           rdReturnMonth = settingsPrefs.getInt("monthRet2", currentMonth);
           rdReturnYear = settingsPrefs.getInt("yearRet2", currentYear);
           
           rdDateButton.setText(rdDay + " " + monthAbbrev(rdMonth) + " " + rdYear);
           rdReturnDateButton.setText(rdReturnDay + " " + monthAbbrev(rdReturnMonth) + " " + rdReturnYear);
           
           thDay = settingsPrefs.getInt("day3", currentDay);
           thMonth = settingsPrefs.getInt("month3", currentMonth);
           thYear = settingsPrefs.getInt("year3", currentYear);
           thReturnDay = settingsPrefs.getInt("dayRet3", currentDay);
           thReturnMonth = settingsPrefs.getInt("monthRet3", currentMonth);
           thReturnYear = settingsPrefs.getInt("yearRet3", currentYear);
           
           thDateButton.setText(thDay + " " + monthAbbrev(thMonth) + " " + thYear);
           thReturnDateButton.setText(thReturnDay + " " + monthAbbrev(thReturnMonth) + " " + thReturnYear);
	    
	       // The listeners are attached last, after the initial selections and the currency labels
	       // have been set from stored values.
	       setupStFromSpinner();
           setupStToSpinner();
           setupNdFromSpinner();
           setupNdToSpinner();
           setupRdFromSpinner();
           setupRdToSpinner();
           setupThFromSpinner();
           setupThToSpinner();
        }
	}
	
	/**
	 * A screen closed without a successful save gives up its widget id, so the launcher does not
	 * keep an unconfigured widget. The host id 1 used here must match the host the id belongs to.
	 */
	@Override
	protected void onDestroy() 
	{
	   if (!saved) {
           AppWidgetHost appWidgetHost = new AppWidgetHost(this, 1);
           appWidgetHost.deleteAppWidgetId(widgetId); 
           setResult(RESULT_CANCELED);
	   }
	   // An open dialog is cancelled so that it is not left attached to a destroyed window.
	   if (diaBox.isShowing()) diaBox.cancel();
       super.onDestroy();
	}
	

	@Override
	protected void onStop() 
	{
	   // serviceLock is released when the screen stops, unless "ResViewActive" is true in control
	   // prefs, in which case the lock is kept.
	   if (!controlPrefs.getBoolean("ResViewActive", false))
	   {
	      SharedPreferences.Editor editor = controlPrefs.edit(); 
	      editor.putBoolean("serviceLock", false);
	      editor.commit();
	   }
	   super.onStop();
	}
	
	/**
	 * Shows a 12-hour picker seeded with the stored 24-hour time. On OK it rebuilds the label:
	 * 15:05 becomes "3:05 PM", 0:30 becomes "12:30 AM" and 12:10 becomes "12:10 PM". Cancel leaves
	 * every field unchanged.
	 */
	public void pr_check_time_picker(View view)
	{
       final TimePicker picker = new TimePicker(this);
      
       picker.setIs24HourView(false);    
       picker.setCurrentHour(hour);
       picker.setCurrentMinute(minute);
       
       AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setTitle("Set update time")
	   .setNegativeButton(android.R.string.cancel, null)   
	   .setView(picker)
	   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
	   { 
              public void onClick(DialogInterface dialog, int which) { 
                  // The calendar is used only to get AM_PM from the chosen hour of the day. Its
                  // date plays no part.
                  Calendar calendar = Calendar.getInstance();
                  calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
                  calendar.set(Calendar.MINUTE, picker.getCurrentMinute());
                  
                  // Once set, timeChanged stays true even if the user picks the original time
                  // again later.
                  if (hour != picker.getCurrentHour() || minute != picker.getCurrentMinute()) timeChanged = true; 
                  
			      hour = picker.getCurrentHour(); 
			      minute = picker.getCurrentMinute();
			      checkMinuteText = padTwoDigits(minute);
			      
			      if(calendar.get(Calendar.AM_PM) == Calendar.AM)        
                  {
	            	 checkAmPm = "AM";
	            	 checkHourText = hour==0 ? "12" : Integer.toString(hour);
                  }
                  else if(calendar.get(Calendar.AM_PM) == Calendar.PM)
                  {
	            	 checkAmPm = "PM";
	            	 // For PM, hour 12 stays "12" and hours 13 to 23 lose 12, so 23 becomes "11".
	            	 checkHourText = hour==12 ? "12" : Integer.toString(hour-12);
                  } 
      
                  prCheckTimeButton.setText(checkHourText + ":" + checkMinuteText + " " + checkAmPm);
              } 
       }); 
	   
	   diaBox = builder.create(); 
	   diaBox.show(); 
	}
	
	/**
	 * Opens the route 2 details after the route 2 result button and its ButText2 keys are reset to
	 * the default look. It passes a "route" extra of 2.
	 */
	public void rd_showdetail(View view)
	{
		Intent intent = new Intent(this, ResultActivity.class);
		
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
		
        Bundle b = new Bundle();
        b.putInt("route", 2); 
		intent.putExtras(b);		
		startActivity(intent);	
	}
	
	/**
	 * The repeat interval is a length of time rather than a clock time, so the picker runs in
	 * 24-hour mode. This dialog does no checking: save_done rejects an interval under 4 hours when
	 * repeat_day is 0.
	 */
	public void repeat_time_picker(View view)
	{
       final TimePicker picker = new TimePicker(this);
      
       picker.setIs24HourView(true);    
       picker.setCurrentHour(repeatHour);
       picker.setCurrentMinute(repeatMinute);
       
       AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setTitle("Minimium 4 hours")
	   .setNegativeButton(android.R.string.cancel, null)   
	   .setView(picker)
	   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
	   { 
              // Only the fields and the button label change here. Nothing is stored until
              // save_done commits.
              public void onClick(DialogInterface dialog, int which) {
			      repeatHour = picker.getCurrentHour();
			      repeatMinute = picker.getCurrentMinute(); 
			      repeatTimeButton.setText(repeatHour + " hours " + repeatMinute + " minutes");
              } 
       }); 
	   
	   diaBox = builder.create(); 
	   diaBox.show(); 
	}
	
	/**
	 * Reads every control, queues all values on one editor and then runs the checks in order. It
	 * tests for no enabled route, then an enabled route with the same origin and destination, then
	 * a return date before departure, then an interval that is too short. Only when all pass is
	 * the editor committed, the lock released and the widget scheduled. An error dialog leaves the
	 * queued values uncommitted.
	 */
	public void save_done(View view)
	{
       // An empty or non-numeric repeat-day field counts as 0 days, and that makes the 4-hour
       // minimum apply.
       int repeatDay = parseInt(((EditText) findViewById(R.id.repeat_day)).getText().toString());
	   
       EditText stPriceText = (EditText) findViewById(R.id.st_price_target); 
       CheckBox stCheckBox = (CheckBox) findViewById(R.id.st_checkbox);
       CheckBox stReturnBox = (CheckBox) findViewById(R.id.st_returnBox);  
       CheckBox stCardFareBox = (CheckBox) findViewById(R.id.st_cardFareBox);
       Boolean stEnabled = stCheckBox.isChecked();
       Boolean stReturn = stReturnBox.isChecked();
       Boolean stCardFare = stCardFareBox.isChecked();

       EditText ndPriceText = (EditText) findViewById(R.id.nd_price_target); 
       CheckBox ndCheckBox = (CheckBox) findViewById(R.id.nd_checkbox);
       CheckBox ndReturnBox = (CheckBox) findViewById(R.id.nd_returnBox);   
       CheckBox ndCardFareBox = (CheckBox) findViewById(R.id.nd_cardFareBox);
       Boolean ndEnabled = ndCheckBox.isChecked(); 
       Boolean ndReturn = ndReturnBox.isChecked();
       Boolean ndCardFare = ndCardFareBox.isChecked();

       EditText rdPriceText = (EditText) findViewById(R.id.rd_price_target); 
       CheckBox rdCheckBox = (CheckBox) findViewById(R.id.rd_checkbox);
       CheckBox rdReturnBox = (CheckBox) findViewById(R.id.rd_returnBox);   
       CheckBox rdCardFareBox = (CheckBox) findViewById(R.id.rd_cardFareBox);
       Boolean rdEnabled = rdCheckBox.isChecked(); 
       Boolean rdReturn = rdReturnBox.isChecked();
       Boolean rdCardFare = rdCardFareBox.isChecked();

       EditText thPriceText = (EditText) findViewById(R.id.th_price_target); 
       CheckBox thCheckBox = (CheckBox) findViewById(R.id.th_checkbox);
       CheckBox thReturnBox = (CheckBox) findViewById(R.id.th_returnBox);   
       CheckBox thCardFareBox = (CheckBox) findViewById(R.id.th_cardFareBox);
       Boolean thEnabled = thCheckBox.isChecked(); 
       Boolean thReturn = thReturnBox.isChecked();
       Boolean thCardFare = thCardFareBox.isChecked();
        
       // Every put from here on is only queued. The preferences stay unchanged until editor.commit
       // in the final branch.
       SharedPreferences.Editor editor = settingsPrefs.edit();
       editor.putInt("from0", stFromIndex); 
       editor.putInt("to0", stToIndex);
       editor.putString("curr0", stCurrency);
       editor.putString("from0_name", stFromName); 
       editor.putString("to0_name", stToName);
       editor.putInt("from1", ndFromIndex); 
       editor.putInt("to1", ndToIndex);
       editor.putString("curr1", ndCurrency);
       editor.putString("from1_name", ndFromName); 
       editor.putString("to1_name", ndToName);
       editor.putInt("from2", rdFromIndex); 
       editor.putInt("to2", rdToIndex);
       editor.putString("curr2", rdCurrency);
       editor.putString("from2_name", rdFromName); 
       editor.putString("to2_name", rdToName);
       editor.putInt("from3", thFromIndex); 
       editor.putInt("to3", thToIndex);
       editor.putString("curr3", thCurrency);
       editor.putString("from3_name", thFromName); 
       editor.putString("to3_name", thToName);
      
       editor.putString("checkhour_str_ui", checkHourText);
       editor.putString("checkmin_str_ui", checkMinuteText);
       editor.putString("checkampm_ui", checkAmPm);
       editor.putInt("hour", hour);
       editor.putInt("minute", minute);
       editor.putInt("repeat_hour", repeatHour); 
       editor.putInt("repeat_min", repeatMinute);
       editor.putInt("repeat_day", repeatDay); 
    
       // Each date is saved both as numbers and as ready-made strings. For example, day 5 of month
       // 3 gives day0_dd "05", month0_dd "03" and month0_str "Mar".
       editor.putInt("day0", stDay); 
       editor.putInt("month0", stMonth); 
       editor.putString("day0_dd", padTwoDigits(stDay));
       editor.putString("month0_dd", padTwoDigits(stMonth));
       editor.putString("month0_str", monthAbbrev(stMonth));
       editor.putInt("year0", stYear); 
       editor.putInt("dayRet0", stReturnDay); 
       editor.putInt("monthRet0", stReturnMonth);
       editor.putString("dayRet0_dd", padTwoDigits(stReturnDay));
       editor.putString("monthRet0_dd", padTwoDigits(stReturnMonth));
       editor.putString("monthRet0_str", monthAbbrev(stReturnMonth));
       editor.putInt("yearRet0", stReturnYear);
       
       editor.putInt("day1", ndDay); 
       editor.putInt("month1", ndMonth); 
       editor.putString("day1_dd", padTwoDigits(ndDay));
       editor.putString("month1_dd", padTwoDigits(ndMonth));
       editor.putString("month1_str", monthAbbrev(ndMonth));
       editor.putInt("year1", ndYear); 
       editor.putInt("dayRet1", ndReturnDay); 
       editor.putInt("monthRet1", ndReturnMonth);
       editor.putString("dayRet1_dd", padTwoDigits(ndReturnDay));
       editor.putString("monthRet1_dd", padTwoDigits(ndReturnMonth)); 
       editor.putString("monthRet1_str", monthAbbrev(ndReturnMonth));
       editor.putInt("yearRet1", ndReturnYear); 
    
       editor.putInt("day2", rdDay); 
       editor.putInt("month2", rdMonth); 
       editor.putString("day2_dd", padTwoDigits(rdDay));
       editor.putString("month2_dd", padTwoDigits(rdMonth));
       editor.putString("month2_str", monthAbbrev(rdMonth));
       editor.putInt("year2", rdYear); 
       editor.putInt("dayRet2", rdReturnDay); 
       editor.putInt("monthRet2", rdReturnMonth);
       editor.putString("dayRet2_dd", padTwoDigits(rdReturnDay));
       editor.putString("monthRet2_dd", padTwoDigits(rdReturnMonth));
       editor.putString("monthRet2_str", monthAbbrev(rdReturnMonth));
       editor.putInt("yearRet2", rdReturnYear); 
    
       editor.putInt("day3", thDay); 
       editor.putInt("month3", thMonth); 
       editor.putString("day3_dd", padTwoDigits(thDay));
       editor.putString("month3_dd", padTwoDigits(thMonth));
       editor.putString("month3_str", monthAbbrev(thMonth));
       editor.putInt("year3", thYear); 
       editor.putInt("dayRet3", thReturnDay); 
       editor.putInt("monthRet3", thReturnMonth);
       editor.putString("dayRet3_dd", padTwoDigits(thReturnDay));
       editor.putString("monthRet3_dd", padTwoDigits(thReturnMonth)); 
       editor.putString("monthRet3_str", monthAbbrev(thReturnMonth));
       editor.putInt("yearRet3", thReturnYear);
       
       // Each calendar keeps the current time of day and gets only its date replaced. Because cEnd
       // is built just after cStart, a same-day return compares equal or later and is accepted.
       Calendar cStart = Calendar.getInstance();
       cStart.set(Calendar.YEAR, stYear);
       // The stored months are 1-based and Calendar.MONTH is 0-based, so every month is reduced by
       // 1.
       cStart.set(Calendar.MONTH, stMonth-1);
       cStart.set(Calendar.DAY_OF_MONTH, stDay);
    
       Calendar cEnd = Calendar.getInstance();
       cEnd.set(Calendar.YEAR, stReturnYear);
       cEnd.set(Calendar.MONTH, stReturnMonth-1);
       cEnd.set(Calendar.DAY_OF_MONTH, stReturnDay);
    
       Calendar cStartNd = Calendar.getInstance();
       cStartNd.set(Calendar.YEAR, ndYear);
       cStartNd.set(Calendar.MONTH, ndMonth-1);
       cStartNd.set(Calendar.DAY_OF_MONTH, ndDay);
    
       Calendar cEndNd = Calendar.getInstance();
       cEndNd.set(Calendar.YEAR, ndReturnYear);
       cEndNd.set(Calendar.MONTH, ndReturnMonth-1);
       cEndNd.set(Calendar.DAY_OF_MONTH, ndReturnDay);
    
       Calendar cStartRd = Calendar.getInstance();
       cStartRd.set(Calendar.YEAR, rdYear);
       cStartRd.set(Calendar.MONTH, rdMonth-1);
       cStartRd.set(Calendar.DAY_OF_MONTH, rdDay);
    
       Calendar cEndRd = Calendar.getInstance();
       cEndRd.set(Calendar.YEAR, rdReturnYear);
       cEndRd.set(Calendar.MONTH, rdReturnMonth-1);
       cEndRd.set(Calendar.DAY_OF_MONTH, rdReturnDay);
 
       Calendar cStartTh = Calendar.getInstance();
       cStartTh.set(Calendar.YEAR, thYear);
       cStartTh.set(Calendar.MONTH, thMonth-1);
       cStartTh.set(Calendar.DAY_OF_MONTH, thDay);
    
       Calendar cEndTh = Calendar.getInstance();
       cEndTh.set(Calendar.YEAR, thReturnYear);
       cEndTh.set(Calendar.MONTH, thReturnMonth-1);
       cEndTh.set(Calendar.DAY_OF_MONTH, thReturnDay); 
        
       // Prices are parsed with the same DecimalFormat that displayed them. An empty field is
       // saved as 0.0.
       editor.putBoolean("Enable_0", stEnabled); 
       editor.putBoolean("Return_0", stReturn); 
       editor.putBoolean("CardFare_0", stCardFare);
       editor.putFloat("PriceTr_0", parseFloat(stPriceText.getText().toString()));
    
       editor.putBoolean("Enable_1", ndEnabled); 
       editor.putBoolean("Return_1", ndReturn); 
       editor.putBoolean("CardFare_1", ndCardFare);
       editor.putFloat("PriceTr_1", parseFloat(ndPriceText.getText().toString()));
       
       editor.putBoolean("Enable_2", rdEnabled); 
       editor.putBoolean("Return_2", rdReturn); 
       editor.putBoolean("CardFare_2", rdCardFare);
       editor.putFloat("PriceTr_2", parseFloat(rdPriceText.getText().toString()));
    
       editor.putBoolean("Enable_3", thEnabled); 
       editor.putBoolean("Return_3", thReturn); 
       editor.putBoolean("CardFare_3", thCardFare);
       editor.putFloat("PriceTr_3", parseFloat(thPriceText.getText().toString()));
       
       // At least one route must be enabled. This check runs first, so with every box unchecked no
       // other error is reported.
       if (!(stEnabled || ndEnabled || rdEnabled || thEnabled))
       {
     	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
  	     builder.setTitle("Error!")
  		        .setMessage("Please enable at least one route.") 
  		        .setCancelable(false) 
  		        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
  		        	public void onClick(DialogInterface dialog, int id){
  	    		    	dialog.cancel();
  	    		}});
		 
  		 diaBox = builder.create();
  		 diaBox.show();  
       }
       else if ((stEnabled && stFromIndex == stToIndex)||(ndEnabled && ndFromIndex == ndToIndex)||(rdEnabled && rdFromIndex == rdToIndex)||(thEnabled && thFromIndex == thToIndex))
       {
    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	 builder.setTitle("Error!")
    		    .setMessage("Origin and Destination airport cannot be the same!")
    		    .setCancelable(false)
    		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		        public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	             }   	
      }); 
          
    	 diaBox = builder.create(); 
    	 diaBox.show(); 
       }
       else if ((stEnabled && stReturn && cStart.after(cEnd)) || (ndEnabled && ndReturn && cStartNd.after(cEndNd)) || (rdEnabled && rdReturn && cStartRd.after(cEndRd)) || (thEnabled && thReturn && cStartTh.after(cEndTh)))
       {
    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	 builder.setTitle("Error!")
    		    .setMessage("Return date cannot be earlier than depature date!")
    		    .setCancelable(false)
    		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		        public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	             }   	
      }); 
          
    	 diaBox = builder.create();
    	 diaBox.show();  
       } 
     	else if (repeatDay == 0 && repeatHour < 4)
		{
       	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	 builder.setTitle("Error!")
    		    .setMessage("To avoid overloading network server, maximum update frequency is limited to every 4 hours.")
    		    .setCancelable(false)
    		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		        public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	             }   	
    	 }); 
          
    	 diaBox = builder.create(); 
    	 diaBox.show(); 
		 } else {
	     // The settings are committed only on this branch, after every check has passed.
	     editor.commit();  
	     
	     // The same editor2 is reused below for the widget bookkeeping, and it is committed a
	     // second time there.
	     SharedPreferences.Editor editor2 = controlPrefs.edit();
	     editor2.putBoolean("serviceLock", false);
	     editor2.commit();
	      
         toast = Toast.makeText(getApplicationContext(), "fare monitor activated...", Toast.LENGTH_SHORT); 
         toast.setGravity(Gravity.CENTER, 0, 0);
         toast.show(); 
         
         Intent resultValue = new Intent();
         
         // The refresh goes to the stored currWidgetID. The current widgetId is used only when no
         // id has been stored yet.
         MyWidgetProvider3.startWidgetUpdate(getApplicationContext(), controlPrefs.getInt("currWidgetID", widgetId));
         // A valid id means a widget is being configured, either from the launcher extra or from
         // the stored "widgetId". That id is scheduled and becomes currWidgetID, widget_exist
         // becomes 3, and "widgetId" is reset to 0 so later launches without extras do not reuse
         // it.
         if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
         {
             MyWidgetProvider3.scheduleAlarm(getApplicationContext(), widgetId, true, timeChanged); 
             
             editor2.putInt("currWidgetID", widgetId);  
             editor2.putInt("widget_exist", 3);
             editor2.putInt("widgetId", 0);
             editor2.commit();
             
             // The widget id has to come back in the result with RESULT_OK for the launcher to
             // keep the widget.
             resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
             setResult(RESULT_OK, resultValue); 
     	     // saved is set before finish so that onDestroy does not delete the widget id that was
     	     // just configured.
     	     saved = true;	
    	     finish();
         } else {
        	                
        	 // Without a widget id, only the stored currWidgetID is rescheduled, with false as the
        	 // third argument instead of true.
        	 MyWidgetProvider3.scheduleAlarm(getApplicationContext(), controlPrefs.getInt("currWidgetID", AppWidgetManager.INVALID_APPWIDGET_ID), false, timeChanged);
                        
             setResult(RESULT_OK, resultValue); 
     	     saved = true;
     	     // When an ad is loaded, the ad is shown and its onAdClosed ends the screen. Otherwise
     	     // the screen finishes straight away.
     	     if (adController.isLoaded()) adController.show(); else finish();	
         }
     }  
	}
	
	/**
	 * Edits the route 1 departure date. The picker starts at the stored date with the month
	 * reduced by 1, and OK stores the month plus 1, so a picker month of 0 becomes 1 and shows as
	 * "Jan". Cancel changes nothing.
	 */
	public void showDatePickerDialog_nd(View v)
	{
	   final DatePicker picker = new DatePicker(this);
	   picker.init(ndYear, (ndMonth - 1), ndDay, null);
	   
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setTitle("Set Departure Date")
	   .setNegativeButton(android.R.string.cancel, null)   
	   .setView(picker)
	   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
              public void onClick(DialogInterface dialog, int which) {
            	 ndYear = picker.getYear();
      			 ndMonth = picker.getMonth()+1;
      			 ndDay = picker.getDayOfMonth();
      			 
      			 ndDateButton.setText(new StringBuilder().append(ndDay).append(" ").append(monthAbbrev(ndMonth)).append(" ").append(ndYear));
              } 
       }); 
	   
	   diaBox = builder.create(); 
	   diaBox.show(); 
	}
	
	/**
	 * Route 2 departure date dialog. It converts months between the picker's 0-based values and
	 * the 1-based fields. Whether the return date is earlier is checked only in save_done.
	 */
	public void showDatePickerDialog_rd(View v)
	{
	   final DatePicker picker = new DatePicker(this);
	   picker.init(rdYear, (rdMonth - 1), rdDay, null);
	   
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setTitle("Set Departure Date")
	   .setNegativeButton(android.R.string.cancel, null)   
	   .setView(picker)
	   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
              public void onClick(DialogInterface dialog, int which) {
            	  rdYear = picker.getYear();
	       	      rdMonth = picker.getMonth()+1;
	       	      rdDay = picker.getDayOfMonth();
	       			 
	       	      rdDateButton.setText(new StringBuilder().append(rdDay).append(" ").append(monthAbbrev(rdMonth)).append(" ").append(rdYear));
              } 
       }); 
	   
	   diaBox = builder.create(); 
	   diaBox.show(); 
	}
    
	/**
	 * Route 0 departure date dialog. It uses the same seeding, month conversion and label format
	 * as the other date dialogs.
	 */
	@SuppressLint("NewApi")
	public void showDatePickerDialog_st(View v)
	{
		   final DatePicker picker = new DatePicker(this);
		   picker.init(stYear, (stMonth - 1), stDay, null);
		   
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   builder.setTitle("Set Departure Date")
		   .setNegativeButton(android.R.string.cancel, null)   
		   .setView(picker)
		   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
	              public void onClick(DialogInterface dialog, int which) {
	            	  stYear = picker.getYear();
				       	      stMonth = picker.getMonth()+1;
				       	      stDay = picker.getDayOfMonth();
				       			 
				       	      stDateButton.setText(new StringBuilder().append(stDay).append(" ").append(monthAbbrev(stMonth)).append(" ").append(stYear));
		          } 
	       }); 
		   
		   diaBox = builder.create(); 
		   diaBox.show(); 
		}
	
	/**
	 * Route 3 departure date dialog. On OK it updates thYear, thMonth and thDay and rewrites the
	 * button as "day Mon year".
	 */
	public void showDatePickerDialog_th(View v)
	{
	   final DatePicker picker = new DatePicker(this);
	   picker.init(thYear, (thMonth - 1), thDay, null);
	   
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setTitle("Set Departure Date")
	   .setNegativeButton(android.R.string.cancel, null)   
	   .setView(picker)
	   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
              public void onClick(DialogInterface dialog, int which) {
            	  thYear = picker.getYear();
	       	      thMonth = picker.getMonth()+1;
	       	      thDay = picker.getDayOfMonth();
	       			 
	       	      thDateButton.setText(new StringBuilder().append(thDay).append(" ").append(monthAbbrev(thMonth)).append(" ").append(thYear));
              } 
       }); 
	   
	   diaBox = builder.create(); 
	   diaBox.show(); 
	}
	
	/**
	 * Route 1 return date dialog. It sets the ndReturn fields, and save_done compares them with
	 * the departure date only when the route's return box is checked.
	 */
	public void showDatePickerReturn_nd(View v)
	{
	   final DatePicker picker = new DatePicker(this);
	   picker.init(ndReturnYear, (ndReturnMonth - 1), ndReturnDay, null);
	   
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setTitle("Set Return Date")
	   .setNegativeButton(android.R.string.cancel, null)   
	   .setView(picker)
	   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
              public void onClick(DialogInterface dialog, int which) {
            	  ndReturnYear = picker.getYear();
	       	      ndReturnMonth = picker.getMonth()+1;
	       	      ndReturnDay = picker.getDayOfMonth();
	       			 
	       	      ndReturnDateButton.setText(new StringBuilder().append(ndReturnDay).append(" ").append(monthAbbrev(ndReturnMonth)).append(" ").append(ndReturnYear));
              } 
       }); 
	   
	   diaBox = builder.create(); 
	   diaBox.show(); 
	}
	
	/**
	 * Route 2 return date dialog. The picker is seeded from the stored return date, which defaults
	 * to today when no return date has been saved.
	 */
	public void showDatePickerReturn_rd(View v)
	{
	   final DatePicker picker = new DatePicker(this);
	   picker.init(rdReturnYear, (rdReturnMonth - 1), rdReturnDay, null);
	   
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setTitle("Set Return Date")
	   .setNegativeButton(android.R.string.cancel, null)   
	   .setView(picker)
	   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
              public void onClick(DialogInterface dialog, int which) {
            	  rdReturnYear = picker.getYear();
	       	      rdReturnMonth = picker.getMonth()+1;
	       	      rdReturnDay = picker.getDayOfMonth();
	       			 
	       	      rdReturnDateButton.setText(new StringBuilder().append(rdReturnDay).append(" ").append(monthAbbrev(rdReturnMonth)).append(" ").append(rdReturnYear));
              } 
       }); 
	   
	   diaBox = builder.create(); 
	   diaBox.show(); 
	}
	
	/**
	 * Route 0 return date dialog. An earlier return date can be picked here and is refused only
	 * when save_done runs.
	 */
	public void showDatePickerReturn_st(View v)
	{
	   final DatePicker picker = new DatePicker(this);
	   picker.init(stReturnYear, (stReturnMonth - 1), stReturnDay, null);
	   
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setTitle("Set Return Date")
	   .setNegativeButton(android.R.string.cancel, null)   
	   .setView(picker)
	   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
              public void onClick(DialogInterface dialog, int which) {
            	  stReturnYear = picker.getYear();
	       	      stReturnMonth = picker.getMonth()+1;
	       	      stReturnDay = picker.getDayOfMonth();
	       			 
	       	      stReturnDateButton.setText(new StringBuilder().append(stReturnDay).append(" ").append(monthAbbrev(stReturnMonth)).append(" ").append(stReturnYear));
              } 
       }); 
	   
	   diaBox = builder.create(); 
	   diaBox.show(); 
	}
	
	/**
	 * Route 3 return date dialog. It stores the 1-based month and updates only the route 3 return
	 * button.
	 */
	public void showDatePickerReturn_th(View v)
	{
	   final DatePicker picker = new DatePicker(this);
	   picker.init(thReturnYear, (thReturnMonth - 1), thReturnDay, null);
	   
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setTitle("Set Return Date")
	   .setNegativeButton(android.R.string.cancel, null)   
	   .setView(picker)
	   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
              public void onClick(DialogInterface dialog, int which) {
            	 thReturnYear = picker.getYear();
	       	     thReturnMonth = picker.getMonth()+1;
	       	     thReturnDay = picker.getDayOfMonth();
	       			 
	       	     thReturnDateButton.setText(new StringBuilder().append(thReturnDay).append(" ").append(monthAbbrev(thReturnMonth)).append(" ").append(thReturnYear));
              } 
       }); 
	   
	   diaBox = builder.create(); 
	   diaBox.show(); 
	}

	/**
	 * Opens the details for route 0. The button first returns to its default look of "View Fare
	 * Check Details", 16, black and italic, and that look is saved under ButText0. This way
	 * onCreate restores the plain label next time.
	 */
	public void st_showdetail(View view)
	{
		Intent intent = new Intent(this, ResultActivity.class);
		
		stResultButton.setText("View Fare Check Details"); 
		// Italic is the same default onCreate uses when nothing is stored.
		stResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        stResultButton.setTextSize(16); 
        stResultButton.setTextColor(Color.BLACK); 
        
         SharedPreferences.Editor editor = settingsPrefs.edit();
         editor.putString("ButText0", "View Fare Check Details");
	     editor.putInt("ButTextSize0", 16);
	     editor.putInt("ButTextColor0", Color.BLACK); 
         editor.putInt("ButTextStyle0", Typeface.ITALIC);
	     editor.commit(); 
		
        Bundle b = new Bundle();
        // The route number matches the suffix of the ButText keys that were just reset.
        b.putInt("route", 0); 
		intent.putExtras(b);		
		startActivity(intent);	
	}  
	
	/**
	 * Opens the route 3 details after the route 3 result button and its ButText3 keys are reset to
	 * "View Fare Check Details", size 16, black and italic. It passes a "route" extra of 3.
	 */
	public void th_showdetail(View view)
	{
		Intent intent = new Intent(this, ResultActivity.class);
		
		thResultButton.setText("View Fare Check Details"); 
		thResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        thResultButton.setTextSize(16); 
        thResultButton.setTextColor(Color.BLACK); 
        
         SharedPreferences.Editor editor = settingsPrefs.edit();
         editor.putString("ButText3", "View Fare Check Details");
	     editor.putInt("ButTextSize3", 16);
	     editor.putInt("ButTextColor3", Color.BLACK); 
         editor.putInt("ButTextStyle3", Typeface.ITALIC);
	     editor.commit(); 
		
        Bundle b = new Bundle();
        b.putInt("route", 3); 
		intent.putExtras(b);		
		startActivity(intent);	
	} 
}
