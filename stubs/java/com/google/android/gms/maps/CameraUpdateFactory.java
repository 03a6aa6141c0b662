// Stand-in for Google Maps (play-services-maps), whose served build needs androidx and Google Play services:
// no map is drawn; it keeps the camera position, markers and circles, and getMapAsync calls back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }
}
