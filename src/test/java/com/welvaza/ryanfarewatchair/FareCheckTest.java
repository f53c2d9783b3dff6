/*
 * Configures one-route and multi-route widgets on screen and lets the save start a fare check. The
 * check runs against a StandInServer serving files from a temporary directory. The tests then read
 * the widget texts, the per-route result files, the notification and the stored settings. Each
 * test gets fresh copies of the data files, so it may rewrite or delete a file, or stop the
 * server, to produce a failure. A result file holds a header line per direction and one line per
 * fare, or a short code such as NE, NF or RNF.
 */
package com.welvaza.ryanfarewatchair;

import static com.welvaza.ryanfarewatchair.Launcher.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The fare check against the stand-in servers, from a configuration saved on screen. */
@RunWith(RobolectricTestRunner.class)
public class FareCheckTest {

    private Path data;
    private StandInServer server;

    /**
     * Copies the timetable, geo and status files from stubs/data into a new temporary directory,
     * so one test's edits never reach the originals or another test.
     */
    @Before
    public void startServers() throws Exception {
        data = Files.createTempDirectory("standin");
        for (String name : Arrays.asList("timetable.txt", "geo.txt", "RYAN_status.htm")) {
            Files.copy(Paths.get("stubs/data", name), data.resolve(name));
        }
        server = new StandInServer(data);
    }

    @After
    public void stopServers() {
        server.stop();
    }

    /**
     * Reads the route's result file from the app's files directory. A route never checked yields
     * an empty list rather than an error.
     */
    private static List<String> result(int route) throws IOException {
        File file = new File(app().getFilesDir(), "result" + route);
        return file.exists() ? Files.readAllLines(file.toPath()) : Collections.<String>emptyList();
    }

