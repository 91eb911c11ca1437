// Stand-in for the MPAndroidChart library (not served here), written from its callers in the app.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** The bars of one series. Keeps the list it is given (setValues replaces it). */
public class BarDataSet implements IBarDataSet {

    private List<BarEntry> values;
    private int gradientStartColor = Color.rgb(140, 234, 255);
    private int gradientEndColor = Color.rgb(140, 234, 255);
    private int highLightColor = Color.BLACK;
    private boolean drawValues = true;
    private boolean highlightEnabled = true;

    public BarDataSet(List<BarEntry> values, String label) {
        // The label is dropped here; MPAndroidChart keeps it for getLabel.
        this.values = values;
    }

    public List<BarEntry> getValues() {
        return values;
    }

    public void setValues(List<BarEntry> values) {
        // MPAndroidChart also recomputes the set's ranges here; this stub only swaps the list.
        this.values = values;
    }

    @Override
    public int getEntryCount() {
        return values.size();
    }

    @Override
    public BarEntry getEntryForIndex(int index) {
        return values.get(index);
    }

    @Override
    public BarEntry getEntryForXValue(float xValue) {
        // Exact x match or null; MPAndroidChart returns the closest entry instead.
        for (BarEntry entry : values) {
            if (entry.getX() == xValue) {
                return entry;
            }
        }
        return null;
    }

    public void setGradientColor(int startColor, int endColor) {
        gradientStartColor = startColor;
        gradientEndColor = endColor;
    }

    @Override
    public int getGradientStartColor() {
        return gradientStartColor;
    }

    @Override
    public int getGradientEndColor() {
        return gradientEndColor;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    @Override
    public int getHighLightColor() {
        return highLightColor;
    }

    @Override
    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    @Override
    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    @Override
    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }
}
