/*
 * Exercises the result pages opened from a route's details button on a configuration screen. Tests
 * write result files directly, replacing whatever a check wrote, then read rows from the pager's
 * pages by view id name. They cover the button dropping its alert text and colour, and the
 * outbound and return pages. They also cover the row limit, the failure and never-checked
 * messages, and the control flags held while the pages are open.
 */
package com.welvaza.ryanfarewatchair;

import static com.welvaza.ryanfarewatchair.Launcher.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A route's "View Fare Check Details" and the result pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class FareDetailsTest {

    private static void writeResult(int route, String lines) throws IOException {
        Files.write(new File(app().getFilesDir(), "result" + route).toPath(), lines.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Looks the id up by name, so one helper serves both pages and every numbered row such as
     * listd19.
     */
    private static String pageText(View page, String name) {
        int id = page.getResources().getIdentifier(name, "id", page.getContext().getPackageName());
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static View page(Activity results, int position) {
        return ((ViewPager) results.findViewById(R.id.pager)).getChildAt(position);
    }

    /**
     * Clicks the named button, expects it to have started ResultActivity, and builds that activity
     * from the same intent through setup.
     */
    private static ActivityController<ResultActivity> openDetails(Activity screen, String button) {
        click(screen, button);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ResultActivity.class, started).setup();
    }

    @Test
    public void detailsButtonResetsItsLookAndShowsTheRouteOutboundAndReturn() throws IOException {
        int id = placeWidget(1);
        Activity screen = openScreen(1, id);
        fillRoute(screen, 0, airport("BLL"), airport("STN"), "0");
        fillRoute(screen, 1, airport("DUB"), airport("STN"), "0");
        ((CheckBox) view(screen, "nd_returnBox")).setChecked(true);
        pickDate(screen, "nd_date", 2027, 1, 15);
        pickDate(screen, "nd_dateRet", 2027, 1, 20);
        save(screen);
        // Stored after saving, so the screen opened from the widget starts with route 1's button
        // in the alert state.
        app().getSharedPreferences("settings", 0).edit().putString("ButText1", "LOW FARE ALERT!")
                .putInt("ButTextColor1", 0xfff51010).commit();
        // Header lines, then fares. Lines prefixed RT go to the return page and the rest to the
        // outbound page.
        writeResult(1, "DUB STN 15 Jan 2027\nRT STN DUB 20 Jan 2027\n06:30 07:45 24.99 EUR\n"
                + "RT 08:20 09:35 19.99 EUR\n12:10 13:25 31.50 EUR\n");

        screen = tapWidget(id);
        assertEquals("LOW FARE ALERT!", text(screen, "nd_result"));
        // Opening the details puts the button and its stored settings back to the default text and
        // black.
        ActivityController<ResultActivity> details = openDetails(screen, "nd_result");
        Button button = view(screen, "nd_result");
        assertEquals("View Fare Check Details", button.getText().toString());
        assertEquals(Color.BLACK, button.getCurrentTextColor());
        SharedPreferences settings = app().getSharedPreferences("settings", 0);
        assertEquals("View Fare Check Details", settings.getString("ButText1", ""));
        assertEquals(Color.BLACK, settings.getInt("ButTextColor1", 0));

        View outbound = page(details.get(), 0);
        assertEquals("Outbounds:", pageText(outbound, "direction"));
        assertEquals("DUB", pageText(outbound, "origin"));
        assertEquals("STN", pageText(outbound, "destination"));
        assertEquals("15 Jan 2027", pageText(outbound, "flightdate"));
        // Rows are numbered from 01, and a row with no fare keeps empty text.
        assertEquals("01", pageText(outbound, "lista0"));
        assertEquals("06:30", pageText(outbound, "listb0"));
        assertEquals("07:45", pageText(outbound, "listc0"));
        assertEquals("24.99 EUR", pageText(outbound, "listd0"));
        assertEquals("02", pageText(outbound, "lista1"));
        assertEquals("31.50 EUR", pageText(outbound, "listd1"));
        assertEquals("", pageText(outbound, "lista2"));
        View back = page(details.get(), 1);
        assertEquals("Returns:", pageText(back, "direction"));
        assertEquals("STN", pageText(back, "origin"));
        assertEquals("08:20", pageText(back, "listb0"));
        assertEquals("19.99 EUR", pageText(back, "listd0"));
        assertEquals("", pageText(back, "lista1"));

        // ResViewActive is set while the pages are open and cleared when they are destroyed.
        // serviceLock, set when the widget was tapped, stays set.
        SharedPreferences control = app().getSharedPreferences("control", 0);
        assertTrue(control.getBoolean("ResViewActive", false));
        assertTrue(control.getBoolean("serviceLock", false));
        details.pause().stop().destroy();
        assertFalse(control.getBoolean("ResViewActive", true));
        assertTrue(control.getBoolean("serviceLock", false));
    }

    @Test
    public void faresBeyondTheLayoutsRowsAreLeftOut() throws IOException {
        Activity screen = openScreen(0, placeWidget(0));
        StringBuilder lines = new StringBuilder("DUB STN 15 Jan 2027\n");
        // Twenty-five fares, with hours wrapping at 24 and prices of 20 + i. Row 19 should hold
        // the twentieth fare, numbered 20, at 20 + 19 = 39.00.
        for (int i = 0; i < 25; i++) {
            lines.append(String.format("%02d:00 %02d:50 %d.00 EUR\n", i % 24, i % 24, 20 + i));
        }
        writeResult(0, lines.toString());
        View page = page(openDetails(screen, "st_result").get(), 0);
        assertEquals("20", pageText(page, "lista19"));
        assertEquals("39.00 EUR", pageText(page, "listd19"));
    }

    @Test
    public void aFailedCheckAndNoCheckAtAllSayWhy() throws IOException {
        Activity screen = openScreen(3, placeWidget(3));
        // Route 2's result is only NE, which gives a single page with the connection message.
        writeResult(2, "NE\n");
        View page = page(openDetails(screen, "rd_result").get(), 0);
        assertEquals("Connection Error.", pageText(page, "result_layout"));
        assertEquals(1, ((ViewPager) page.getParent()).getChildCount());

        // Route 3 has no result file in this test, so its page says that no check has run.
        page = page(openDetails(screen, "th_result").get(), 0);
        assertEquals("No fare checking has been done so far. Please check back later...", pageText(page, "result_layout"));
    }
}