    /**
     * The notification posted with id 0, or null when none was posted.
     */
    private static Notification alert() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(0);
    }

    /** A one-route widget, DUB to STN on Friday 15 Jan 2027, saved and checked once. */
    private static int checkDublinStansted(String priceTarget, boolean cardFare) {
        // Shared set-up: DUB to STN on route 0 with the given target and card-fare box. The
        // assertion expects the save to have started exactly one fare check.
        int id = placeWidget(0);
        Activity screen = openScreen(0, id);
        fillRoute(screen, 0, airport("DUB"), airport("STN"), priceTarget);
        ((CheckBox) view(screen, "st_cardFareBox")).setChecked(cardFare);
        pickDate(screen, "st_date", 2027, 1, 15);
        save(screen);
        assertEquals(1, runStartedServices());
        return id;
    }

    @Test
    public void oneWayShowsTheLowestFareAndWritesEveryFare() throws IOException {
        int id = checkDublinStansted("10", true);
        assertEquals("DUB >> STN 15-Jan'27", widgetText(id, R.id.alertview_0));
        // With the card-fare box ticked the lowest fare is 25.49, above the target of 10, so no
        // notification is posted.
        assertEquals("25.49 EUR", widgetText(id, R.id.priceview_0));
        assertTrue(widgetText(id, R.id.dateview).matches("\\d\\d-\\w{3}-\\d{4} \\d\\d:\\d\\d[AP]M"));
        List<String> lines = result(0);
        assertEquals("DUB STN 15 Jan 2027", lines.get(0));
        // One header line plus eight fare lines, in whatever order the check writes them, hence
        // the contains checks rather than position checks.
        assertEquals(1 + 8, lines.size());
        assertTrue(lines.contains("06:30 07:45 25.49 EUR"));
        assertTrue(lines.contains("18:40 19:55 81.59 EUR"));
        assertEquals(null, alert());
        assertFalse("LOW FARE ALERT!".equals(app().getSharedPreferences("settings", 0).getString("ButText0", "")));
    }

    @Test
    public void aFareAtOrUnderTheTargetRaisesTheAlert() {
        // Unticked, the lowest fare is 24.99, equal to the target. The at-or-under rule therefore
        // raises the notification and stores the alert text and colour for button 0.
        checkDublinStansted("24.99", false);
        assertEquals("RYAN - Low Fare Alert!", shadowOf(alert()).getContentTitle().toString());
        SharedPreferences settings = app().getSharedPreferences("settings", 0);
        assertEquals("LOW FARE ALERT!", settings.getString("ButText0", ""));
        assertEquals(0xfff51010, settings.getInt("ButTextColor0", 0));
    }

    @Test
    public void roundTripAddsTheCheapestReturn() throws IOException {
        int id = placeWidget(0);
        Activity screen = openScreen(0, id);
        fillRoute(screen, 0, airport("DUB"), airport("STN"), "0");
        ((CheckBox) view(screen, "st_returnBox")).setChecked(true);
        pickDate(screen, "st_date", 2027, 1, 15);
        pickDate(screen, "st_dateRet", 2027, 1, 20);
        save(screen);
        runStartedServices();

        assertEquals("DUB<>STN 15Jan/20Jan", widgetText(id, R.id.alertview_0));
        // The widget shows outbound plus return: 24.99 + 19.99 = 44.98.
        assertEquals("44.98 EUR", widgetText(id, R.id.priceview_0));
        List<String> lines = result(0);
        // The return header is the second line, and return fares carry an RT prefix.
        assertEquals("RT STN DUB 20 Jan 2027", lines.get(1));
        assertTrue(lines.contains("RT 08:20 09:35 19.99 EUR"));
        assertTrue(lines.contains("12:10 13:25 31.50 EUR"));
    }

    @Test
    public void noFlightThatDayMarksTheMissingLeg() throws IOException {
        int id = placeWidget(1);
        Activity screen = openScreen(1, id);
        // Route 0 asks for a day with no DUB to BVA flight. Route 1 finds an outbound on 18 Jan
        // but no return on 22 Jan.
        fillRoute(screen, 0, airport("DUB"), airport("BVA"), "0");
        pickDate(screen, "st_date", 2027, 1, 15);
        fillRoute(screen, 1, airport("DUB"), airport("BVA"), "0");
        ((CheckBox) view(screen, "nd_returnBox")).setChecked(true);
        pickDate(screen, "nd_date", 2027, 1, 18);
        pickDate(screen, "nd_dateRet", 2027, 1, 22);
        save(screen);
        runStartedServices();

        assertEquals("No Flight", widgetText(id, R.id.priceview_0));
        assertEquals(Arrays.asList("DUB BVA 15 Jan 2027", "NF"), result(0));
        assertEquals("No Flight", widgetText(id, R.id.priceview_1));
        List<String> lines = result(1);
        assertTrue(lines.contains("16:00 18:40 33.00 EUR"));
        // A missing return leaves the found outbound fares in the file and ends it with RNF, while
        // the widget still shows No Flight.
        assertEquals("RNF", lines.get(lines.size() - 1));
    }

    @Test
    public void noServerAnsweringIsAConnectionError() throws IOException {
        // With the server stopped before saving, the check writes only NE, while the route label
        // is still shown.
        server.stop();
        int id = checkDublinStansted("10", false);
        assertEquals("DUB >> STN 15-Jan'27", widgetText(id, R.id.alertview_0));
        assertEquals("Connection Error", widgetText(id, R.id.priceview_0));
        assertEquals(Collections.singletonList("NE"), result(0));
    }

    @Test
    public void aServerErrorIsAConnectionError() throws IOException {
        // Deleting the timetable makes the server fail the request instead of not answering, with
        // the same outcome as no server.
        Files.delete(data.resolve("timetable.txt"));
        int id = checkDublinStansted("10", false);
        assertEquals("Connection Error", widgetText(id, R.id.priceview_0));
        assertEquals(Collections.singletonList("NE"), result(0));
    }

    /** The fare check whose first fetch asks for a month that the server can't read, and fails. */
    static class FirstFetchFails extends UpdateWidgetService {
        /**
         * Counts fetchFares calls so that only the first one swaps in month 13.
         */
        int fetches;

        @Override
        void fetchFares(String from, String to, String month, String day, String year, String monthRet,
                String dayRet, String yearRet, boolean roundTrip, boolean cardFare) {
            super.fetchFares(from, to, fetches++ == 0 ? "13" : month, day, year, monthRet, dayRet, yearRet, roundTrip, cardFare);
        }
    }

    @Test
    public void aRetryThatFindsFaresClearsTheFailedFetch() throws IOException {
        int id = checkDublinStansted("10", false);
        Intent alarm = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        // Runs the alarm's saved intent through FirstFetchFails. The assertions expect a later
        // fetch in the same run to replace the failed one, leaving the full nine-line result and
        // 24.99.
        Robolectric.buildService(FirstFetchFails.class, alarm).create().get().onHandleIntent(alarm);
        assertEquals("24.99 EUR", widgetText(id, R.id.priceview_0));
        assertEquals(1 + 8, result(0).size());
    }

    @Test
    public void eachTypeFillsItsOwnRoutesAndEveryLowerOne() {
        int id = placeWidget(3);
        Activity screen = openScreen(3, id);
        fillRoute(screen, 0, airport("DUB"), airport("STN"), "0");
        pickDate(screen, "st_date", 2027, 1, 15);
        fillRoute(screen, 3, airport("KRK"), airport("STN"), "0");
        pickDate(screen, "th_date", 2027, 1, 16);
        save(screen);
        runStartedServices();

        // Routes 1 and 2 stay disabled, so their label views are empty, while route 3 shows its
        // own currency.
        assertEquals("24.99 EUR", widgetText(id, R.id.priceview_0));
        assertEquals("", widgetText(id, R.id.alertview_1));
        assertEquals("", widgetText(id, R.id.alertview_2));
        assertEquals("KRK >> STN 16-Jan'27", widgetText(id, R.id.alertview_3));
        assertEquals("39.99 PLN", widgetText(id, R.id.priceview_3));
    }

    @Test
    public void nothingRunsWhileTheServiceLockIsSet() {
        int id = checkDublinStansted("10", false);
        // Deleting result0 first means any check that ran would show up as the file reappearing.
        new File(app().getFilesDir(), "result0").delete();
        // Opening the screen from the widget sets serviceLock, and the alarm's check that follows
        // is expected to write nothing.
        tapWidget(id);
        assertTrue(app().getSharedPreferences("control", 0).getBoolean("serviceLock", false));
        fireAlarm();
        assertFalse(new File(app().getFilesDir(), "result0").exists());
    }

    @Test
    public void statusFileAndGeoLookupReachTheWidgetOnTheNextCheck() throws IOException {
        // The save's check reads this status file and the geo lookup. What it read shows only on
        // the following alarm's check.
        Files.write(data.resolve("RYAN_status.htm"), "2 true Fares are down;Book soon false\n".getBytes(StandardCharsets.UTF_8));
        int id = checkDublinStansted("10", false);
        SharedPreferences services = app().getSharedPreferences("services", 0);
        assertEquals("53.4264", services.getString("LAT", ""));
        assertEquals("-6.2499", services.getString("LNG", ""));
        fireAlarm();
        assertEquals("App update available", widgetText(id, R.id.dateview));
        assertEquals("Fares are down", widgetText(id, R.id.alertview_0));
        assertEquals("Book soon", widgetText(id, R.id.priceview_0));

        Files.write(data.resolve("RYAN_status.htm"), "-1 false none;none false\n".getBytes(StandardCharsets.UTF_8));
        // Two alarms, because of the same one-check lag: the first reads the new status and the
        // second shows it.
        fireAlarm();
        fireAlarm();
        assertEquals("Err found. Fixing soon", widgetText(id, R.id.dateview));
        assertEquals("DUB >> STN 15-Jan'27", widgetText(id, R.id.alertview_0));
    }
}
