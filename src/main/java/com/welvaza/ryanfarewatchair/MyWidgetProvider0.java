/*
 * Fills the inherited fields widgetType, cfgActivity, layout and layoutId for widget type 0, using
 * WidgetCfgActivity0 and the widget_layout0 resources.
 */
package com.welvaza.ryanfarewatchair;

/**
 * Entry point for Widget ID 0.
 * <p/>
 * MyWidgetProvider0 determines routes on widget with ID 0.
 * Adding a widget will force user to configure route via WidgetCfgActivity0.
 */

public class MyWidgetProvider0 extends MyWidgetProvider2 {

    public MyWidgetProvider0() {
        widgetType = 0;
        cfgActivity = WidgetCfgActivity0.class;
        layout = R.layout.widget_layout0;
        layoutId = R.id.widget_layout0_id;
    }
}
