/*
 * Map tab that draws a 400 m circle around the selected property's coordinates and centres the
 * camera there at zoom 15. The coordinates come straight from
 * PropertyDetailsActivity.selectedProperty. Each fragment lifecycle callback is passed on to the
 * embedded map view, which the map view requires.
 */
package com.ralvolio.ralvolio_rental;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

public class PropertyDetailsMapFragment extends Fragment implements OnMapReadyCallback
{
    View view;
    private GoogleMap mMap;
    private ScrollMapView gMapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        view = inflater.inflate(R.layout.fragment_property_details_map, container, false);

        gMapView = view.findViewById(R.id.map);
        // onMapReady runs later, asynchronously, once the map is available.
        gMapView.getMapAsync(this);
        gMapView.onCreate(savedInstanceState);

        return view;
    }


    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap = googleMap;

        String property_title = PropertyDetailsActivity.selectedProperty.property_title;
        String property_lat = PropertyDetailsActivity.selectedProperty.property_lat;
        String property_lng = PropertyDetailsActivity.selectedProperty.property_lng;


        // parseDouble throws NumberFormatException for non-numeric text and NullPointerException
        // for null.
        Double lat = Double.parseDouble(property_lat);
        Double lng= Double.parseDouble(property_lng);



        LatLng latLng = new LatLng(lat,lng);

        // The radius is in metres, and the colours come from resources.
        mMap.addCircle(new CircleOptions()
                .center(latLng)
                .radius(400)
                .strokeColor(getResources().getColor(R.color.colorMapCircleStroke))
                .fillColor(getResources().getColor(R.color.colorMapCircleFill)));

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));


        UiSettings mapSettings;
        mapSettings = mMap.getUiSettings();
        mapSettings.setZoomControlsEnabled(true);
        mapSettings.setMapToolbarEnabled(true);

    }


    @Override
    public void onResume()
    {
        super.onResume();
        // gMapView is only set in onCreateView, so each forwarding callback checks for null.
        if (gMapView != null) {
            gMapView.onResume();
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();
        if (gMapView != null) {
            gMapView.onPause();
        }
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (gMapView != null) {
            gMapView.onDestroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (gMapView != null) {
            gMapView.onStart();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        if (gMapView != null) {
            gMapView.onStop();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gMapView != null) {
            gMapView.onSaveInstanceState(outState);
        }
    }
}
