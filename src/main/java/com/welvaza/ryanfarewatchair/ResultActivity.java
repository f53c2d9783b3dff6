/*
 * Shows the stored fare-check results for one route as swipeable pages. onCreate reads that
 * route's result file into resultLines and uses the settings preference to decide whether a
 * second, return page exists. The pager adapter then builds each page by matching every stored
 * line against patterns chosen for that page. While open, the activity writes flags to the shared
 * control preferences: ResViewActive is set on create and cleared on stop, and serviceLock is
 * cleared on stop and set on destroy. The swipe-arrow animation is prepared while the first page
 * is built and started when the window gains focus.
 */
package com.welvaza.ryanfarewatchair;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ResultActivity is an elaborate view to display a historical list of fare checking result.
 */

public class ResultActivity extends Activity {

    // Declare variables
    ViewPager pager;
    /**
     * Layout for each page, in the same order as the pager positions; its length is the page count
     * the adapter reports.
     */
    int[] pageLayouts;
    List<Integer> pageLayoutIds = new ArrayList<Integer>();
    List<String> resultLines = new ArrayList<String>();
    /**
     * Only the connection-error pattern is fixed here; instantiateItem reassigns the other three
     * for whichever page it is building, so they hold the patterns of the last page built.
     */
    Pattern flightPattern, notFoundPattern, connectionErrorPattern = Pattern.compile("^NE$"), routePattern;
    Boolean hasReturnPage = false;
    /**
     * Set only when page 0 is built for a route that has a return page; animation stays null until
     * then, so this flag guards its use.
     */
    Boolean animationReady = false;
    AnimationDrawable animation;
    /**
     * Shared counters: rowIndex counts fare rows on the page being built and is reset for each
     * page, while entryIndex serves as the loop index in both onCreate and instantiateItem.
     */
    int rowIndex, entryIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        SharedPreferences control = getSharedPreferences("control", Context.MODE_PRIVATE);
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor etor = control.edit(); // Editor control preference
        etor.putBoolean("ResViewActive", true); // No widget update should take place
        etor.commit();

        // The caller passes the route number in the route extra; it selects both the result file,
        // so route 2 reads result2, and the Return_ setting key checked below.
        Bundle extras = getIntent().getExtras();

        resultLines.clear();
        pageLayoutIds.clear();
        // If opening or reading fails, resultLines keeps whatever was read before the failure,
        // possibly nothing; an empty list later shows the no-result message on every page.
        try {
            BufferedReader is = new BufferedReader(new InputStreamReader(openFileInput("result" +
                    Integer.toString(extras.getInt("route")))));
            String line;
            while ((line = is.readLine()) != null)
                resultLines.add(line);

            is.close();
        } catch (Exception e) {
        }
        super.onCreate(savedInstanceState);
        // Always inflate this view.
        pageLayoutIds.add(R.layout.result_view);
        // Check if return journey is available, then inflate the view.
        if (settings.getBoolean("Return_" + Integer.toString(extras.getInt("route")), false)) {
            hasReturnPage = true;
            pageLayoutIds.add(R.layout.result_view);
        }
        // Copy the list into an array so getCount and instantiateItem can index pages directly;
        // there are always one or two pages.
        pageLayouts = new int[pageLayoutIds.size()];
        for (entryIndex = 0; entryIndex < pageLayoutIds.size(); entryIndex++)
            pageLayouts[entryIndex] = pageLayoutIds.get(entryIndex);

