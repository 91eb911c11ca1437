// Stand-in for the MPAndroidChart library (not served here), written from its callers in the app.
package com.github.mikephil.charting.components;

/** The chart's description text; this stand-in draws none. */
public class Description extends ComponentBase {
}
