// Stand-in for the MPAndroidChart library (not served here), written from its callers in the app.
package com.github.mikephil.charting.highlight;

/** Which bar is highlighted: its x in the data set with index dataSetIndex. */
public class Highlight {

    private final float x;
    private final int dataSetIndex;

    /** stackIndex: bars here are never stacked, so it is not kept. */
    public Highlight(float x, int dataSetIndex, int stackIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
