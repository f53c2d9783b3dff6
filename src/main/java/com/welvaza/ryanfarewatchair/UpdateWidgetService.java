/*
 * Refreshes a fare-watch app widget in the background. For each widget id in the intent it reads
 * up to four route slots from the "settings" preferences, fetches availability JSON over HTTPS,
 * and turns it into fare lines, a lowest price and an optional notification. fetchFares fills the
 * shared fareLines and connectionFailed fields, and onHandleIntent reads them right after each
 * call, so both must run on the same thread in that order. Each slot writes its fare lines to its
 * own private file and its route and price text to the widget. After the widget is redrawn, two
 * more requests store a location and status flags in the "services" preferences, so the status
 * shown in the widget comes from an earlier run's check.
 */
package com.welvaza.ryanfarewatchair;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent on a single worker thread, one intent at a time, so the
 * blocking network calls below run off the main thread. The fields are scratch state shared
 * between onHandleIntent and fetchFares, and between the worker and the watchdog thread.
 */
public class UpdateWidgetService extends IntentService {

	/**
	 * onHandleIntent compiles this before any fetch, and fetchFares uses it without a check, so
	 * that order must hold. For a time value holding "...T06:30:00...T08:45:00...", group 1 is
	 * 06:30 and group 2 is 08:45. Each [^T]+? stops at the next T, so each group takes the hour
	 * and minute that follow a T.
	 */
	Pattern timeRangePattern;
	/**
	 * Both methods reuse this one matcher for every pattern, so its groups only hold until the
	 * next reassignment.
	 */
	Matcher matcher;

	/**
	 * These hold the parse position inside fetchFares. node and trip are reassigned at several
	 * depths, and trip goes from a trip object to a flight object, so read them only in the step
	 * that set them.
	 */
	JSONArray trips;
	JSONArray dates;
	JSONArray flights;
	JSONArray fares;
	JSONObject node;
	JSONObject trip;
	JSONObject fare; // first entry of a fare class
	/**
	 * These are the times last matched from a flight's time value. They go at the front of every
	 * fare line for that flight.
	 */
	String departTime;
	String arriveTime;
	int tripIndex;
	int dateIndex;
	int flightIndex;
	/**
	 * This is empty for the first trip of a fetch and "RT " for every later trip. onHandleIntent
	 * tells outbound lines from return lines only by this leading RT.
	 */
	String tripPrefix;
	/**
	 * Because this is a HashSet, two fares with the same times and the same formatted amount
	 * become one line, and iteration order does not follow the response.
	 */
	Set<String> fareLines;
	Float fareAmount;
	Float adjustedFare;
	
	BufferedReader reader;
	String requestUrl;
	String tripDate;
	Pattern dateFilterPattern;
	
	/**
	 * This is reset at the start of each fetchFares call and by each slot before its attempts.
	 * fetch errors and the watchdog set it, and onHandleIntent reads it after the last attempt to
	 * choose the "Connection Error" text.
	 */
	Boolean connectionFailed;
	/**
	 * fetchFares resets this to false and checks it before each response line.
	 */
	Boolean finished;
	CookieManager cookies;
	URL url;
	HttpsURLConnection httpsConnection;
	HttpURLConnection httpConnection;
	String line;

	// flags a timeout and a connection failure after 50 s
	class TimeoutTask implements Runnable {
		Thread caller;
		public TimeoutTask(Thread caller){
			this.caller=caller;
		}
		@Override
		public void run(){
			try { 
				// The sleep matches the 50 s connect and read timeouts. The watchdog never
				// interrupts the fetching thread. It only sets flags, and these take effect only
				// where the code tests them: after the response code arrives and before each
				// response line is parsed.
				Thread.sleep(50000);	
				timedOut = true;
				connectionFailed=true;
			}
			catch (Exception e) { }
		}
	}
	/**
	 * Each request resets this right before it starts its watchdog, so a flag from an earlier
	 * request does not block a later one.
	 */
	Boolean timedOut = false;
	/**
	 * This holds only the newest watchdog. Each request starts a fresh thread and overwrites this
	 * reference, and each request interrupts its own watchdog before the next one is created.
	 */
	Thread timeoutThread;
	
	// Empty constructor required for Android
	public UpdateWidgetService() {
		// IntentService uses this name for its worker thread.
		super("UpdateWidgetService");
	}

	/**
	 * This is a linear scan. For [49.99, 35.5, 60.0] it returns 35.5. An empty list returns
	 * Float.MAX_VALUE, which is why callers check isEmpty before calling it.
	 */
	Float minimum(List<Float> prices) {
		Float minVal = Float.MAX_VALUE;
		for (Float price : prices) {
			if (price < minVal)
				minVal = price;
		}
		return minVal;
	}

