// Stand-in for Google Maps (play-services-maps), whose served build needs androidx and Google Play services:
// no map is drawn; it keeps the camera position, markers and circles, and getMapAsync calls back.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    private LatLng center;
    private double radius;
    /**
     * Default stroke 0 here; real default: black.
     */
    private int strokeColor, fillColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }
}