        setContentView(R.layout.result_swipe);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ResultPagerAdapter(this));

    }

    @Override
    protected void onDestroy() {
        SharedPreferences control = getSharedPreferences("control", Context.MODE_PRIVATE);
        SharedPreferences.Editor etor = control.edit(); // Editor control preference
        // On finish this runs after onStop, so serviceLock is left true once the screen is gone,
        // while a stop without destroy leaves it false.
        etor.putBoolean("serviceLock", true);
        etor.commit();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        SharedPreferences control = getSharedPreferences("control", Context.MODE_PRIVATE);
        SharedPreferences.Editor etor = control.edit(); // Editor control preference
        // Cleared together with ResViewActive, so an activity that is stopped but not destroyed
        // lets updates run again.
        etor.putBoolean("serviceLock", false);
        etor.putBoolean("ResViewActive", false); // Allow update from now on
        etor.commit();
        super.onStop();
    }


    // Start the swipe hint animation once the window has focus.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // animation is assigned only when the outbound page of a two-page result is built, so the
        // flag must be checked before starting it.
        if (animationReady)
            animation.start();
    }

    /**
     * Builds pages on demand; each page's root view doubles as the key object handed back to the
     * pager.
     */
    class ResultPagerAdapter extends PagerAdapter {
        Context context;
        private LayoutInflater inflater;

        // Class Constructor
        ResultPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }


        @Override
        public int getCount() {
            return pageLayouts.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Declare Variables
            TextView originTxt;
            TextView destinationTxt;
            TextView dateTxt;
            TextView messageTxt;
            ViewGroup pageContainer;
            // Inflate without attaching to the container; the view is added explicitly once all
            // its text is filled in.
            pageContainer = (ViewGroup) inflater.inflate(pageLayouts[position], container,
                    false);
            // Locate the TextView in result_view.xml
            originTxt = (TextView) pageContainer.findViewById(R.id.origin);
            destinationTxt = (TextView) pageContainer.findViewById(R.id.destination);
            dateTxt = (TextView) pageContainer.findViewById(R.id.flightdate);
            messageTxt = (TextView) pageContainer.findViewById(R.id.result_layout);

            rowIndex = 0; // Counter to keep track of each result row
            // Outbound lines carry no prefix and return lines start with RT, so the outbound
            // flight pattern never matches a return line and each page lists only its own
            // direction.
            if (position == 0) {
                // Do regex for Outbounds flight data
                flightPattern = Pattern.compile(
                        "^(\\d\\d:\\d\\d)\\s(\\d\\d:\\d\\d)\\s(.+)$");
                notFoundPattern = Pattern.compile("^NF$");
                routePattern = Pattern.compile("^([A-Z][A-Z][A-Z])\\s([A-Z][A-Z][A-Z])\\s(\\d\\d \\w\\w\\w\\s\\d\\d\\d\\d)$");
            } else {
                // Do regex for Returns flight data
                flightPattern = Pattern.compile(
                        "^RT\\s(\\d\\d:\\d\\d)\\s(\\d\\d:\\d\\d)\\s(.+)$");
                notFoundPattern = Pattern.compile("^RNF$");
                routePattern = Pattern.compile(
                        "^RT\\s([A-Z][A-Z][A-Z])\\s([A-Z][A-Z][A-Z])\\s(\\d\\d\\s\\w\\w\\w\\s\\d\\d\\d\\d)$"); // Extra 'RT' to the regex recall.
            }
            // An empty list means there was no readable result file.
            if (!resultLines.isEmpty()) {
                for (entryIndex = 0; entryIndex < resultLines.size(); entryIndex++) {
                    Matcher m1 = flightPattern.matcher(resultLines.get(entryIndex));
                    Matcher m2 = notFoundPattern.matcher(resultLines.get(entryIndex));
                    Matcher m3 = connectionErrorPattern.matcher(resultLines.get(entryIndex));
                    Matcher m4 = routePattern.matcher(resultLines.get(entryIndex));
                    // Checks run in the order not-found, connection error, fare row, route header;
                    // a line that matches none of them is skipped.
                    if (m2.find()) {
                        // NF
                        messageTxt.setText("");
                    } else if (m3.find()) {
                        // NE
                        messageTxt.setText("Connection Error.");
                    } else if (m1.find()) {
                        // Actual fare result
                        int resid1 = context.getResources().getIdentifier("lista" + rowIndex, "id",
                                context.getPackageName());
                        int resid2 = context.getResources().getIdentifier("listb" + rowIndex, "id",
                                context.getPackageName());
                        int resid3 = context.getResources().getIdentifier("listc" + rowIndex, "id",
                                context.getPackageName());
                        int resid4 = context.getResources().getIdentifier("listd" + rowIndex, "id",
                                context.getPackageName());
                        // getIdentifier returns 0 for a missing name, so a page holds only as many
                        // fare lines as the layout defines lista/listb/listc/listd rows; the rest
                        // are left out.
                        if (resid1 == 0) continue;
                        TextView listA = (TextView) pageContainer.findViewById(resid1);
                        TextView listB = (TextView) pageContainer.findViewById(resid2);
                        TextView listC = (TextView) pageContainer.findViewById(resid3);
                        TextView listD = (TextView) pageContainer.findViewById(resid4);
                        // Set text size
                        listA.setTextSize(Integer.valueOf(context.getResources().getString(R.dimen.textAppearanceMed).replace(".0sp","")));
                        listB.setTextSize(Integer.valueOf(context.getResources().getString(R.dimen.textAppearanceMed).replace(".0sp","")));
                        listC.setTextSize(Integer.valueOf(context.getResources().getString(R.dimen.textAppearanceMed).replace(".0sp","")));
                        listD.setTextSize(Integer.valueOf(context.getResources().getString(R.dimen.textAppearanceMed).replace(".0sp","")));
                        // Set background colour
                        listA.setBackgroundColor(((rowIndex & 1) == 1) ? 0xffceebff : 0xffadddff);
                        listB.setBackgroundColor(((rowIndex & 1) == 1) ? 0xffceebff : 0xffadddff);
                        listC.setBackgroundColor(((rowIndex & 1) == 1) ? 0xffceebff : 0xffadddff);
                        listD.setBackgroundColor(((rowIndex & 1) == 1) ? 0xffceebff : 0xffadddff);
                        // Update TextValue
                        listA.setText(padTwoDigits(rowIndex + 1)); // Flight# always starts at 1
                        listB.setText(m1.group(1));  // Departure Time
                        listC.setText(m1.group(2));  // Arrival Time
                        listD.setText(m1.group(3));  // Flight Fare
                        rowIndex++;
                    } else if (m4.find()) {
                        // Origin, Destination and Date
                        originTxt.setText(m4.group(1));
                        destinationTxt.setText(m4.group(2));
                        dateTxt.setText(m4.group(3));
                        // Only the outbound page of a two-page result shows the direction label
                        // and the swipe hint; a single-page result shows neither.
                        if ((position == 0) && (hasReturnPage)) {
                            TextView direction = (TextView) pageContainer.findViewById(R.id.direction);
                            ImageView animImage = (ImageView) pageContainer.findViewById(R.id.swipeArrow);
                            // The drawable set as the background is the animation itself; it is
                            // kept in the field so onWindowFocusChanged can start it.
                            animImage.setBackgroundResource(R.drawable.swipe);
                            animation = (AnimationDrawable) animImage.getBackground();
                            direction.setText("Outbounds:");
                            animationReady = true;
                        } else if (position == 1) {
                            TextView direction = (TextView) pageContainer.findViewById(R.id.direction);
                            direction.setText("Returns:");
                        }
                    }
                }
            } else {
                // If there is no result file at all.
                messageTxt.setText("No fare checking has been done so far. Please check back later...");
            }
            // Add the view to the ViewPage
            container.addView(pageContainer);

            return pageContainer;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // simple remove view from container
            container.removeView((View) object);
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so comparing by identity is enough.
            return view == object;
        }

        /**
         * Pads to two digits: 5 gives 05, while 12 stays 12.
         */
        String padTwoDigits(int ct) {
            if (ct < 10)
                return "0" + Integer.toString(ct);
            else
                return Integer.toString(ct);
        }
    }

}
