/*
 * Fills the inherited fields widgetType, cfgActivity, layout and layoutId for widget type 1, using
 * WidgetCfgActivity1 and the widget_layout1 resources.
 */
package com.welvaza.ryanfarewatchair;

/**
 * Entry point for Widget ID 1.
 * <p/>
 * MyWidgetProvider1 determines routes on widget with ID 1.
 * Adding a widget will force user to configure route via WidgetCfgActivity1.
 */

public class MyWidgetProvider1 extends MyWidgetProvider2 {

    public MyWidgetProvider1() {
        widgetType = 1;
        cfgActivity = WidgetCfgActivity1.class;
        layout = R.layout.widget_layout1;
        layoutId = R.id.widget_layout1_id;
    }
}
