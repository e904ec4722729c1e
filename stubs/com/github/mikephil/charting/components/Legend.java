/*
 * Stand-in for the chart library's Legend, which no registry reachable here serves: whether the
 * chart lists its slices' labels beside their colours.
 */
package com.github.mikephil.charting.components;

public class Legend {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