	/**
	 * Fills fareLines with one line per fare found. It clears connectionFailed at the start and
	 * sets it on any exception, timeout or answer other than 200.
	 */
	void fetchFares(String fromAirport, String toAirport, String fromMonth,
			String fromDay, String fromYear, String toMonth, String toDay,
			String toYear, boolean isRoundTrip, boolean isCardFare) {

		// Each call starts a new set, so lines never mix between slots or attempts. The caller
		// reads the set right after the call returns.
		fareLines = new HashSet<String>();
		finished = false;
		connectionFailed = false;
		cookies = new CookieManager();
		// This is reset here so the first trip of this fetch has no prefix, even if the previous
		// fetch ended on "RT ".
		tripPrefix = "";
		
		try {
			// A round trip adds DateIn and FlexDaysIn. Each date is the caller's year, month and
			// day strings joined by hyphens, put into the URL as given with no check and no
			// encoding. The response can hold several dates per trip, which the date filter below
			// narrows down.
			if (isRoundTrip)
				requestUrl = "https://desktopapps.ryanair.com/en-gb/availability?ADT=1&CHD=0&DateIn="
						+ toYear
						+ "-"
						+ toMonth
						+ "-"
						+ toDay
						+ "&DateOut="
						+ fromYear
						+ "-"
						+ fromMonth
						+ "-"
						+ fromDay
						+ "&Destination="
						+ toAirport
						+ "&FlexDaysIn=6&FlexDaysOut=4&INF=0&Origin="
						+ fromAirport
						+ "&RoundTrip=true&TEEN=0";
				 else
				requestUrl = "https://desktopapps.ryanair.com/en-gb/availability?ADT=1&CHD=0&DateOut="
						+ fromYear
						+ "-"
						+ fromMonth
						+ "-"
						+ fromDay
						+ "&Destination="
						+ toAirport
						+ "&FlexDaysOut=4&INF=0&Origin="
						+ fromAirport
						+ "&RoundTrip=false&TEEN=0";
			
			url = new URL(requestUrl);
			// The cast holds because the URL scheme is https.
			httpsConnection = (HttpsURLConnection) url.openConnection();

			httpsConnection.setRequestMethod("GET");
			httpsConnection.setUseCaches(false);

			httpsConnection
			.setRequestProperty(
					"User-Agent",
					"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:49.0) Gecko/20100101 Firefox/49.0");

			httpsConnection
					.setRequestProperty("Accept",
							"application/json,text/plain,*/*");
			httpsConnection.setRequestProperty("Accept-Language",
					"en-US,en;q=0.5");
			// The request sets gzip itself, so the platform connection does not unzip the body.
			// That is why the branch below wraps the stream in GZIPInputStream when the server
			// answers with gzip.
			httpsConnection.setRequestProperty("Accept-Encoding",
					"gzip");
			httpsConnection.setRequestProperty("Referer",
					"https://www.ryanair.com/gb/en/booking/home");
			httpsConnection.setRequestProperty("origin", "https://www.ryanair.com");
			httpsConnection.setRequestProperty("Connection", "keep-alive");
			httpsConnection.setRequestProperty("Host", "desktopapps.ryanair.com");

			httpsConnection.setConnectTimeout(50000);
			httpsConnection.setReadTimeout(50000);
			// The watchdog starts just before getResponseCode, the first call that opens the
			// connection. Its 50 s window therefore covers connecting, the headers and reading the
			// body.
			timedOut = false;
			timeoutThread = new Thread(new TimeoutTask(Thread.currentThread()));
			timeoutThread.start();
						
			// If the watchdog fired while the server was connecting, the body is skipped even on a
			// 200 status. The else branch marks any other status as a failure.
			if (httpsConnection.getResponseCode() == 200 && !timedOut) {
				
				// The key is checked first so that contains never runs on a missing header value.
				if (httpsConnection.getHeaderFields().containsKey("Content-Encoding")) {
					if (httpsConnection.getHeaderField("Content-Encoding").contains("gzip")) {
						reader = new BufferedReader(
								new InputStreamReader(new GZIPInputStream(httpsConnection.getInputStream())));
					} else {
						reader = new BufferedReader(
								new InputStreamReader(httpsConnection.getInputStream()));
					}					
				} else {						
					reader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));
				}

				// Each body line must be one complete JSON object. A line that does not parse
				// throws, which ends the fetch and marks it failed. Parsed lines without "trips"
				// add nothing.
				while ((line = reader.readLine()) != null) {
					if (finished || timedOut) break;
					
					node = new JSONObject(line);
					// Dates are embedded inside trips
					if (node.has("trips")) {
						trips = node.getJSONArray("trips");
						if (trips.length() == 0) {
							continue;
						} else {
							// The first trip is outbound and is filtered by the departure date.
							// Every later trip is filtered by the return date, and its lines get
							// the "RT " prefix.
							for (tripIndex = 0; tripIndex < trips.length(); tripIndex++) {
								trip = trips.getJSONObject(tripIndex);
								if (tripIndex == 0) {
									// outbound flight filter by departure date
									tripDate = fromMonth + "-" + fromDay;
								} else {
									// return flight filter by return date
									tripDate = toMonth + "-" + toDay;
								}
								// With month "05" and day "01" the pattern is ^\d\d\d\d-05-01T.
								// The year is not compared, so any four digits pass. The month and
								// day strings must be written as they appear in dateOut, or
								// nothing matches.
								dateFilterPattern = Pattern.compile("^\\d\\d\\d\\d-" + tripDate + "T");
								if (trip.has("dates")) {
									dates = trip.getJSONArray("dates");
									for (dateIndex = 0; dateIndex < dates.length(); dateIndex++) {
										// Every date entry must have dateOut, or getString throws
										// and the whole fetch ends as failed.
										node = dates.getJSONObject(dateIndex);
										
										// only retain flights on the exact requested date of each trip
										
										matcher = dateFilterPattern.matcher(node.getString("dateOut"));
										if (!matcher.find()) {
											continue;
										}
										
										if (node.has("flights")) {
											flights = node.getJSONArray("flights");
											for (flightIndex = 0; flightIndex < flights.length(); flightIndex++) {
												// From here on, trip holds a flight object, not a
												// trip.
												trip = flights.getJSONObject(flightIndex);
												matcher = timeRangePattern.matcher(trip.getString("time"));
												if (matcher.find()) {
													departTime = matcher.group(1);
													arriveTime = matcher.group(2);
												}
												
												// getString returns the nested fare object as JSON
												// text, which is parsed again here. If a flight
												// lacks the key, an exception ends the whole fetch,
												// and only the lines gathered so far are kept.
												node = new JSONObject(trip
														.getString("businessFare"));
												if (node.has("fares")) {
													fares = node
															.getJSONArray("fares");
													// Only the first entry of fares is used. amount goes
													// through Float.valueOf, so a non-numeric amount
													// throws.
													fare = fares
															.getJSONObject(0);
													fareAmount = Float.valueOf(fare
															.getString("amount"));
													// A card fare is scaled by 1.02. For example, 49.99
													// becomes 50.9898, which formats as "50.99".
													// Locale.US keeps the decimal point a dot, as the
													// price patterns and Float.valueOf in onHandleIntent
													// need.
													adjustedFare = isCardFare ? fareAmount * 1.02f
															: fareAmount;
													// The line reads like "06:30 08:45 50.99", or "RT
													// 06:30 08:45 50.99" for a return trip.
													fareLines.add(tripPrefix
															+ departTime + " "
															+ arriveTime + " "
															+ String.format(
																	Locale.US,
																	"%.2f",
																	adjustedFare));

												}
												// The leisure and regular families follow the same
												// steps. Each family that has fares adds its own
												// line, so one flight can give up to three lines.
												node = new JSONObject(trip
														.getString("leisureFare"));
												if (node.has("fares")) {
													fares = node
															.getJSONArray("fares");
													fare = fares
															.getJSONObject(0);
													fareAmount = Float.valueOf(fare
															.getString("amount"));
													adjustedFare = isCardFare ? fareAmount * 1.02f
															: fareAmount;
													fareLines.add(tripPrefix
															+ departTime + " "
															+ arriveTime + " "
															+ String.format(
																	Locale.US,
																	"%.2f",
																	adjustedFare));
												}
												node = new JSONObject(trip
														.getString("regularFare"));
												if (node.has("fares")) {
													fares = node
															.getJSONArray("fares");
													fare = fares
															.getJSONObject(0);
													fareAmount = Float.valueOf(fare
															.getString("amount"));
													adjustedFare = isCardFare ? fareAmount * 1.02f
															: fareAmount;
													fareLines.add(tripPrefix
															+ departTime + " "
															+ arriveTime + " "
															+ String.format(
																	Locale.US,
																	"%.2f",
																	adjustedFare));
												}

											}

										}
									}
								}
								// This is set at the end of each trip, so only trip index 0 writes
								// lines with no prefix.
								tripPrefix = "RT ";
							}
						}
					}
				}
			} else {
				// The status was not 200, or the watchdog had already fired.
				connectionFailed = true;
			}

		} catch (Exception e) {
			// Any IO, JSON or number error lands here. Lines added before the error stay in
			// fareLines, and the caller still writes and counts them. The connectionFailed flag
			// makes the slot show "Connection Error" anyway.
			connectionFailed=true;
		} finally {
			// Interrupting wakes the watchdog from its sleep. Its InterruptedException is
			// swallowed, so timedOut and connectionFailed stay as this fetch left them. Every
			// path stops it and releases the connection.
			if (timeoutThread != null) timeoutThread.interrupt();
			if (httpsConnection != null) httpsConnection.disconnect();
		}
	}

	/**
	 * The suppression covers NotificationCompat.Builder.getNotification, used on older platforms.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onHandleIntent(Intent intent) {
		int widgetExist;
		String fromCity = null;
		String toCity = null;
		String currencySymbol = "";
		String dateString = "";
		String priceMsg = "";
		String routeMsg = "";

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getApplicationContext());
		// The widget ids come from the intent's EXTRA_APPWIDGET_IDS, and each id goes through the
		// whole update below.
		int[] appWidgetIds = intent
				.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

		SharedPreferences controlInfo;
		// "settings" holds each slot's route setup and gets low-fare styling written back.
		// "services" holds location and status data. Both editors commit once per widget id at the
		// end.
		SharedPreferences settingsInfo = getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		SharedPreferences srvInfo = getSharedPreferences("services",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editorSrv = srvInfo.edit();
		SharedPreferences.Editor editor = settingsInfo.edit();

		Pattern airportCodePattern;
		// This is compiled here because fetchFares reads the field and has no fallback.
		timeRangePattern = Pattern.compile("[^T]+?T(\\d\\d:\\d\\d)[^T]+?T(\\d\\d:\\d\\d)");
		// The ^ anchor means a line starting with "RT " never matches here. Group 3 is the amount:
		// "06:30 08:45 50.99 ABC" gives 50.99.
		Pattern oneWayItemRegx = Pattern.compile("^(\\d\\d:\\d\\d)\\s(\\d\\d:\\d\\d)\\s(\\S+)");
		Pattern roundTripItemRegx = Pattern.compile("^RT\\s(\\d\\d:\\d\\d)\\s(\\d\\d:\\d\\d)\\s(\\S+)");
		// Both formats use the device's default locale. KK gives hours 00 to 11, which is handled
		// further down.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
		SimpleDateFormat timeFormat = new SimpleDateFormat("KK:mmaa");

		double valueToCompare;

		for (int appWidgetId : appWidgetIds) {

			// serviceLock defaults to true, so every widget id is skipped until something stores
			// false under that key.
			controlInfo = getSharedPreferences("control", Context.MODE_PRIVATE);

			if (controlInfo.getBoolean("serviceLock", true))
				continue;
			else {

				// The stored type chooses the layout and the number of slots. Type 3 fills slots
				// 3, 2, 1 and 0, and type 0 fills slot 0 only.
				widgetExist = controlInfo.getInt("widget_exist", -1);

				airportCodePattern = Pattern.compile("([A-Z][A-Z][A-Z])\\)$");

				
				// create RemoteViews according to widget type
				RemoteViews updateViews = null;

				// Each layout's click opens the config activity with the same number, through a
				// PendingIntent with request code 0 and no flags.
				if (widgetExist == 3) {
					updateViews = new RemoteViews(
							getApplicationContext().getPackageName(),
							R.layout.widget_layout3);
					Intent mainIntent = new Intent(getApplicationContext(),
							WidgetCfgActivity3.class);
					updateViews.setOnClickPendingIntent(R.id.widget_layout3_id,
							PendingIntent.getActivity(getApplicationContext(),
									0, mainIntent, 0));
				} else if (widgetExist == 2) {
					updateViews = new RemoteViews(
							getApplicationContext().getPackageName(),
							R.layout.widget_layout2);
					Intent mainIntent = new Intent(getApplicationContext(),
							WidgetCfgActivity2.class);
					updateViews.setOnClickPendingIntent(R.id.widget_layout2_id,
							PendingIntent.getActivity(getApplicationContext(),
									0, mainIntent, 0));
				} else if (widgetExist == 1) {
					updateViews = new RemoteViews(
							getApplicationContext().getPackageName(),
							R.layout.widget_layout1);
					Intent mainIntent = new Intent(getApplicationContext(),
							WidgetCfgActivity1.class);
					updateViews.setOnClickPendingIntent(R.id.widget_layout1_id,
							PendingIntent.getActivity(getApplicationContext(),
									0, mainIntent, 0));
				} else if (widgetExist == 0) {
					updateViews = new RemoteViews(
							getApplicationContext().getPackageName(),
							R.layout.widget_layout0);
					Intent mainIntent = new Intent(getApplicationContext(),
							WidgetCfgActivity0.class);
					updateViews.setOnClickPendingIntent(R.id.widget_layout0_id,
							PendingIntent.getActivity(getApplicationContext(),
									0, mainIntent, 0));
				}

				// "Updating ..." is pushed at once so the widget shows progress during the slow
				// fetches. The final update further down replaces it.
				updateViews.setTextViewText(R.id.dateview, "Updating ..."); 
				appWidgetManager.updateAppWidget(appWidgetId, updateViews);

				// This is shared by all slots of this widget. Any slot at or below its threshold
				// sets it, and that leads to one notification.
				boolean isGreenLight = false;

				// For widget 3, check settings and then update text
				if (widgetExist == 3) {

					priceMsg = "";

					if (settingsInfo.getBoolean("Enable_3", false)) {

						// The threshold defaults to 0.0, so without a stored value only a fare of
						// zero or less raises an alert.
						valueToCompare = settingsInfo.getFloat(
								"PriceTr_3", 0.0f);

						// Only outbound lines set found. The attempts below stop as soon as one
						// outbound fare arrives, whatever came back for the return leg.
						boolean found = false;
						connectionFailed = false;
						
						// Neither list is cleared between attempts, so returnPrices may gather
						// repeats from several attempts; this does not change its minimum.
						List<Float> outboundPrices = new ArrayList<Float>();
						List<Float> returnPrices = new ArrayList<Float>();

						// A missing year becomes "0", and missing strings stay null and print as
						// "null" when joined into text.
						String yr_a = Integer
								.toString(settingsInfo.getInt("year3", 0));
						String mo_a = settingsInfo.getString("month3_dd", null);
						String s_mo_a = settingsInfo.getString("month3_str",
								null);
						String d_a = settingsInfo.getString("day3_dd", null);
						String yr_b = Integer.toString(settingsInfo.getInt(
								"yearRet3", 0));
						String mo_b = settingsInfo.getString("monthRet3_dd",
								null);
						String s_mo_b = settingsInfo.getString("monthRet3_str",
								null);
						String d_b = settingsInfo.getString("dayRet3_dd", null);
						boolean roundTrip = settingsInfo.getBoolean("Return_3",
								false);
						// The pattern takes three capital letters right before a closing bracket
						// at the end. For example, "Some Place (ABC)" gives ABC. The "-" default
						// never matches, which leaves the currency empty.
						matcher = airportCodePattern.matcher(settingsInfo.getString("curr3",
								"-"));
						if (matcher.find()) {
							currencySymbol = matcher.group(1);
						} else {
							currencySymbol = "";
						}
						
						boolean isCardFare = settingsInfo.getBoolean("CardFare_3", false);

						matcher = airportCodePattern.matcher(settingsInfo.getString("from3_name", null));
						if (matcher.find()) {
							fromCity = matcher.group(1);
						} else {
							fromCity = null;
						}

						matcher = airportCodePattern.matcher(settingsInfo.getString("to3_name", null));
						if (matcher.find()) {
							toCity = matcher.group(1);
						} else {
							toCity = null;
						}

						// Fetch fares with multiple attempts

						for (int i = 0; i < 3; i++) {
							// Each attempt reopens result3 with MODE_PRIVATE, which truncates it,
							// so after the loop the file holds only the last attempt's header and
							// lines. An exception here skips to the next attempt. There are at
							// most three attempts.
							try {
								BufferedWriter bufferedWriter = new BufferedWriter(
										new OutputStreamWriter(openFileOutput(
												"result3", Context.MODE_PRIVATE)));
								
								// write flight outbound and return trip info
								bufferedWriter.write(fromCity + " " + toCity
										+ " " + d_a + " " + s_mo_a + " "
										+ yr_a + System.getProperty("line.separator"));
								// The return header swaps the two cities and uses the return date
								// parts.
								if (roundTrip) {
									bufferedWriter
											.write("RT "
													+ toCity
													+ " "
													+ fromCity
													+ " "
													+ d_b
													+ " "
													+ s_mo_b
													+ " "
													+ yr_b
													+ System.getProperty("line.separator"));
								}
								
								// Each call replaces fareLines and connectionFailed. After the
								// loop, connectionFailed reflects the last attempt only.
								fetchFares(fromCity, toCity, mo_a, d_a, yr_a,
										mo_b, d_b, yr_b, roundTrip, isCardFare); 

								// write all fares to flight info file

								for (String line: fareLines) {
									// Each fare line is stored with the currency appended, for
									// example "06:30 08:45 50.99 ABC".
									bufferedWriter
									.write(line + " " + currencySymbol
											+ System.getProperty("line.separator"));
									// At most one of these matches, because one needs a leading
									// digit and the other a leading "RT".
									Matcher matcher1 = oneWayItemRegx.matcher(line);
									Matcher matcher2 = roundTripItemRegx.matcher(line);
									if(matcher1.find()) {
										outboundPrices.add(Float.valueOf(matcher1.group(3)));
										found = true;
									} else if (matcher2.find()) {
										returnPrices.add(Float.valueOf(matcher2.group(3)));
									}
								}
														
								// Closing flushes the buffer. Without it the file would stay
								// empty.
								bufferedWriter.close();
								
								if (found) {
									break;
								}
								
							} catch (Exception e) {}
						}
						
						// Update Text
						
						try {
								// A connection error outranks every other result. "NE" goes in
								// with MODE_PRIVATE and replaces the fare lines written above. A
								// round trip needs prices for both legs, and a missing leg is
								// marked by appending NF or RNF after the fare lines.
								if (roundTrip) {
									if (connectionFailed) {

										BufferedWriter bufferedWriter = new BufferedWriter(
												new OutputStreamWriter(
														openFileOutput(
																"result3",
																Context.MODE_PRIVATE)));
										bufferedWriter
										.write("NE"
												+ System.getProperty("line.separator"));
										bufferedWriter.close();
										priceMsg = "Connection Error";
										
									} else if (outboundPrices.isEmpty() || returnPrices.isEmpty()) {

										BufferedWriter bufferedWriter = new BufferedWriter(
												new OutputStreamWriter(
														openFileOutput(
																"result3",
																Context.MODE_APPEND)));
										if (outboundPrices.isEmpty()) {
											bufferedWriter
											.write("NF"
													+ System.getProperty("line.separator"));
										}
										if (returnPrices.isEmpty()) {
											bufferedWriter
											.write("RNF"
											+ System.getProperty("line.separator"));
										}
										bufferedWriter.close();
										priceMsg = "No Flight";

									} else {
										// The cheapest outbound and cheapest return are added
										// together. For example, 35.50 + 42.00 gives "77.50 ABC",
										// and with a threshold of 80 the alert fires. This format
										// uses the default locale, so the decimal mark can differ
										// from the fare lines.
										double lowestPrice = minimum(outboundPrices)
												+ minimum(returnPrices);
										priceMsg = String.format("%.2f", lowestPrice)
												+ " " + currencySymbol;

										if (lowestPrice <= valueToCompare) {
											isGreenLight = true;
											// The alert styling goes into "settings" under keys
											// that end in the slot number, and the commit at the
											// end of this widget id saves it.
											editor.putInt("color3", 0xffaa2222);
											editor.putInt("ButTextSize3", 18);
											editor.putInt("ButTextColor3", 0xfff51010);
											editor.putInt("ButTextStyle3", Typeface.BOLD);
											editor.putString("ButText3", "LOW FARE ALERT!");
										}
									}
								} else {
									// A one-way trip looks only at outbound prices. Here NF is
									// appended without a line separator.
									if (connectionFailed) {
										BufferedWriter bufferedWriter = new BufferedWriter(
												new OutputStreamWriter(
														openFileOutput(
																"result3",
																Context.MODE_PRIVATE)));
										bufferedWriter
										.write("NE"
												+ System.getProperty("line.separator"));
										bufferedWriter.close();
										priceMsg = "Connection Error";
									} else if (outboundPrices.isEmpty()) {

										BufferedWriter bufferedWriter = new BufferedWriter(
												new OutputStreamWriter(
														openFileOutput(
																"result3",
																Context.MODE_APPEND)));
										bufferedWriter
										.write("NF");
										bufferedWriter.close();
										priceMsg = "No Flight";
									} else {
										double lowestPrice = minimum(outboundPrices);
										priceMsg = String.format("%.2f", lowestPrice)
												+ " " + currencySymbol;
										if (lowestPrice <= valueToCompare) {
											isGreenLight = true;
											editor.putInt("color3", 0xffaa2222);
											editor.putInt("ButTextSize3", 18);
											editor.putInt("ButTextColor3", 0xfff51010);
											editor.putInt("ButTextStyle3", Typeface.BOLD);
											editor.putString("ButText3", "LOW FARE ALERT!");
										}
									}
								}
							} catch (Exception e) {} // Give up
							
						
						if (roundTrip) {
							// A round trip shows both cities around "<>", then the outbound day
							// and month text, a slash, and the return day and month text.
							routeMsg = fromCity + "<>" + toCity + " " + d_a + s_mo_a
									+ "/" + d_b + s_mo_b;
						} else {
							// substring(2) keeps the last two digits of a four-digit year, so an
							// apostrophe and two digits follow the month.
							routeMsg = fromCity + " >> " + toCity + " " + d_a + "-"
									+ s_mo_a + "'" + yr_a.substring(2);
						}

					} else {
						// With the slot disabled, both text views are blanked and no request is
						// made.
						fromCity = null;
						toCity = null;
						currencySymbol = "";
						routeMsg = "";
						priceMsg = "";
					}

					updateViews.setTextViewText(R.id.alertview_3, routeMsg);
					updateViews.setTextViewText(R.id.priceview_3, priceMsg);
					
				} else {
					// Widget types below 3 have no slot 3. The city and currency are cleared
					// before the lower slots run.
					fromCity = null;
					toCity = null;
					currencySymbol = "";
				}

				// For widget 2, check settings and then update text
				
				if (widgetExist == 3 || widgetExist == 2) {

					// Slot 2 runs for types 3 and 2. It follows the same steps as slot 3, with
					// keys ending in 2, file result2 and the view ids for slot 2.
					priceMsg = "";

					if (settingsInfo.getBoolean("Enable_2", false)) {

						valueToCompare = settingsInfo.getFloat(
								"PriceTr_2", 0.0f);

						boolean found = false;
						connectionFailed = false;
						
						List<Float> outboundPrices = new ArrayList<Float>();
						List<Float> returnPrices = new ArrayList<Float>();

						String yr_a = Integer
								.toString(settingsInfo.getInt("year2", 0));
						String mo_a = settingsInfo.getString("month2_dd", null);
						String s_mo_a = settingsInfo.getString("month2_str",
								null);
						String d_a = settingsInfo.getString("day2_dd", null);
						String yr_b = Integer.toString(settingsInfo.getInt(
								"yearRet2", 0));
						String mo_b = settingsInfo.getString("monthRet2_dd",
								null);
						String s_mo_b = settingsInfo.getString("monthRet2_str",
								null);
						String d_b = settingsInfo.getString("dayRet2_dd", null);
						boolean roundTrip = settingsInfo.getBoolean("Return_2",
								false);
						// The "-" default has no closing bracket, so when curr2 is not set, no new
						// currency is taken here.
						matcher = airportCodePattern.matcher(settingsInfo.getString("curr2",
								"-"));
						if (matcher.find()) {
							currencySymbol = matcher.group(1);
						}
						
						boolean isCardFare = settingsInfo.getBoolean("CardFare_2", false);

						matcher = airportCodePattern.matcher(settingsInfo.getString("from2_name", null));
						if (matcher.find()) {
							fromCity = matcher.group(1);
						}

						matcher = airportCodePattern.matcher(settingsInfo.getString("to2_name", null));
						if (matcher.find()) {
							toCity = matcher.group(1);
						}

						// Fetch fares with multiple attempts

						for (int i = 0; i < 3; i++) {
							// This is the same truncate-then-write attempt as slot 3, here on
							// result2.
							try {
								BufferedWriter bufferedWriter = new BufferedWriter(
										new OutputStreamWriter(openFileOutput(
												"result2", Context.MODE_PRIVATE)));
								
								// write flight outbound and return trip info
								bufferedWriter.write(fromCity + " " + toCity
										+ " " + d_a + " " + s_mo_a + " "
										+ yr_a + System.getProperty("line.separator"));
								if (roundTrip) {
									bufferedWriter
											.write("RT "
													+ toCity
													+ " "
													+ fromCity
													+ " "
													+ d_b
													+ " "
													+ s_mo_b
													+ " "
													+ yr_b
													+ System.getProperty("line.separator"));
								}
								
								// connectionFailed was reset above, so only this slot's attempts
								// decide the error text below.
								fetchFares(fromCity, toCity, mo_a, d_a, yr_a,
										mo_b, d_b, yr_b, roundTrip, isCardFare);

								// write all fares to flight info file

								for (String line: fareLines) {
									bufferedWriter
									.write(line + " " + currencySymbol
											+ System.getProperty("line.separator"));
									Matcher matcher1 = oneWayItemRegx.matcher(line);
									Matcher matcher2 = roundTripItemRegx.matcher(line);
									if(matcher1.find()) {
										outboundPrices.add(Float.valueOf(matcher1.group(3)));
										found = true;
									} else if (matcher2.find()) {
										returnPrices.add(Float.valueOf(matcher2.group(3)));
									}
								}
														
								bufferedWriter.close();
								// The loop stops once an outbound fare has been found.
								if (found) {
									break;
								}
								
							} catch (Exception e) {}
						}
						
						// Update Text
						
						try {
								if (roundTrip) {
									// NE replaces result2's contents, while NF and RNF are
									// appended after the fare lines already written.
									if (connectionFailed) {
										BufferedWriter bufferedWriter = new BufferedWriter(
												new OutputStreamWriter(
														openFileOutput(
																"result2",
																Context.MODE_PRIVATE)));
										bufferedWriter
										.write("NE"
												+ System.getProperty("line.separator"));
										bufferedWriter.close();
										priceMsg = "Connection Error";
									} else if (outboundPrices.isEmpty() || returnPrices.isEmpty()) {

										BufferedWriter bufferedWriter = new BufferedWriter(
												new OutputStreamWriter(
														openFileOutput(
																"result2",
																Context.MODE_APPEND)));
										if (outboundPrices.isEmpty()) {
											bufferedWriter
											.write("NF"
													+ System.getProperty("line.separator"));
										}
										if (returnPrices.isEmpty()) {
											bufferedWriter
											.write("RNF"
											+ System.getProperty("line.separator"));
										}
										bufferedWriter.close();
										priceMsg = "No Flight";

									} else {
										// The total is the cheapest fare on each leg, added
										// together, and is compared with PriceTr_2.
										double lowestPrice = minimum(outboundPrices)
												+ minimum(returnPrices);
										priceMsg = String.format("%.2f", lowestPrice)
												+ " " + currencySymbol;

										if (lowestPrice <= valueToCompare) {
											isGreenLight = true;
											editor.putInt("color2", 0xffaa2222);
											editor.putInt("ButTextSize2", 18);
											editor.putInt("ButTextColor2", 0xfff51010);
											editor.putInt("ButTextStyle2", Typeface.BOLD);
											editor.putString("ButText2", "LOW FARE ALERT!");
										}
									}
								} else {
									if (connectionFailed) {
										
										BufferedWriter bufferedWriter = new BufferedWriter(
												new OutputStreamWriter(
														openFileOutput(
																"result2",
																Context.MODE_PRIVATE)));
										bufferedWriter
										.write("NE"
												+ System.getProperty("line.separator"));
										bufferedWriter.close();
										priceMsg = "Connection Error";
									} else if (outboundPrices.isEmpty()) {

										BufferedWriter bufferedWriter = new BufferedWriter(
												new OutputStreamWriter(
														openFileOutput(
																"result2",
																Context.MODE_APPEND)));
										bufferedWriter
										.write("NF");	
										bufferedWriter.close();
										priceMsg = "No Flight";
									} else {
										double lowestPrice = minimum(outboundPrices);
										priceMsg = String.format("%.2f", lowestPrice)
												+ " " + currencySymbol;
										if (lowestPrice <= valueToCompare) {
											isGreenLight = true;
											editor.putInt("color2", 0xffaa2222);
											editor.putInt("ButTextSize2", 18);
											editor.putInt("ButTextColor2", 0xfff51010);
											editor.putInt("ButTextStyle2", Typeface.BOLD);
											editor.putString("ButText2", "LOW FARE ALERT!");
										}
									}
								}
						} catch (Exception e) {} // Give up parsing
						// The route text is built whatever the fetch result, so it shows even next
						// to "Connection Error".
						if (roundTrip) {
							routeMsg = fromCity + "<>" + toCity + " " + d_a + s_mo_a
									+ "/" + d_b + s_mo_b;
						} else {
							routeMsg = fromCity + " >> " + toCity + " " + d_a + "-"
									+ s_mo_a + "'" + yr_a.substring(2);
						}

					} else {
						routeMsg = "";
						priceMsg = "";
					}

					// Slot 2's text goes into its own views in the same RemoteViews. Nothing
					// reaches the widget until the update call further down.
					updateViews.setTextViewText(R.id.alertview_2, routeMsg);
					updateViews.setTextViewText(R.id.priceview_2, priceMsg);
					
				}
				
				// For widget 1, check settings and then update text
				
				if (widgetExist == 3 || widgetExist == 2 || widgetExist == 1) {

					// Slot 1 runs for types 3, 2 and 1, with keys ending in 1 and file result1.
					priceMsg = "";

					// When Enable_1 is false, the slot is blanked and no request is sent.
					if (settingsInfo.getBoolean("Enable_1", false)) {

						valueToCompare = settingsInfo.getFloat(
								"PriceTr_1", 0.0f);

						boolean found = false;
						connectionFailed = false;
						
						List<Float> outboundPrices = new ArrayList<Float>();
						List<Float> returnPrices = new ArrayList<Float>();

						String yr_a = Integer
								.toString(settingsInfo.getInt("year1", 0));
						String mo_a = settingsInfo.getString("month1_dd", null);
						String s_mo_a = settingsInfo.getString("month1_str",
								null);
						String d_a = settingsInfo.getString("day1_dd", null);
						String yr_b = Integer.toString(settingsInfo.getInt(
								"yearRet1", 0));
						String mo_b = settingsInfo.getString("monthRet1_dd",
								null);
						String s_mo_b = settingsInfo.getString("monthRet1_str",
								null);
						String d_b = settingsInfo.getString("dayRet1_dd", null);
						boolean roundTrip = settingsInfo.getBoolean("Return_1",
								false);
						matcher = airportCodePattern.matcher(settingsInfo.getString("curr1",
								"-"));
						if (matcher.find()) {
							currencySymbol = matcher.group(1);
						}
						
						boolean isCardFare = settingsInfo.getBoolean("CardFare_1", false);

						matcher = airportCodePattern.matcher(settingsInfo.getString("from1_name", null));
						if (matcher.find()) {
							fromCity = matcher.group(1);
						}

						matcher = airportCodePattern.matcher(settingsInfo.getString("to1_name", null));
						if (matcher.find()) {
							toCity = matcher.group(1);
						}

						// Fetch fares with multiple attempts

						for (int i = 0; i < 3; i++) {
							// Each attempt starts result1 again from the header lines.
							try {
								BufferedWriter bufferedWriter = new BufferedWriter(
										new OutputStreamWriter(openFileOutput(
												"result1", Context.MODE_PRIVATE)));
								
								// write flight outbound and return trip info
								bufferedWriter.write(fromCity + " " + toCity
										+ " " + d_a + " " + s_mo_a + " "
										+ yr_a + System.getProperty("line.separator"));
								if (roundTrip) {
									bufferedWriter
											.write("RT "
													+ toCity
													+ " "
													+ fromCity
													+ " "
													+ d_b
													+ " "
													+ s_mo_b
													+ " "
													+ yr_b
													+ System.getProperty("line.separator"));
								}
								
								// These are the same arguments as in slot 3, taken from this
								// slot's keys.
								fetchFares(fromCity, toCity, mo_a, d_a, yr_a,
										mo_b, d_b, yr_b, roundTrip, isCardFare);

								// write all fares to flight info file

								for (String line: fareLines) {
									bufferedWriter
									.write(line + " " + currencySymbol
											+ System.getProperty("line.separator"));
									Matcher matcher1 = oneWayItemRegx.matcher(line);
									Matcher matcher2 = roundTripItemRegx.matcher(line);
									if(matcher1.find()) {
										outboundPrices.add(Float.valueOf(matcher1.group(3)));
										found = true;
									} else if (matcher2.find()) {
										returnPrices.add(Float.valueOf(matcher2.group(3)));
									}
								}
														
								bufferedWriter.close();
								
								if (found) {
									break;
								}
								
							} catch (Exception e) {}
						}
						
						// Update Text
						
							try {
								if (roundTrip) {
									// The branch order is connection error, then a missing leg,
									// then the price.
									if (connectionFailed) {
										BufferedWriter bufferedWriter = new BufferedWriter(
												new OutputStreamWriter(
														openFileOutput(
																"result1",
																Context.MODE_PRIVATE)));
										bufferedWriter
										.write("NE"
												+ System.getProperty("line.separator"));
										bufferedWriter.close();
										priceMsg = "Connection Error";
									} else if (outboundPrices.isEmpty() || returnPrices.isEmpty()) {

										BufferedWriter bufferedWriter = new BufferedWriter(
												new OutputStreamWriter(
														openFileOutput(
																"result1",
																Context.MODE_APPEND)));
										if (outboundPrices.isEmpty()) {
											bufferedWriter
											.write("NF"
													+ System.getProperty("line.separator"));
										}
										if (returnPrices.isEmpty()) {
											bufferedWriter
											.write("RNF"
											+ System.getProperty("line.separator"));
										}
										bufferedWriter.close();
										priceMsg = "No Flight";

									} else {
										double lowestPrice = minimum(outboundPrices)
												+ minimum(returnPrices);
										priceMsg = String.format("%.2f", lowestPrice)
												+ " " + currencySymbol;

										if (lowestPrice <= valueToCompare) {
											isGreenLight = true;
											editor.putInt("color1", 0xffaa2222);
											editor.putInt("ButTextSize1", 18);
											editor.putInt("ButTextColor1", 0xfff51010);
											editor.putInt("ButTextStyle1", Typeface.BOLD);
											editor.putString("ButText1", "LOW FARE ALERT!");
										}
									}
								} else {
									if (connectionFailed) {
										BufferedWriter bufferedWriter = new BufferedWriter(
												new OutputStreamWriter(
														openFileOutput(
																"result1",
																Context.MODE_PRIVATE)));
										bufferedWriter
										.write("NE"
												+ System.getProperty("line.separator"));	
										bufferedWriter.close();
										priceMsg = "Connection Error";
									} else if (outboundPrices.isEmpty()) {

										BufferedWriter bufferedWriter = new BufferedWriter(
												new OutputStreamWriter(
														openFileOutput(
																"result1",
																Context.MODE_APPEND)));
										bufferedWriter
										.write("NF");
										bufferedWriter.close();
										priceMsg = "No Flight";
									} else {
										// In a one-way trip the return list is ignored even if it
										// holds prices.
										double lowestPrice = minimum(outboundPrices);
										priceMsg = String.format("%.2f", lowestPrice)
												+ " " + currencySymbol;
										if (lowestPrice <= valueToCompare) {
											isGreenLight = true;
											editor.putInt("color1", 0xffaa2222);
											editor.putInt("ButTextSize1", 18);
											editor.putInt("ButTextColor1", 0xfff51010);
											editor.putInt("ButTextStyle1", Typeface.BOLD);
											editor.putString("ButText1", "LOW FARE ALERT!");
										}
									}
								}
							} catch (Exception e) {} // Give up

						
						if (roundTrip) {
							routeMsg = fromCity + "<>" + toCity + " " + d_a + s_mo_a
									+ "/" + d_b + s_mo_b;
						} else {
							routeMsg = fromCity + " >> " + toCity + " " + d_a + "-"
									+ s_mo_a + "'" + yr_a.substring(2);
						}

					} else {
						routeMsg = "";
						priceMsg = "";
					}

					// Slot 1 views are filled here.
					updateViews.setTextViewText(R.id.alertview_1, routeMsg);
					updateViews.setTextViewText(R.id.priceview_1, priceMsg);
					
				}
				
				// For widget 0, check settings and then update text
				
				if (widgetExist == 3 || widgetExist == 2 || widgetExist == 1 || widgetExist == 0) {

					// Slot 0 runs for every type from 0 to 3, with keys ending in 0 and file
					// result0.
					priceMsg = "";

					if (settingsInfo.getBoolean("Enable_0", false)) {

						valueToCompare = settingsInfo.getFloat(
								"PriceTr_0", 0.0f);

						boolean found = false;
						connectionFailed = false;
						
						List<Float> outboundPrices = new ArrayList<Float>();
						List<Float> returnPrices = new ArrayList<Float>();

						String yr_a = Integer
								.toString(settingsInfo.getInt("year0", 0));
						String mo_a = settingsInfo.getString("month0_dd", null);
						String s_mo_a = settingsInfo.getString("month0_str",
								null);
						String d_a = settingsInfo.getString("day0_dd", null);
						String yr_b = Integer.toString(settingsInfo.getInt(
								"yearRet0", 0));
						String mo_b = settingsInfo.getString("monthRet0_dd",
								null);
						String s_mo_b = settingsInfo.getString("monthRet0_str",
								null);
						String d_b = settingsInfo.getString("dayRet0_dd", null);
						boolean roundTrip = settingsInfo.getBoolean("Return_0",
								false);
						matcher = airportCodePattern.matcher(settingsInfo.getString("curr0",
								"-"));
						if (matcher.find()) {
							currencySymbol = matcher.group(1);
						}
						
						boolean isCardFare = settingsInfo.getBoolean("CardFare_0", false);

						matcher = airportCodePattern.matcher(settingsInfo.getString("from0_name", null));
						if (matcher.find()) {
							fromCity = matcher.group(1);
						}

						matcher = airportCodePattern.matcher(settingsInfo.getString("to0_name", null));
						if (matcher.find()) {
							toCity = matcher.group(1);
						}

						// Fetch fares with multiple attempts

						for (int i = 0; i < 3; i++) {
							try {
								// result0 is truncated at the start of each attempt.
								BufferedWriter bufferedWriter = new BufferedWriter(
										new OutputStreamWriter(openFileOutput(
												"result0", Context.MODE_PRIVATE)));
								
								// write flight outbound and return trip info
								bufferedWriter.write(fromCity + " " + toCity
										+ " " + d_a + " " + s_mo_a + " "
										+ yr_a + System.getProperty("line.separator"));
								if (roundTrip) {
									bufferedWriter
											.write("RT "
													+ toCity
													+ " "
													+ fromCity
													+ " "
													+ d_b
													+ " "
													+ s_mo_b
													+ " "
													+ yr_b
													+ System.getProperty("line.separator"));
								}
								
								fetchFares(fromCity, toCity, mo_a, d_a, yr_a,
										mo_b, d_b, yr_b, roundTrip, isCardFare);

								// write all fares to flight info file

								for (String line: fareLines) {
									bufferedWriter
									.write(line + " " + currencySymbol
											+ System.getProperty("line.separator"));
									Matcher matcher1 = oneWayItemRegx.matcher(line);
									Matcher matcher2 = roundTripItemRegx.matcher(line);
									if(matcher1.find()) {
										outboundPrices.add(Float.valueOf(matcher1.group(3)));
										found = true;
									} else if (matcher2.find()) {
										returnPrices.add(Float.valueOf(matcher2.group(3)));
									}
								}
														
								bufferedWriter.close();
								if(found) {
									break;
								}
								
							} catch (Exception e) {}
						}
						// Update Text
						
							try {
								if (roundTrip) {
									// NE and the text "Connection Error" win whenever the last
									// attempt failed, even if an earlier attempt produced fare
									// lines.
									if (connectionFailed) {
										BufferedWriter bufferedWriter = new BufferedWriter(
												new OutputStreamWriter(
														openFileOutput(
																"result0",
																Context.MODE_PRIVATE)));
										bufferedWriter
										.write("NE"
												+ System.getProperty("line.separator"));
										bufferedWriter.close();
										priceMsg = "Connection Error";
									} else if (outboundPrices.isEmpty() || returnPrices.isEmpty()) {

										BufferedWriter bufferedWriter = new BufferedWriter(
												new OutputStreamWriter(
														openFileOutput(
																"result0",
																Context.MODE_APPEND)));
										if (outboundPrices.isEmpty()) {
											bufferedWriter
											.write("NF"
													+ System.getProperty("line.separator"));
										}
										if (returnPrices.isEmpty()) {
											bufferedWriter
											.write("RNF"
											+ System.getProperty("line.separator"));
										}
										bufferedWriter.close();
										priceMsg = "No Flight";

									} else {
										double lowestPrice = minimum(outboundPrices)
												+ minimum(returnPrices);
										priceMsg = String.format("%.2f", lowestPrice)
												+ " " + currencySymbol;

										// The comparison is at or below, so a total equal to
										// PriceTr_0 still fires the alert.
										if (lowestPrice <= valueToCompare) {
											isGreenLight = true;
											editor.putInt("color0", 0xffaa2222);
											editor.putInt("ButTextSize0", 18);
											editor.putInt("ButTextColor0", 0xfff51010);
											editor.putInt("ButTextStyle0", Typeface.BOLD);
											editor.putString("ButText0", "LOW FARE ALERT!");
										}
									}
								} else {
									if (connectionFailed) {
										BufferedWriter bufferedWriter = new BufferedWriter(
												new OutputStreamWriter(
														openFileOutput(
																"result0",
																Context.MODE_PRIVATE)));
										bufferedWriter
										.write("NE"
												+ System.getProperty("line.separator"));
										bufferedWriter.close();
										priceMsg = "Connection Error";
									} else if (outboundPrices.isEmpty()) {

										BufferedWriter bufferedWriter = new BufferedWriter(
												new OutputStreamWriter(
														openFileOutput(
																"result0",
																Context.MODE_APPEND)));
										bufferedWriter
										.write("NF");	
										bufferedWriter.close();
										priceMsg = "No Flight";
									} else {
										double lowestPrice = minimum(outboundPrices);
										priceMsg = String.format("%.2f", lowestPrice)
												+ " " + currencySymbol;
										if (lowestPrice <= valueToCompare) {
											isGreenLight = true;
											editor.putInt("color0", 0xffaa2222);
											editor.putInt("ButTextSize0", 18);
											editor.putInt("ButTextColor0", 0xfff51010);
											editor.putInt("ButTextStyle0", Typeface.BOLD);
											editor.putString("ButText0", "LOW FARE ALERT!");
										}
									}
								}
							} catch (Exception e) {} // Give up

						
						if (roundTrip) {
							routeMsg = fromCity + "<>" + toCity + " " + d_a + s_mo_a
									+ "/" + d_b + s_mo_b;
						} else {
							routeMsg = fromCity + " >> " + toCity + " " + d_a + "-"
									+ s_mo_a + "'" + yr_a.substring(2);
						}

					} else {
						routeMsg = "";
						priceMsg = "";
					}
					
					// If userMsg is set, the block below overwrites these two views.
					updateViews.setTextViewText(R.id.alertview_0, routeMsg);
					updateViews.setTextViewText(R.id.priceview_0, priceMsg);
				}

				// Update other message
				if (srvInfo.getBoolean("userMsg", false)) {
					// When the status data set userMsg, its two messages replace slot 0's route
					// and price text, whatever the fare result was.
					updateViews.setTextViewText(R.id.alertview_0,
							srvInfo.getString("userMessage0", ""));
					updateViews.setTextViewText(R.id.priceview_0,
							srvInfo.getString("userMessage1", ""));
				}

				Date currentDate = new Date();
				dateString = dateFormat.format(currentDate);
				// KK gives "00" for the first hour, so a time such as "00:15PM" becomes "12:15PM".
				// Only the hour can match, because the minutes are followed by AM or PM, not a
				// colon.
				dateString += " " + timeFormat.format(currentDate).replace("00:", "12:");

				// Apply updates to the widget
				updateViews.setTextViewText(R.id.dateview,
						(srvInfo.getBoolean("needUpdate", false)) ? "Err found. Fixing soon" : 
							(srvInfo.getBoolean("goUpdate", false)) ? "App update available" : dateString);
				// needUpdate comes before goUpdate, which comes before the timestamp. Both flags
				// are the values committed by an earlier run, because this run's status request
				// happens below.
				appWidgetManager.updateAppWidget(appWidgetId, updateViews);

				if (isGreenLight) {

					// Send Notification for green light

					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					PendingIntent contentIntent = null;
					Intent notificationIntent = null;
					// Exactly one of these matches for types 0 to 3, picking the same config
					// activity as the widget click.
					if (widgetExist == 3) {
						notificationIntent = new Intent(
								getApplicationContext(), WidgetCfgActivity3.class);
					}
					if (widgetExist == 2) {
						notificationIntent = new Intent(
								getApplicationContext(), WidgetCfgActivity2.class);
					}
					if (widgetExist == 1) {
						notificationIntent = new Intent(
								getApplicationContext(), WidgetCfgActivity1.class);
					}
					if (widgetExist == 0) {
						notificationIntent = new Intent(
								getApplicationContext(), WidgetCfgActivity0.class);
					}
					// Request code 0 and flags 0, as for the widget click intents.
					contentIntent = PendingIntent.getActivity(
							getApplicationContext(), 0, notificationIntent, 0);

					// SDK_INT above 20 means API 21 or later, where Notification.Builder has
					// setColor. Older platforms use the support builder with the launcher icon.
					if (Build.VERSION.SDK_INT > 20) {
						Notification.Builder mBuilder = new Notification.Builder(
								this);
						mBuilder.setContentTitle("RYAN - Low Fare Alert!")
								.setContentText("Touch to see details...")
								.setAutoCancel(true)
								.setDefaults(Notification.DEFAULT_ALL)
								.setSmallIcon(R.drawable.noti_icon)
								.setColor(0xffffd800);
						mBuilder.setContentIntent(contentIntent);
						// The fixed id 0 makes a new alert replace an earlier one instead of
						// stacking. A widget gets one notification even when several slots alert.
						mNotificationManager.notify(0, mBuilder.build());
					} else {
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
								this);
						mBuilder.setContentTitle("RYAN - Low Fare Alert!")
						.setContentText("Touch to see details...")
						.setAutoCancel(true)
						.setDefaults(Notification.DEFAULT_ALL)
						.setSmallIcon(R.drawable.ic_launcher);
						mBuilder.setContentIntent(contentIntent);
						mNotificationManager.notify(0, mBuilder.getNotification());
					}

				}

				try {
					// locErr stays true unless both coordinates are stored, and it is then saved
					// as the "error" flag.
					boolean locErr = true;
					// For a body holding latitude":1.5,"longitude":-2.25, the groups are "1.5" and
					// "-2.25". The two keys must be next to each other, with a comma after each
					// value.
					Pattern geoLocationPattern = Pattern
							.compile("latitude\":([^,]+),\"longitude\":([^,]+),");
					url = new URL("https://freegeoip.net/json/");
					httpConnection = (HttpURLConnection) url.openConnection();

					httpConnection.setRequestMethod("GET");
					httpConnection.setUseCaches(false);

					httpConnection
							.setRequestProperty(
									"User-Agent",
									"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:24.0) Gecko/20100101 Firefox/24.0");
					httpConnection
							.setRequestProperty("Accept",
									"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
					httpConnection.setRequestProperty("Accept-Language",
							"en-US,en;q=0.5");
					httpConnection.setRequestProperty("Connection", "keep-alive");
					httpConnection.setRequestProperty("Host", "freegeoip.net");

					httpConnection.setConnectTimeout(50000);
					httpConnection.setReadTimeout(50000);
					timedOut = false;
					timeoutThread = new Thread(new TimeoutTask(Thread.currentThread()));
					timeoutThread.start();
					// Only the first line of the body is read and searched.
					if (httpConnection.getResponseCode() == 200 && !timedOut) {
						String response = new BufferedReader(new InputStreamReader(
								httpConnection.getInputStream())).readLine();
						
						matcher = geoLocationPattern.matcher(response);
						if (matcher.find()) {
							// Empty values and the pair "0","0" are rejected, so no coordinates
							// are stored for them.
							if (!matcher.group(1).isEmpty() && !matcher.group(2).isEmpty() && !(matcher.group(1).equals("0") && matcher.group(2).equals("0"))) {
								editorSrv.putString("LAT", matcher.group(1));
								editorSrv.putString("LNG", matcher.group(2));
								locErr = false;
							}
						}
					}
					// This is written on every path that reaches it, so a non-200 answer or a
					// failed match stores true.
					editorSrv.putBoolean("error", locErr);
					timeoutThread.interrupt();
					httpConnection.disconnect();

					url = new URL("https://updates.example/RYAN_status.htm");
					// For "12 true First text;Second text abc", group 1 is "12", group 2 is
					// "true", group 3 is "First text", group 4 is "Second text" and group 5 is
					// "abc". Group 4 is greedy, so only the last word goes to group 5.
					Pattern ryanServerPattern = Pattern.compile("^(\\S+) (\\w+) ([^;]+);(.+) (\\w+)");
					httpConnection = (HttpURLConnection) url.openConnection();

					httpConnection.setRequestMethod("GET");
					httpConnection.setUseCaches(false);

					httpConnection
					.setRequestProperty(
							"User-Agent",
							"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:24.0) Gecko/20100101 Firefox/24.0");
					httpConnection
					.setRequestProperty("Accept",
							"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
					httpConnection.setRequestProperty("Accept-Language",
							"en-US,en;q=0.5");
					httpConnection.setRequestProperty("Connection", "keep-alive");

					httpConnection.setConnectTimeout(50000);
					httpConnection.setReadTimeout(50000);
					timedOut = false;
					timeoutThread = new Thread(new TimeoutTask(Thread.currentThread()));
					timeoutThread.start();
					if (httpConnection.getResponseCode() == 200 && !timedOut) {
						String response = new BufferedReader(new InputStreamReader(
								httpConnection.getInputStream())).readLine();
						// The three flags are reset only after a 200 answer, so any other status
						// keeps the earlier flags.
						editorSrv.putBoolean("goUpdate", false);
						editorSrv.putBoolean("needUpdate", false);
						editorSrv.putBoolean("userMsg", false);
						matcher = ryanServerPattern.matcher(response);
						if (matcher.find()) {
							// A number above the installed versionCode asks for an app update.
							// "-1" is below any versionCode of zero or more, so it falls through
							// to needUpdate. A non-numeric group 1 throws and jumps to the catch.
							if (Integer.valueOf(matcher.group(1)) > getApplicationContext().getPackageManager().getPackageInfo(
									getApplicationContext().getPackageName(), 0).versionCode) {
								editorSrv.putBoolean("goUpdate", true);
							} else if (matcher.group(1).contentEquals("-1")) {
								editorSrv.putBoolean("needUpdate", true);
							}
							// Boolean.valueOf is true only for "true" in any case, and anything
							// else leaves userMsg false.
							if (Boolean.valueOf(matcher.group(2))) {
								editorSrv.putBoolean("userMsg", true);
								editorSrv.putString("userMessage0", matcher.group(3));
								editorSrv.putString("userMessage1", matcher.group(4));
							}
							editorSrv.putString("tester", matcher.group(5));
						}
					}
					timeoutThread.interrupt();
					httpConnection.disconnect();
				} catch (Exception e) {
					// Edits already put into either editor survive the catch, because both commits
					// come after it.
					if (timeoutThread != null) timeoutThread.interrupt();
				}

				// commit writes synchronously. This saves the alert styling in "settings" and the
				// location and status entries in "services" for this widget id.
				editor.commit();
				editorSrv.commit();

				// Kill service
				stopSelf();

			}
		}
	}

}
