// Stand-in for the MPAndroidChart library (not served here), written from its callers in the app.
package com.github.mikephil.charting.interfaces.datasets;

/** A data set of bars, with the colours the bars are drawn in. */
public interface IBarDataSet extends IDataSet {

    /** Colour at the top of each bar. */
    int getGradientStartColor();

    /** Colour at the bottom of each bar. */
    int getGradientEndColor();

    /** Colour laid over the highlighted bar. */
    int getHighLightColor();
}
