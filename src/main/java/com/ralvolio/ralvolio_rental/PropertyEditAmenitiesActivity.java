/*
 * Lets the user pick which amenities a property offers and sends that choice to the server.
 * onCreate reads the property and its current amenity JSON from the intent and records the
 * assigned IDs. It then builds one check-box row per amenity from a second JSON string,
 * pre-checking the assigned ones, so the ID list must be filled before the rows are built.
 * Pressing update gathers the checked boxes into an ID list and a rebuilt amenity JSON string,
 * requires at least one box, asks for confirmation and posts the IDs with Volley. On success the
 * property, now carrying the rebuilt JSON, goes back to the caller; an auth error triggers a
 * background re-login and a repeat of the same post.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyEditAmenitiesActivity extends AppCompatActivity {

    /**
     * IDs already assigned to the property. They are filled once in onCreate from its
     * property_amenities JSON and only read while rows are built, to decide which boxes start
     * checked.
     */
    ArrayList<String> property_amenities_ids_Array = new ArrayList<String>();
    /**
     * IDs of the currently checked boxes. collectSelectedAmenitiesIDs clears and refills this list
     * on each update press, and it is posted as the "ids" array, so a retry resends the list from
     * the last press.
     */
    ArrayList<String> ids_Array = new ArrayList<String>();

    private Session session;
    ValuesManager vm;
    ArrayList<View> allViewsWithinMyTopView;
    /**
     * Reused for both the confirm dialog and the network-error dialog; each use assigns a fresh
     * builder before configuring it.
     */
    AlertDialog.Builder builder;
    Toolbar toolbar;
    LinearLayout childrenLinearLayout;
    LinearLayout update_btn;
    Property selectedProperty;

    /**
     * Rebuilt amenity JSON, in the same shape fillPropertyAmenitiesArray reads. It is set on each
     * update press and stored on the property once the server confirms.
     */
    String amenitiesJsonString;
    String allAmenitiesAsJsonString;
    /**
     * Comma-separated id_name pairs of the checked boxes, used only by validate, where an empty
     * string means nothing was checked.
     */
    String selected_amenities_ids;
    String moreParams;
    String json_string;
    JSONObject jsonobject;
    JSONArray childrenArray;
    LinearLayout.LayoutParams LayoutParamsSon;
    /**
     * One object shared by every amenity TextView, so all of them get the same 5dp right margin
     * that is set inside the loop.
     */
    LinearLayout.LayoutParams LayoutParamsView;
    LinearLayout.LayoutParams LayoutParamsSeparator;

    float scale;
    /**
     * Pixels in one dp, used as the unit for every padding and margin built in code.
     */
    int dpAsPixels;

    boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_edit_amenities);

        // first, setup the action-bar header title and icons:
        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("تحديد وسائل الراحة");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // handle the menu back-arrow icon click operation:

                finish();
            }


        });

        // initialize the app user session and saved-values objects:
        vm = new ValuesManager(this, getString(R.string.saved_values_file_name));
        session = new Session(this);

        // get screen density for px - dp conversion
        scale = this.getResources().getDisplayMetrics().density;
        // One dp rounded to whole pixels: density 1.5 gives (int)(1.5 + 0.5) = 2, density 3.0
        // gives 3 and density 0.75 gives 1.
        dpAsPixels = (int) (1 * scale + 0.5f);

        LayoutParamsView = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // set the layout views:
        childrenLinearLayout = (LinearLayout) findViewById(R.id.childrenLinearLayout);

        update_btn = (LinearLayout) findViewById(R.id.Layout_btn_update_amenities);
        update_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpdatePropertyProcess();
            }
        });

        // The property must be read and its assigned IDs recorded before the rows are built below,
        // because each row checks property_amenities_ids_Array to decide whether to start checked.
        // The removeAllViews inside fillPropertyAmenitiesArray is harmless here since no rows
        // exist yet.
        if (getIntent().getSerializableExtra("property") != null) {
            fillAllFields();
            fillPropertyAmenitiesArray(selectedProperty.property_amenities);
            Log.d("request-prop-AMNTs", selectedProperty.property_amenities);
        }

        // Fetch data from the caller activity intent:
        if (getIntent().getStringExtra("allAmenitiesAsJsonString") != null) {
            allAmenitiesAsJsonString = getIntent().getStringExtra("allAmenitiesAsJsonString");
            displayAllAmenitiesFromJsonString(allAmenitiesAsJsonString);
        } else {
            // Without the full amenity list no rows are built, so the screen shows only the update
            // button and this toast.
            Toast.makeText(this, "حدث خطأ غير مقصود!!!", Toast.LENGTH_LONG).show();
        }
    }


    // collect the IDs of the amenities already assigned to the property:
    private void fillPropertyAmenitiesArray(String jsonString) {

        // Expects {"success":..., "property_amenities":[{"amenity_id":...}, ...]}, the same layout
        // that collectSelectedAmenitiesIDs writes. getString coerces a JSON boolean true to the
        // text "true", so that rebuilt string passes the check below.
        String amenityId;
        Log.d("not-request-amnts", jsonString);
        try {
            jsonobject = new JSONObject(jsonString);

            // data comes from the caller intent (offline):
            if (jsonobject.getString("success").equals("true")) {
                String key = "property_amenities";
                childrenArray = jsonobject.getJSONArray(key);

                // first, clear the content of the parent layout:
                childrenLinearLayout.removeAllViews();

                // loop through the json array to parse the json data:
                for (int i = 0; i < childrenArray.length(); i++) {

                    amenityId = childrenArray.getJSONObject(i).getString("amenity_id");

                    property_amenities_ids_Array.add(amenityId);
                    Log.d("not-request-amnts", amenityId);
                }

            } else {
                MyHelper.showAlertMessage(this, "اختر من هنا جميع الكماليات والميمزات المتاحة بوحدتك");
            }

        } catch (JSONException e) {
            // A parse failure is only logged; IDs read before it stay in the list and the rest of
            // the screen still loads.
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the list from scratch. Each entry of "amenities" gets a horizontal row split into a
     * 0.8-weight part holding a check box and the name and a 0.2-weight part holding an arrow
     * image. A one-pixel separator line follows each row.
     */
    private void displayAllAmenitiesFromJsonString(String jsonString) {

        String amenityId, amenityName;
        try {
            jsonobject = new JSONObject(jsonString);

            // data comes from the caller intent (offline):
            if (jsonobject.getString("success").equals("true")) {
                String key = "amenities";
                childrenArray = jsonobject.getJSONArray(key);

                // first, clear the content of the parent layout:
                childrenLinearLayout.removeAllViews();

                // loop through the json array to parse the json data:
                for (int i = 0; i < childrenArray.length(); i++) {

                    // Each entry needs both amenity_id and amenity_name; a missing key throws,
                    // ends the loop and leaves the rows built so far on screen.
                    amenityId = childrenArray.getJSONObject(i).getString("amenity_id");
                    amenityName = childrenArray.getJSONObject(i).getString("amenity_name");


                    LinearLayout.LayoutParams params;

                    // Layout 1 (parent layout)
                    LinearLayout Layout1 = new LinearLayout(this);
                    Layout1.setOrientation(LinearLayout.HORIZONTAL);
                    LayoutParamsSon = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.FILL_PARENT);
                    LayoutParamsSon.weight = 0.7F;
                    LayoutParamsSon.bottomMargin = dpAsPixels * 1;
                    Layout1.setGravity(Gravity.CENTER_VERTICAL);
                    Layout1.setLayoutParams(LayoutParamsSon);
                    childrenLinearLayout.addView(Layout1);

                    // Horizontal Layout 1-1 for CheckBox / TextView
                    LinearLayout Layout1_1 = new LinearLayout(this);
                    Layout1_1.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutParams.weight = 0.8F;
                    Layout1_1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    Layout1_1.setLayoutParams(layoutParams);
                    Layout1.addView(Layout1_1);

                    // for CheckBox - Checkbox .. :
                    CheckBox checkBox = new CheckBox(this);
                    checkBox.setPadding(dpAsPixels * 15, dpAsPixels * 15, dpAsPixels * 1, dpAsPixels * 15);

                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.RIGHT;
                    checkBox.setLayoutParams(params);

                    // Make connections with the select amenity:
                    checkBox.setTag(R.id.amenity_id, amenityId);
                    checkBox.setTag(R.id.amenity_value, amenityName);
                    // use the id as a connection between arrays of objects:
                    Layout1_1.addView(checkBox);

                    Log.d("not-request-all", amenityId);
                    // Plain string match against the IDs taken from the property. An assigned ID
                    // that is absent from the full list gets no box, so it is not included in the
                    // next save.
                    if (property_amenities_ids_Array.contains(amenityId)) {
                        checkBox.setChecked(true);
                    }


                    // for CheckBox - TextView ..
                    TextView textView = new TextView(this);
                    textView.setText(amenityName);
                    textView.setTextSize(15F);
                    textView.setPadding(0, 4 * dpAsPixels, 0, 0);
                    // Setting the margin on the shared params object each time gives every name
                    // the same spacing; changing it for one row would change all of them.
                    LayoutParamsView.rightMargin = dpAsPixels * 5;
                    textView.setLayoutParams(LayoutParamsView);
                    Layout1_1.addView(textView);


                    // Horizontal Layout 1-2 for Arrow
                    LinearLayout Layout1_2 = new LinearLayout(this);
                    Layout1_2.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutParams2.weight = 0.2F;
                    Layout1_2.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    Layout1_2.setLayoutParams(layoutParams2);
                    Layout1.addView(Layout1_2);

                    // for Arrow - Arrow ..
                    ImageView imageView = new ImageView(this);
                    imageView.setPadding(dpAsPixels * 10, dpAsPixels * 10, dpAsPixels * 20, dpAsPixels * 10);
                    imageView.setImageResource(R.drawable.double_arrow_left);
                    Layout1_2.addView(imageView);


                    // Layout for the separator:
                    LinearLayout lSeparator = new LinearLayout(this);
                    lSeparator.setOrientation(LinearLayout.HORIZONTAL);
                    lSeparator.setBackgroundColor(getResources().getColor(R.color.locationButton));
                    LayoutParamsSeparator = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    lSeparator.setGravity(Gravity.CENTER_VERTICAL);

                    lSeparator.setLayoutParams(LayoutParamsSeparator);
                    childrenLinearLayout.addView(lSeparator);

                }

            } else {
                MyHelper.showAlertMessage(this, "اختر من هنا جميع الكماليات والميمزات المتاحة بوحدتك");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void fillAllFields() {
        //data came as a selected property object:
        selectedProperty = (Property) getIntent().getSerializableExtra("property");
    }

    /**
     * Called by the update button. initialize must run before validate, because validate reads the
     * string that initialize fills.
     */
    public void startUpdatePropertyProcess() {
        // initialize global variables, validate and send request to the server to update the selected property:
        initialize();
        if (validate()) {
            confirmUpdateProcess();
        }
    }

    public void initialize() {
        // Besides returning the id_name string, this call refills ids_Array and
        // amenitiesJsonString, which the POST and the result sent back to the caller depend on.
        selected_amenities_ids = collectSelectedAmenitiesIDs(childrenLinearLayout);
    }

    public boolean validate() {
        // validate that at least one amenity is selected
        boolean valid = true;

        // Empty only when no box is checked, since each checked box adds at least an underscore to
        // the string.
        if (selected_amenities_ids.isEmpty()) {
            valid = false;
            MyHelper.showAlertMessage(this, "فضلا قم باختيار واحد على الأقل من الاختيارات المتاحة !!!");
        }

        return valid;
    }

    /**
     * The server is contacted only from the confirm button; cancelling just closes the dialog and
     * leaves the checks as they are.
     */
    public void confirmUpdateProcess() {
        builder = new AlertDialog.Builder(this);
        builder.setTitle("فضلاً أكد العملية...");
        builder.setMessage("سيتم تعديل وسائل الراحة للوحدة!! \n\nأضغط زر التأكيد لتنفيذ التحديث او اضغط زر التراجع لإنهاء العملية");

        builder.setPositiveButton("تأكيد التحديث", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                updatePropertyOnServer();

            }
        });

        builder.setNegativeButton("تراجع", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Each call builds and queues a new request. The re-login path and the network-error retry
     * both call back here, so every attempt rebuilds its body with the current saved token and the
     * last collected IDs.
     */
    public void updatePropertyOnServer() {
        final MyProgressDialog progressDialog = MyProgressDialog.show(PropertyEditAmenitiesActivity.this, "title", "message");

        String parent_url = getString(R.string.web_service_provider);
        // Used only in the log line; the request itself goes to parent_url and carries its action
        // in the POST body.
        final String params_url = "updateAmenities";
        Log.d("request-url", parent_url + "?x=" + params_url);


        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                parent_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Defined a function to define the response of the client in its success case:

                        progressDialog.dismiss();
                        Log.d("request-response", response);

                        // define the JSON object:
                        JSONObject jsonObjectResponse;
                        try {
                            jsonObjectResponse = new JSONObject(response);

                            // get the PHP page response:
                            String success = jsonObjectResponse.getString("success");

                            // Compared as text, so both a JSON true and the string "true" count as
                            // success.
                            if (success.equals("true")) {

                                String the_message = jsonObjectResponse.getString("message");
                                Toast.makeText(PropertyEditAmenitiesActivity.this, the_message, Toast.LENGTH_LONG).show();
                                // Finishing with the property passes the new selection back to the
                                // caller with the result.
                                goToPreviousActivity();


                            } else {
                                String the_errors = "";
                                // A failure reply must carry an errors object. Without it the
                                // JSONException is only logged, and because the progress dialog is
                                // already dismissed the screen simply stays as it was.
                                JSONObject errors = jsonObjectResponse.getJSONObject("errors");

                                if (errors.has("auth")) {

                                    // An auth entry means the saved token was rejected, so a fresh
                                    // login is attempted before the update is tried again.
                                    Log.d("request-trace", "invalid token ... will re-login in background");

                                    final MyHelper Helper = new MyHelper();
                                    // invoked internet re-login method from the helper class;
                                    // on failure the user is logged out and sent to the login activity:
                                    Helper.doBackgroundLogin(getApplicationContext(), new MyHelper.VolleyCallback() {
                                        @Override
                                        public void onSuccess(String reloginResult) {

                                            Log.d("request-re-login-result", "+++++++++++++++++" + reloginResult + "+++++++++++++++++");
                                            JSONObject jsonObjectResult;
                                            try {

                                                jsonObjectResult = new JSONObject(reloginResult);

                                                String reLoginSuccess = jsonObjectResult.getString("success");

                                                if (reLoginSuccess.equals("true")) {
                                                    // its validated:

                                                    // save the new token and retry the update
                                                    vm.saveSharedPreferences("user_token", jsonObjectResult.getString("user_token"));
                                                    // getParams reads user_token from the saved values
                                                    // when the new request is built, so this repeat uses
                                                    // the token saved just above.
                                                    updatePropertyOnServer();


                                                } else {

                                                    // A failed re-login clears the user's data, closes
                                                    // this screen and opens the login screen, so the
                                                    // selection made here is lost.
                                                    MyHelper.logUserOutAndClearData(getApplicationContext());

                                                    finish();
                                                    startActivity(new Intent(PropertyEditAmenitiesActivity.this, AccountLoginActivity.class));
                                                }

                                            } catch (JSONException mException) {
                                                mException.printStackTrace();
                                            }
                                        }
                                    });

                                } else {
                                    // Only one message is shown, taken from the first key found in
                                    // the order the_unit, amenities, message. If none of these
                                    // keys exists, the alert is empty.
                                    if (errors.has("the_unit")) {
                                        the_errors = errors.getString("the_unit");
                                    } else if (errors.has("amenities")) {
                                        the_errors = errors.getString("amenities");
                                    } else if (errors.has("message")) {
                                        the_errors = errors.getString("message");
                                    }
                                    MyHelper.showAlertMessage(PropertyEditAmenitiesActivity.this, "" + the_errors);
                                }

                            }

                        } catch (JSONException mException) {
                            mException.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Defined a function to define the response of the client in its failure case:

                        Log.d("request-volley-error", volleyError.toString());

                        // dismiss the progress bar anyway:
                        progressDialog.dismiss();

                        builder = new AlertDialog.Builder(PropertyEditAmenitiesActivity.this);
                        builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");

                        // Only a retry button is offered; pressing it reposts the last collected
                        // IDs through a fresh request.
                        builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                updatePropertyOnServer();

                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting parameters to the server:

                // the POST parameters:
                Map<String, String> params = new HashMap<>();
                // The server receives two fields: this action name, and a data field holding one
                // JSON text with the user ID, token, property ID and selected IDs.
                params.put("action", "property_update_amenities_group");

                // wrap the amenities IDs Array to JSONArray to be posted in one request:
                JSONArray selectedAmenities = new JSONArray(ids_Array);

                // put the post data in a JSON object:
                JSONObject postObject = new JSONObject();
                try {
                    postObject.put("user_id", session.getUserID());
                    postObject.put("user_token", vm.retrieveSharedPreferences("user_token"));
                    // Appending an empty string turns property_id into text whatever its declared
                    // type.
                    postObject.put("property_id", selectedProperty.property_id + "");
                    postObject.put("ids", selectedAmenities);

                } catch (JSONException mException) {
                    mException.printStackTrace();
                }

                params.put("data", postObject.toString());
                Log.d("request-params ", params.toString());

                return params;
            }
        };

        // retry policy for the POST request:
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued through MySingleton with the application context. The retry policy above gives
        // each attempt a 100000 ms timeout, with Volley's default retry count and backoff
        // multiplier.
        MySingleton.getInstance(this.getApplicationContext()).addToRequestQueue(stringRequest);

    }

    public void goToPreviousActivity() {
        // Replaces the property's amenity JSON with the one rebuilt from the checked boxes, so it
        // keeps the success/property_amenities/amenity_id layout that fillPropertyAmenitiesArray
        // parses.
        selectedProperty.property_amenities = amenitiesJsonString;

        Intent returnIntent = new Intent();
        returnIntent.putExtra("property", selectedProperty);
        // RESULT_OK with the updated property under "property" is how the caller learns of the
        // change. Leaving through the toolbar arrow finishes without setting a result.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // collect the checked amenities as "id_name" pairs, the property amenities JSON string and the IDs list:
    public String collectSelectedAmenitiesIDs(LinearLayout myTopView) {

        // initialize the JSON string body that is returned to the caller activity:
        amenitiesJsonString = "";

        // Example: with boxes for 3 "Wifi" and 7 "Pool" checked, the return value is
        // "3_Wifi,7_Pool" and ids_Array becomes ["3","7"]. amenitiesJsonString becomes
        // {"success":true,"property_amenities":[{"amenity_id":"3","amenity_name":"Wifi"},{"amenity_id":"7","amenity_name":"Pool"}]}.
        moreParams = "";
        ids_Array.clear();
        // Views are visited depth-first in child order, so the IDs keep the order in which the
        // rows were added.
        allViewsWithinMyTopView = getAllChildren(myTopView);

        amenitiesJsonString = "{\"success\":true,\"property_amenities\":[";

        for (View child : allViewsWithinMyTopView) {
            if (child instanceof CheckBox) {
                CheckBox cb = (CheckBox) child;

                if (cb.isChecked()) {

                    // This pair string is only tested for emptiness by validate; the server gets
                    // ids_Array and the caller gets the JSON built next.
                    moreParams += cb.getTag(R.id.amenity_id) + "_" + cb.getTag(R.id.amenity_value) + ",";

                    // create the value string:
                    amenitiesJsonString += "{\"amenity_id\":\"" + cb.getTag(R.id.amenity_id) + "\",\"amenity_name\":" + JSONObject.quote("" + cb.getTag(R.id.amenity_value)) + "},";

                    // In the JSON built above, the name goes through JSONObject.quote so quotes
                    // and backslashes in it are escaped, while the ID is placed between quotes as
                    // it is.
                    ids_Array.add(cb.getTag(R.id.amenity_id) + "");
                }
            }
        }

        // cut the last character before wrapping-up the JSON string:
        amenitiesJsonString = amenitiesJsonString.substring(0, amenitiesJsonString.length() - 1);
        // add the remaining closing brackets:
        amenitiesJsonString += "]}";

        // The JSON trim above removes the comma after the last object; validate stops the update
        // before that JSON is used when nothing is checked. Here "3_Wifi,7_Pool," becomes
        // "3_Wifi,7_Pool", and an empty string is left alone so substring never gets an end of -1.
        if (!moreParams.isEmpty()) {
            // we must truncate the last ',' character from moreParams:
            moreParams = moreParams.substring(0, moreParams.length() - 1);
        }

        return moreParams;
    }

    /**
     * A plain view comes back as a one-element list. For a group, each child contributes the group
     * itself followed by everything under that child, so a group with two children appears twice
     * and a group with no children adds nothing. Every non-group view below the start appears
     * once, which is what the check-box scan relies on.
     */
    private ArrayList<View> getAllChildren(View v) {

        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();

        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {

            View child = vg.getChildAt(i);

            ArrayList<View> viewArrayList = new ArrayList<View>();
            // The parent is added again for each child, which is why groups repeat in the result;
            // the caller filters the result by type.
            viewArrayList.add(v);
            viewArrayList.addAll(getAllChildren(child));

            result.addAll(viewArrayList);
        }
        return result;
    }

}
