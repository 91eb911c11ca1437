// Stand-in for the MPAndroidChart library (not served here), written from its callers in the app.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

/** The horizontal axis: one label per bar, from the value formatter, drawn below the bars. */
public class XAxis extends AxisBase {

    public enum XAxisPosition { TOP, BOTTOM }

    private float textSize = 10f;
    private int textColor = Color.BLACK;
    private ValueFormatter valueFormatter;

    public void setPosition(XAxisPosition position) {
        // labels are always drawn below the bars
    }

    public void setGranularity(float granularity) {
        // one label per bar: bars sit on whole x values
    }

    public void setGranularityEnabled(boolean enabled) {
        // as setGranularity
    }

    /** Text size in dp. */
    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** The formatter last set, or null when none was set. */
    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
