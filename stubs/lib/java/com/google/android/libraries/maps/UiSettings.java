// Stand-in for the Maps SDK's UiSettings: the stand-in map draws no toolbar or compass and takes
// no gestures, so these settings have nothing to change.
package com.google.android.libraries.maps;

public final class UiSettings {
    UiSettings() {}
    public void setMapToolbarEnabled(boolean enabled) {}
    public void setCompassEnabled(boolean enabled) {}
    public void setScrollGesturesEnabled(boolean enabled) {}
    public void setAllGesturesEnabled(boolean enabled) {}
}
