/*
 * Lets the user pick a property's position on a map and saves it to the server. The property
 * arrives as a serialized intent extra, and once the map is ready the camera shows either the
 * stored position with a marker or, when none is stored, the device's last known location.
 * Pressing the button sends the camera's centre as the new coordinates in a POST through the
 * shared Volley queue. When the token is rejected, it logs in again in the background and resends.
 * On success the edited property is returned to the calling activity as the result and this screen
 * closes.
 */
package com.ralvolio.ralvolio_rental;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyEditMapActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs; the button handler and the retry dialog both read the camera
     * target from it.
     */
    private GoogleMap mMap;
    /**
     * Used by the network-error path of updatePropertyOnServer, which replaces it with a new
     * builder on each failure.
     */
    AlertDialog.Builder builder;
    View view;
    TextView textView;
    LocationManager locationManager;
    String lattitude, longitude;
    Button btn_set_location;
    /**
     * Request code passed when asking for fine location permission in getLocationLatLng.
     */
    private static final int REQUEST_LOCATION = 1;
    Session session;
    ValuesManager vm;
    private ScrollMapView gMapView;

    /**
     * Text copies of the intent's property fields; propertyLat is first compared as a string in
     * onMapReady and only then parsed as a double.
     */
    public String propertyLat, propertyLng, propertyTitle, property_id;
    /**
     * Kept so the same object, with its coordinates overwritten after a successful save, can be
     * returned by goToPreviousActivity.
     */
    Property selectedProperty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_edit_map);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        vm = new ValuesManager(this, getString(R.string.saved_values_file_name));
        session = new Session(this);

        if (getIntent().getSerializableExtra("property") != null) {
            selectedProperty = (Property)getIntent().getSerializableExtra("property");
            // Concatenation turns the numeric id into text, e.g. 42 becomes "42", which is the
            // form sent in the request data.
            property_id = ""+selectedProperty.property_id;
            propertyTitle = selectedProperty.property_title;
            propertyLat = selectedProperty.property_lat;
            propertyLng = selectedProperty.property_lng;
        }

        btn_set_location = findViewById(R.id.set_location_btn);
        // Hidden until onMapReady assigns mMap, because the click handler reads the camera
        // position from it and an invisible view receives no clicks.
        btn_set_location.setVisibility(View.INVISIBLE);
        btn_set_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the point at the centre of the map view, not a tapped point; each
                // coordinate becomes text by concatenation, e.g. 30.05 becomes "30.05".
                updatePropertyOnServer(property_id, mMap.getCameraPosition().target.latitude+"", mMap.getCameraPosition().target.longitude+"");
            }
        });
    }

    /**
     * Called once the map is ready. If the property has no stored position, the camera is
     * moved to the user's current location; otherwise a marker is placed at the property's
     * position and the camera is moved there.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        btn_set_location.setVisibility(View.VISIBLE);

        LatLng latLng;
        // An exact text match: only this string counts as "no stored position", so a value like
        // "0.0" goes to the else branch and is parsed as latitude 0.
        if (propertyLat.equals("0.0000000000000000")) {
            latLng = new LatLng(30.0444, 31.2357);
            // 30.0444° N, 31.2357° E - Cairo
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // The alert does not block, so a position from the other providers is still looked up
            // right away while the dialog is showing.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                buildAlertMessageNoGps();
                latLng = getLocationLatLng();
            } else {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    latLng = getLocationLatLng();
            }

            // Jumps to zoom 6, then animates to 14 over 2000 ms, giving a zoom-in effect; the
            // stored-position branch does the same with 4 and 15.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 6));
            mMap.animateCamera(CameraUpdateFactory.zoomTo(14), 2000, null);
            mMap.getUiSettings().setZoomControlsEnabled(true);

        } else {
            // parseDouble throws NumberFormatException if the stored text is not a number, and
            // there is no catch here.
            Double lat = Double.parseDouble(propertyLat);
            Double lng = Double.parseDouble(propertyLng);
            latLng = new LatLng(lat, lng);
            // Add a marker at the property's location
            mMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title("")
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.marker_pink)));

            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 4));
            mMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
            mMap.getUiSettings().setZoomControlsEnabled(true);
            mMap.getUiSettings().setMapToolbarEnabled(false);
        }
    }


    /**
     * Returns the default point unless a last-known fix is available. The providers are tried in
     * the order network, GPS, then passive, and the first non-null fix is used. Either fine or
     * coarse permission is enough to read them. If neither is granted, it requests fine permission
     * and returns the default, since the answer arrives later and cannot change this call's
     * result.
     */
    private LatLng getLocationLatLng() {
        LatLng latLng = new LatLng(30.0444, 31.2357);
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        } else {
            Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location locationPassive = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

            if (locationNetwork != null) {
                double _lat = locationNetwork.getLatitude();
                double _lon = locationNetwork.getLongitude();
                latLng = new LatLng(_lat, _lon);
            } else if (locationGps != null) {
                double _lat = locationGps.getLatitude();
                double _lon = locationGps.getLongitude();
                latLng = new LatLng(_lat, _lon);
            } else if (locationPassive != null) {
                double _lat = locationPassive.getLatitude();
                double _lon = locationPassive.getLongitude();
                latLng = new LatLng(_lat, _lon);
            } else {
                // All three providers had no cached fix, so the default point is kept and the user
                // is told.
                Toast.makeText(this, "التطبيق غير قادر على تحديد موقعك الحالي !!!", Toast.LENGTH_LONG).show();
            }
        }
        return latLng;
    }

    /**
     * Shows a dialog the user cannot dismiss by tapping outside it. The positive button opens the
     * system location settings and the negative one just closes it; neither choice moves the map.
     */
    protected void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("التطبيق بحاجة لتفعيل خدمة تحديد المواقع لخدمتك بشكل أفضل !")
                .setCancelable(false)
                .setPositiveButton("تفعيل", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("تراجع", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Posts the new coordinates for one property. On success it updates selectedProperty and
     * closes with a result. On an auth error it stores a fresh token from a background login and
     * calls itself again. If that login fails, it logs the user out and opens the login screen.
     * Any other server error is shown in an alert.
     */
    public void updatePropertyOnServer(final String property_id, final String userLat, final String userLng) {
        final MyProgressDialog progressDialog =
                MyProgressDialog.show(this, "title", "message");
        String url = getString(R.string.web_service_provider);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.d("request-response ", response);
                String message;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The flag is compared as the string "true"; a missing key throws
                    // JSONException, caught below, which leaves the screen open with no message.
                    if (jsonObject.getString("success").equals("true")) {
                        message = jsonObject.getString("message");
                        Toast.makeText(PropertyEditMapActivity.this, message, Toast.LENGTH_LONG).show();

                        Toast.makeText(PropertyEditMapActivity.this, message, Toast.LENGTH_LONG).show();

                        // The coordinates are stored as the same strings that were sent, so the
                        // caller sees exactly the saved text.
                        selectedProperty.property_lat = userLat;
                        selectedProperty.property_lng = userLng;

                        goToPreviousActivity();

                    } else {
                        JSONObject errors = jsonObject.getJSONObject("errors");
                        if (errors.has("auth")) {
                            Log.d("request-trace", "invalid token ... will re-login in background");
                            new MyHelper().doBackgroundLogin(getApplicationContext(), new MyHelper.VolleyCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    Log.d("request-re-login-result", "re-login response received");
                                    JSONObject obj = null;
                                    try {
                                        obj = new JSONObject(result);
                                        if (obj.getString("success").equals("true")) {
                                            // The new token is saved before the recursive call
                                            // because getParams reads it from vm when the new
                                            // request is sent.
                                            vm.saveSharedPreferences("user_token", obj.getString("user_token"));
                                            updatePropertyOnServer(property_id, userLat, userLng);
                                        } else {
                                            // When the background login fails, the stored user
                                            // data is cleared, this screen closes and the login
                                            // screen opens.
                                            MyHelper.logUserOutAndClearData(getApplicationContext());
                                            finish();
                                            startActivity(new Intent(PropertyEditMapActivity.this, AccountLoginActivity.class));
                                        }
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            });

                        } else {
                            // The unit error is preferred over the generic message; if neither key
                            // exists, an empty message is shown.
                            if (errors.has("the_unit")) {
                                message = errors.getString("the_unit");
                            } else if (errors.has("message")) {
                                message = errors.getString("message");
                            } else {
                                message = "";
                            }
                            MyHelper.showAlertMessage(PropertyEditMapActivity.this, message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                Log.d("request-volley-response : ", error.toString());
                progressDialog.dismiss();
                builder = new AlertDialog.Builder(PropertyEditMapActivity.this);
                builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");
                builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A retry re-reads the current camera target rather than reusing userLat
                        // and userLng, so moving the map before tapping retry changes what is
                        // sent.
                        updatePropertyOnServer(property_id, mMap.getCameraPosition().target.latitude+"", mMap.getCameraPosition().target.longitude+"");
                    }
                });
                builder.create().show();
            }
        }) {
            // Volley calls this when it builds the POST body: two form fields, an action name and
            // a JSON string holding the coordinates, ids and token.
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("action", "property_update_map");

                JSONObject data = new JSONObject();
                try {
                    data.put("lat", userLat);
                    data.put("lng", userLng);
                    data.put("property_id", property_id);
                    data.put("user_id", session.getUserID());
                    data.put("user_token", vm.retrieveSharedPreferences("user_token"));
                } catch (JSONException e) {
                    // If a put fails, the remaining keys are skipped but the partial object is
                    // still sent.
                    e.printStackTrace();
                }

                map.put("data", data.toString());
                Log.d("request-params ", "action=" + map.get("action"));
                return map;
            }
        };
        // Allows up to 100000 ms per attempt, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    public void goToPreviousActivity() {
        Intent data = new Intent();
        // Returns the property object itself, so the caller receives the updated lat and lng from
        // this result.
        data.putExtra("property", selectedProperty);
        setResult(RESULT_OK, data);
        finish();
    }
}
