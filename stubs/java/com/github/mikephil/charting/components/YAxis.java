// Stand-in for the MPAndroidChart library (not served here), written from its callers in the app.
package com.github.mikephil.charting.components;

/** A vertical axis (left or right); bars are drawn from its minimum up. */
public class YAxis extends AxisBase {

    private float axisMinimum;

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }
}
