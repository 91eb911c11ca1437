// Stand-in for the MPAndroidChart library (not served here), written from its callers in the app.
package com.github.mikephil.charting.components;

/** What the X and Y axes share. This stand-in draws no grid or axis lines, only X labels. */
public abstract class AxisBase extends ComponentBase {

    private boolean drawLabels = true;

    public void setDrawGridLines(boolean enabled) {
        // no grid lines are drawn
    }

    public void setDrawAxisLine(boolean enabled) {
        // no axis line is drawn
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }
}
