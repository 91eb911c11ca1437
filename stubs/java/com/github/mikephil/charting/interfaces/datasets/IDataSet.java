// Stand-in for the MPAndroidChart library (not served here), written from its callers in the app.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/** A list of entries with its drawing options. */
public interface IDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    /** The entry whose x is xValue, or null when there is none. */
    Entry getEntryForXValue(float xValue);

    void setDrawValues(boolean enabled);

    boolean isDrawValuesEnabled();

    void setHighlightEnabled(boolean enabled);

    boolean isHighlightEnabled();
}
