// Stand-in for the MPAndroidChart library (not served here), written from its callers in the app.
package com.github.mikephil.charting.components;

/** A part of the chart that can be switched on or off. */
public abstract class ComponentBase {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
