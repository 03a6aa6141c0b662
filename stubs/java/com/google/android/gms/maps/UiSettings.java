// Stand-in for Google Maps (play-services-maps), whose served build needs androidx and Google Play services:
// no map is drawn; it keeps the camera position, markers and circles, and getMapAsync calls back.
package com.google.android.gms.maps;

public class UiSettings {

    private boolean zoomControlsEnabled, mapToolbarEnabled = true;

    /**
     * Stored only; real map applies.
     */
    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
