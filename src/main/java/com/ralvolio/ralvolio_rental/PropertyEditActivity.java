/*
 * Shows the edit hub for one rental property. It is a list of rows, each opening a sub-screen for
 * one part of the listing, with a step indicator that is tinted once that part is filled in. The
 * Property arrives as a serializable intent extra and is passed to most sub-screens with request
 * code 1. The edited copy they return with RESULT_OK replaces it, and checkPropertyCompletion then
 * checks the steps again. Two POST requests on the shared Volley queue fetch the full amenities
 * list, kept as raw text for the amenities screen, and, when the property has none, its own
 * amenities, which are rebuilt into the JSON shape that checkAmenitiesStatus reads. Leaving by the
 * up arrow or the back key sends the current property and its list position back to the caller.
 */
package com.ralvolio.ralvolio_rental;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyEditActivity extends AppCompatActivity {

    Toolbar toolbar;

    /**
     * Clickable rows, one for each part of the listing that can be edited; onCreate binds each row
     * to the sub-screen it opens.
     */
    LinearLayout lo_property_edit_description,
            lo_property_edit_basic_info,
            lo_property_edit_amenities,
            layout_property_edit_photos,
            layout_property_edit_map, lo_property_edit_check_in_out , lo_setting_change_prices , layout_property_days_blocker , layout_property_prices_manager;
    /**
     * The property being edited. Sub-screen results replace this object, the amenities response
     * fills in its amenities, and it is the object sent back to the caller on exit.
     */
    Property selectedProperty;
    /**
     * Position of the property in the caller's list, read from the "xxx" extra and sent back
     * unchanged as "current_position"; it stays null when that extra is absent.
     */
    String rv_position;
    IconFontManager iconFontManager;

    /**
     * Raw response text of the all-amenities request. It is null until that request succeeds, so
     * opening the amenities row before then passes null in the extra.
     */
    String allAmenitiesAsJsonString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_edit);

        toolbar = findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Both the toolbar's up arrow and the back key go through goToUpdateRecyclerActivity, so
        // the caller gets the latest property however the screen is left.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToUpdateRecyclerActivity();
            }
        });

        // Without a "property" extra selectedProperty stays null, yet the click listeners and the
        // amenities check at the end of onCreate read it, so callers must supply one.
        if (getIntent().getSerializableExtra("property") != null) {
            selectedProperty = (Property) getIntent().getSerializableExtra("property");
            getSupportActionBar().setTitle("تعديل الاعلان - " + selectedProperty.property_id);
            // The check runs only after setContentView, because it looks up the indicator
            // ImageViews in the inflated layout.
            checkPropertyCompletion(selectedProperty);
        }
        if (getIntent().getStringExtra("xxx") != null) {
            rv_position = getIntent().getStringExtra("xxx");
        }
        // An optional message passed in by the caller is shown as an alert when the screen opens.
        if(getIntent().getStringExtra("message")!=null){
            MyHelper.showAlertMessage(PropertyEditActivity.this,getIntent().getStringExtra("message"));
        }
        TextView ico_property_description_edit = (TextView) findViewById(R.id.ico_property_description_edit);
        // Each row's icon TextView is given the same icon font from assets so that its text draws
        // as a glyph; getIcons is called statically once per row.
        Typeface type_property_description_edit = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf",this);
        ico_property_description_edit.setTypeface(type_property_description_edit);

        lo_property_edit_description = (LinearLayout) findViewById(R.id.layout_property_edit_description);
        lo_property_edit_description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PropertyEditActivity.this, PropertyEditDescriptionActivity.class);
                i.putExtra("property",selectedProperty);
                // Every sub-screen that returns a property uses request code 1, so
                // onActivityResult handles them all the same way.
                startActivityForResult(i, 1);
            }
        });

        TextView ico_property_basic_info_edit = (TextView) findViewById(R.id.ico_property_basic_info_edit);
        Typeface type_property_basic_info_edit = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        ico_property_basic_info_edit.setTypeface(type_property_basic_info_edit);

        lo_property_edit_basic_info = (LinearLayout) findViewById(R.id.layout_property_edit_basic_info);
        lo_property_edit_basic_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PropertyEditActivity.this, PropertyEditBasicInfoActivity.class);
                i.putExtra("property",selectedProperty);
                startActivityForResult(i, 1);
            }
        });


        TextView ico_property_check_in_out_edit = (TextView) findViewById(R.id.ico_property_check_in_out_edit);
        Typeface type_ico_property_check_in_out_edit = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        ico_property_check_in_out_edit.setTypeface(type_ico_property_check_in_out_edit);

        lo_property_edit_check_in_out = (LinearLayout) findViewById(R.id.layout_property_edit_check_in_out);
        lo_property_edit_check_in_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PropertyEditActivity.this, PropertyEditCheckInOutActivity.class);
                i.putExtra("property",selectedProperty);
                startActivityForResult(i, 1);
            }
        });

        TextView ico_property_amenities_edit = (TextView) findViewById(R.id.ico_property_amenities_edit);
        Typeface type_ico_property_amenities_edit = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        ico_property_amenities_edit.setTypeface(type_ico_property_amenities_edit);

        lo_property_edit_amenities = (LinearLayout) findViewById(R.id.layout_property_edit_amenities);
        lo_property_edit_amenities.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PropertyEditActivity.this, PropertyEditAmenitiesActivity.class);
                i.putExtra("property",selectedProperty);
                // The amenities screen also receives the full amenities list fetched by
                // getAllAmenitiesAsJsonString, in addition to the property.
                i.putExtra("allAmenitiesAsJsonString",allAmenitiesAsJsonString);
                startActivityForResult(i, 1);
            }
        });

        TextView ico_prices_change = (TextView) findViewById(R.id.ico_prices_change);
        Typeface type_ico_prices_change = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        ico_prices_change.setTypeface(type_ico_prices_change);

        lo_setting_change_prices = (LinearLayout) findViewById(R.id.layout_Property_change_prices);
        lo_setting_change_prices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PropertyEditActivity.this, PropertyEditPricesActivity.class);
                i.putExtra("property",selectedProperty);
                startActivityForResult(i, 1);
            }
        });

        TextView ico_property_photos = (TextView) findViewById(R.id.ico_property_photos);
        Typeface type_ico_property_photos = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        ico_property_photos.setTypeface(type_ico_property_photos);

        layout_property_edit_photos = (LinearLayout) findViewById(R.id.layout_property_edit_photos);
        layout_property_edit_photos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PropertyEditActivity.this, PropertyEditPhotosActivity.class);
                i.putExtra("property",selectedProperty);
                startActivityForResult(i, 1);
            }
        });

        TextView ico_property_map_update = (TextView) findViewById(R.id.ico_property_map_update);
        Typeface type_ico_property_map_update = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        ico_property_map_update.setTypeface(type_ico_property_map_update);

        layout_property_edit_map = (LinearLayout) findViewById(R.id.layout_property_edit_map);

        layout_property_edit_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PropertyEditActivity.this, PropertyEditMapActivity.class);
                i.putExtra("property",selectedProperty);
                startActivityForResult(i, 1);
            }
        });

        TextView ico_property_days_blocker = (TextView) findViewById(R.id.ico_property_days_blocker);
        Typeface type_ico_property_days_blocker= IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        ico_property_days_blocker.setTypeface(type_ico_property_days_blocker);

        layout_property_days_blocker = (LinearLayout) findViewById(R.id.layout_property_edit_days_blocker);

        layout_property_days_blocker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This row and the prices-manager row start their screens with startActivity,
                // passing only the id as a string. Nothing comes back through onActivityResult, so
                // selectedProperty is not refreshed by them.
                Intent i = new Intent(PropertyEditActivity.this, PropertyEditDaysBlockerActivity.class);
                i.putExtra("property_id","" + selectedProperty.property_id);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        TextView ico_property_prices_manager = (TextView) findViewById(R.id.ico_property_prices_manager);
        Typeface type_ico_property_prices_manager= IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        ico_property_prices_manager.setTypeface(type_ico_property_prices_manager);

        layout_property_prices_manager = (LinearLayout) findViewById(R.id.layout_property_edit_prices_manager);

        layout_property_prices_manager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PropertyEditActivity.this, PropertyEditPricesManagerActivity.class);
                i.putExtra("property_id","" + selectedProperty.property_id);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });


        // The property's own amenities are fetched only when the field is null or empty. The
        // response fills the field and runs the completion check again.
        if( selectedProperty.property_amenities==null || selectedProperty.property_amenities.isEmpty())
            getPropertyAmenitiesAsJsonString(selectedProperty.property_id);

        // The full list is fetched every time. When the request above also runs, both are in
        // flight at once, and each shows and dismisses its own progress dialog.
        getAllAmenitiesAsJsonString();
    }

    @Override
    public void onBackPressed() {
        // The back key follows the same exit path as the toolbar arrow.
        goToUpdateRecyclerActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from request code 1 replaces the property. A cancelled sub-screen
        // leaves the current copy and its indicators unchanged.
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                selectedProperty = (Property) data.getSerializableExtra("property");
                checkPropertyCompletion(selectedProperty);
            }
        }
    }


    //region SV Requests
    private void getAllAmenitiesAsJsonString() {
        // Posts action get_all_amenities_list, with the data field holding a small JSON object
        // serialized as text, to the URL from the web_service_provider string resource.
        final MyProgressDialog progressDialog = MyProgressDialog.show(PropertyEditActivity.this, "title", "message");
        String URL = getString(R.string.web_service_provider);
        // Post params to be sent to the server
        Log.d("request-url", URL + "?x=getAllAmenities");
        StringRequest request = new StringRequest(Request.Method.POST, URL, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.d("request-response", response);

                // A malformed body only prints a stack trace. The raw response is stored either
                // way, so the amenities screen gets exactly what the server sent.
                try {
                    JSONObject callBack = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                allAmenitiesAsJsonString = response;
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the dialog is still dismissed and a toast is shown.
                // allAmenitiesAsJsonString keeps its previous value, which is null on first load.
                progressDialog.dismiss();
                Toast.makeText(PropertyEditActivity.this, "حدث خطأ ما .. نأسف لذلك", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "get_all_amenities_list");
                JSONObject jsob = new JSONObject();
                try {
                    jsob.put("xxx", "aaa");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("data", jsob.toString());
                Log.d("request-params ", params.toString());
                return params;
            }
        };
        // Each attempt may wait up to 100000 ms, and the retry count and backoff multiplier are
        // Volley's defaults. The request goes on the app-wide queue from MySingleton, built with
        // the application context so it does not hold this activity.
        int socketTimeout = 100000; // 100 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Fetches one property's amenities by id and turns the server's array of fID/fName objects
     * into the {"success":true,"property_amenities":[...]} form that checkAmenitiesStatus parses.
     */
    private void getPropertyAmenitiesAsJsonString(final int prop_id) {
        final MyProgressDialog progressDialog = MyProgressDialog.show(PropertyEditActivity.this, "title", "message");
        String URL = getString(R.string.web_service_provider);

        // Post params to be sent to the server
        Log.d("request-url-pro", URL + "?x=getPropertyAmenities");
        StringRequest request = new StringRequest(Request.Method.POST, URL, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject callBack = new JSONObject(response);
                    JSONArray jsonArray = callBack.getJSONArray("amenities");
                    JSONObject temp_amenity = null;
                    Log.d("request-response-amenities", jsonArray.toString());
                    String amenities_str_temp = "{\"success\":true,\"property_amenities\":[";
                    for (int i = 0; i < jsonArray.length(); i++) {
                        temp_amenity = jsonArray.getJSONObject(i);
                        Object amenity_id = temp_amenity.get("fID");
                        Object amenity_name = temp_amenity.get("fName");
                        // The id is written inside quotes as it comes. The name goes through
                        // JSONObject.quote so that quotes or backslashes in it still give valid
                        // JSON. Each item ends with a comma that is trimmed afterwards.
                        amenities_str_temp += "{\"amenity_id\":\"" + amenity_id + "\",\"amenity_name\":" + JSONObject.quote("" + amenity_name) + "},";
                    }
                    // The trailing comma is cut only when at least one item was added. For
                    // example, items (3,"Wifi") and (7,"Pool") give
                    // {"success":true,"property_amenities":[{"amenity_id":"3","amenity_name":"Wifi"},{"amenity_id":"7","amenity_name":"Pool"}]}.
                    // An empty array gives an empty list, which checkAmenitiesStatus reports as
                    // incomplete.
                    String amenities_str = jsonArray.length() > 0 ? amenities_str_temp.substring(0, amenities_str_temp.length() - 1) : amenities_str_temp;
                    amenities_str += "]}";

                    // Writing into the shared property means the rebuilt string is also what goes
                    // to sub-screens and back to the caller.
                    selectedProperty.property_amenities = amenities_str;
                    checkPropertyCompletion(selectedProperty);
                    Log.d("request-property-amenities", amenities_str);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(PropertyEditActivity.this, "حدث خطأ ما .. نأسف لذلك", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "get_property_amenities");
                params.put("property_id", "" + prop_id);
                Log.d("request-params-pro", params.toString());
                return params;
            }
        };

        int socketTimeout = 100000; // 100 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }
    //endregion

    public void goToUpdateRecyclerActivity() {
        // Returns the current property and list position with RESULT_OK and closes. Both exit
        // paths use this, so the caller always sees RESULT_OK, even when nothing was edited.
        Intent i = new Intent();
        i.putExtra("property", selectedProperty);
        i.putExtra("current_position", rv_position);
        setResult(RESULT_OK,i);
        finish();
    }
    /**
     * Checks six required steps and one optional map step. Each finished step's indicator is
     * tinted with colorStepCompleted using SRC_IN, and an unfinished step's indicator is left as
     * it is. Every check reads the selectedProperty field, which each caller passes as the
     * argument. indicatorFlag stays true only if all six required steps pass.
     */
    public void checkPropertyCompletion(Property property) {
        boolean indicatorFlag = true;
        // The non-short-circuit & means both equals calls always run. Rules and neighbors must
        // both be non-empty, and null in either field would throw.
        boolean stepComplete = !selectedProperty.property_rules.equals("") & !selectedProperty.property_neighbors.equals("");
        if (!stepComplete){ indicatorFlag = false;}else {
            ImageView stepIndicator = (ImageView) findViewById(R.id.img_property_check_completion_description);
            stepIndicator.setColorFilter(ContextCompat.getColor(PropertyEditActivity.this, R.color.colorStepCompleted), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Bedrooms, beds and bathrooms must be non-zero. Max guests is held as a string and only
        // has to differ from "0", so "00" would pass.
        stepComplete = selectedProperty.property_bedrooms != 0 & selectedProperty.property_beds != 0 & selectedProperty.property_bathrooms != 0 & !selectedProperty.property_max_guests.equals("0");
        if (!stepComplete) {
            indicatorFlag = false;
        }else {
            ImageView stepIndicator = (ImageView) findViewById(R.id.img_property_check_completion_basic_info);
            stepIndicator.setColorFilter(ContextCompat.getColor(PropertyEditActivity.this, R.color.colorStepCompleted), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // The null and empty tests come first so that the JSON parse in checkAmenitiesStatus is
        // reached only with some text.
        stepComplete = selectedProperty.property_amenities != null && !selectedProperty.property_amenities.isEmpty() && checkAmenitiesStatus(selectedProperty.property_amenities);
        if (!stepComplete){indicatorFlag = false;}else {
                ImageView stepIndicator = (ImageView) findViewById(R.id.img_property_check_completion_amenities);
                stepIndicator.setColorFilter(ContextCompat.getColor(PropertyEditActivity.this, R.color.colorStepCompleted), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Check-in and check-out must differ and neither may be "00:00:00". For example,
        // 14:00:00/12:00:00 passes, while 14:00:00/14:00:00 or 00:00:00/12:00:00 fails.
        stepComplete = !selectedProperty.property_check_in.equals(selectedProperty.property_check_out) && !selectedProperty.property_check_in.equals("00:00:00") && !selectedProperty.property_check_out.equals("00:00:00");
        if (!stepComplete){indicatorFlag = false;}else {
            ImageView stepIndicator = (ImageView) findViewById(R.id.img_property_check_completion_check_in_out);
            stepIndicator.setColorFilter(ContextCompat.getColor(PropertyEditActivity.this, R.color.colorStepCompleted), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Both the cancellation policy and the minimum nights must be above zero for the prices
        // step to count.
        stepComplete = selectedProperty.property_cancellation_policy > 0 & selectedProperty.property_minimum_nights > 0;
        if (!stepComplete){indicatorFlag = false;}else {
            ImageView stepIndicator = (ImageView) findViewById(R.id.img_property_check_completion_prices);
            stepIndicator.setColorFilter(ContextCompat.getColor(PropertyEditActivity.this, R.color.colorStepCompleted), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Needs a non-null property_image and a non-empty property_image_path. A null path with a
        // non-null image would throw.
        stepComplete = selectedProperty.property_image != null && !selectedProperty.property_image_path.isEmpty();
        if (!stepComplete){indicatorFlag = false;}else {
            ImageView stepIndicator = (ImageView) findViewById(R.id.img_property_check_completion_images);
            stepIndicator.setColorFilter(ContextCompat.getColor(PropertyEditActivity.this, R.color.colorStepCompleted), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // The map step is optional and does not affect the overall completion flag
        stepComplete = !selectedProperty.property_lat.equals("0.0000000000000000") || !selectedProperty.property_lng.equals("0.0000000000000000");
        // The coordinates are compared as text against the exact literal, so a value such as "0.0"
        // counts as set. Either coordinate alone is enough.
        if (stepComplete){
            ImageView stepIndicator = (ImageView) findViewById(R.id.img_property_check_completion_map);
            stepIndicator.setColorFilter(ContextCompat.getColor(PropertyEditActivity.this, R.color.colorStepCompleted), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Once every required step passes, the action bar and, from API 21 on, the status bar
        // switch to the completed colours. Drawing system bar backgrounds and clearing translucent
        // status are needed for setStatusBarColor to take effect.
        if(indicatorFlag == true){
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorStepCompleted)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(getResources().getColor(R.color.colorStepCompletedDark));
            }
            // The completion alert appears only while property_admin_rent_approve is 0. It appears
            // again on every check that finds all steps complete, for example after each returning
            // sub-screen.
            if(selectedProperty.property_admin_rent_approve == 0)
            MyHelper.showAlertMessage(PropertyEditActivity.this, getResources().getString(R.string.message_property_adding_complete));
        }
    }

    /**
     * Returns true only when "success" reads as the string "true" (a JSON boolean true also reads
     * that way) and property_amenities is a non-empty array. A parse error, a missing key or an
     * empty array gives false.
     */
    public boolean checkAmenitiesStatus(final String amenitiesJsonString) {
        boolean amenitiesStatus = false;
        try {
            JSONObject tempCallBack = new JSONObject(amenitiesJsonString);
            if("true".equals(tempCallBack.getString("success")) && tempCallBack.getJSONArray("property_amenities").length() > 0){
                amenitiesStatus = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return amenitiesStatus;
    }

}
