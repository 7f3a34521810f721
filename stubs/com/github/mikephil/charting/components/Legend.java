// Stand-in for MPAndroidChart's Legend: keeps whether it is enabled; only the members this app calls.
package com.github.mikephil.charting.components;

public class Legend {
    private boolean enabled = true;

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
