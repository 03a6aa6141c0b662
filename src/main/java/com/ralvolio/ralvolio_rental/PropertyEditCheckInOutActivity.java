/*
 * Lets the user change a property's check-in and check-out times with two 12-hour time pickers and
 * post them to the web service. onCreate wires the toolbar, pickers and save button, and
 * fillAllFields preloads the pickers from the Property passed in the launching intent. Pressing
 * save runs initialize, validate and confirmUpdateProcess in that order, and confirming sends the
 * times through Volley. When the server reports an auth error, the request is sent again after a
 * background re-login. On success the updated Property goes back to the caller as the activity
 * result.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyEditCheckInOutActivity extends AppCompatActivity {
    Toolbar toolbar;
    LinearLayout update_btn;
    TimePicker check_in_time_picker, check_out_time_picker;
    /**
     * Until initialize runs these hold the property's stored times; after it they hold the picker
     * values in "HH:mm:ss" form, which validate, the request and goToPreviousActivity all read.
     */
    String check_in_time, check_out_time;


    /**
     * Set only in fillAllFields from the "property" intent extra, and given back to the caller
     * with new times in goToPreviousActivity.
     */
    Property selectedProperty;
    /**
     * Holds the saved values file; the request reads "user_token" from it and the re-login path
     * overwrites that token.
     */
    ValuesManager vm;
    private Session session;
    /**
     * Shared by the confirmation dialog and the network-error dialog; each one builds a fresh
     * Builder before use.
     */
    AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_edit_check_in_out);

        //Toolbar
        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("تعديل أوقات الاستلام والمغادرة");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        //Utilities
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        vm = new ValuesManager(this, getString(R.string.saved_values_file_name));
        session = new Session(this);


        //setting time pickers
        check_in_time_picker = (TimePicker) findViewById(R.id.check_in_time_picker);
        // The 12-hour setting only changes the display; the hour the picker reports is still 0 to
        // 23, so the "%02d" formatting in initialize yields 24-hour strings.
        check_in_time_picker.setIs24HourView(false);

        check_out_time_picker = (TimePicker) findViewById(R.id.check_out_time_picker);
        check_out_time_picker.setIs24HourView(false);


        //filling all fields with property data
        if (getIntent().getSerializableExtra("property") != null) {
            fillAllFields();
        }

        //Button save
        update_btn = (LinearLayout) findViewById(R.id.Layout_btn_update_basic_info);
        update_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpdatePropertyProcess();
            }
        });

    }

    public void fillAllFields() {
        selectedProperty = (Property) getIntent().getSerializableExtra("property");

        //Setup times
        check_in_time = selectedProperty.property_check_in;
        check_out_time = selectedProperty.property_check_out;

        // setHour and setMinute exist only from API 23, so older devices use the deprecated
        // setCurrentHour and setCurrentMinute with the same values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            // Expects stored times shaped like "HH:mm:ss": for "14:30:00", substring(0, 2) gives
            // "14" and substring(3, 5) gives "30". A leading zero such as "09" still parses to 9.
            check_in_time_picker.setHour(Integer.valueOf(selectedProperty.property_check_in.substring(0, 2)));
            check_in_time_picker.setMinute(Integer.valueOf(selectedProperty.property_check_in.substring(3, 5)));

            check_out_time_picker.setHour(Integer.valueOf(selectedProperty.property_check_out.substring(0, 2)));
            check_out_time_picker.setMinute(Integer.valueOf(selectedProperty.property_check_out.substring(3, 5)));
        } else {
            check_in_time_picker.setCurrentHour(Integer.valueOf(selectedProperty.property_check_in.substring(0, 2)));
            check_in_time_picker.setCurrentMinute(Integer.valueOf(selectedProperty.property_check_in.substring(3, 5)));

            check_out_time_picker.setCurrentHour(Integer.valueOf(selectedProperty.property_check_out.substring(0, 2)));
            check_out_time_picker.setCurrentMinute(Integer.valueOf(selectedProperty.property_check_out.substring(3, 5)));

        }

    }

    /**
     * initialize has to run first, because validate and the confirmation read the strings it
     * builds from the pickers.
     */
    public void startUpdatePropertyProcess() {
        initialize();
        if (validate()) {
            confirmUpdateProcess();
        }
    }

    public void initialize() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Hour 9 and minute 5 give "09:05" plus ":00", so "09:05:00". Seconds are always zero,
            // so the equality checks in validate compare hour and minute only.
            check_in_time = String.format("%02d:%02d", check_in_time_picker.getHour(),
                    check_in_time_picker.getMinute()) + ":00";
            check_out_time = String.format("%02d:%02d", check_out_time_picker.getHour(),
                    check_out_time_picker.getMinute()) + ":00";
        } else {
            check_in_time = String.format("%02d:%02d", check_in_time_picker.getCurrentHour(),
                    check_in_time_picker.getCurrentMinute()) + ":00";
            check_out_time = String.format("%02d:%02d", check_out_time_picker.getCurrentHour(),
                    check_out_time_picker.getCurrentMinute()) + ":00";
        }

    }


    public boolean validate() {
//        Check In/Out Time ... (NOT VALID)
        if (check_in_time.equals("00:00:00") & check_out_time.equals("00:00:00")) {
            MyHelper.showAlertMessage(this, "قم بتحديد أوقات الاستلام والمغادرة ... " +
                    "لا يجوز استخدام الساعه 12 ظهراً كتوقيت استلام ومغادرة فى نفس الوقت " +
                    "فضلاً قم باختيار توقيتات مختلفة");
            return false;
        }
//        Check In/Out Time ... (NOT VALID)
        if (check_in_time.equals(check_out_time)) {
            MyHelper.showAlertMessage(this, "لابد أن يختلف توقيت المغادرة عن توقيت الاستلام");
            return false;
        }

//        Check In/Out Time ... (VALID)
        return true;
    }

    public void confirmUpdateProcess() {

        String confMessage = "استلام في : " + check_in_time;
        confMessage += " ومغادرة قبل : " + check_out_time;

        builder = new AlertDialog.Builder(this);
        builder.setTitle("فضلاً أكد العملية...");
        builder.setMessage("سيتم تعديل توقيتات الاستلام والمغادرة للوحدة!! \n\n" +
                "أضغط زر التأكيد لتنفيذ التحديث او اضغط زر التراجع لإنهاء العملية");
        // Only the positive button posts the update; the negative button just dismisses the dialog
        // and leaves the pickers as they are.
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
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void updatePropertyOnServer() {

        // Both the success and the error listener dismiss this dialog before acting on the result.
        final MyProgressDialog progressDialog = MyProgressDialog.show(this, "title", "message");

        String url = getString(R.string.web_service_provider);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Log.d("request-response ", response);

                        String responseSuccess;

                        JSONObject jsonResponse;
                        try {
                            jsonResponse = new JSONObject(response);
                            responseSuccess = jsonResponse.getString("success");

                            // Any value other than "true" goes to the "errors" object. A response
                            // without "success" or "errors" throws JSONException and only logs a
                            // stack trace.
                            if (responseSuccess.equals("true")) {
                                String message = jsonResponse.getString("message");
                                Toast.makeText(PropertyEditCheckInOutActivity.this, message, Toast.LENGTH_LONG).show();
                                goToPreviousActivity();
                            } else {
                                JSONObject errors = jsonResponse.getJSONObject("errors");
                                // An "auth" error means the stored token was refused, so a new
                                // login runs before anything is shown to the user.
                                if (errors.has("auth")) {
                                    Log.d("request-trace", "invalid token ... will re-login in background");
                                    MyHelper myHelper = new MyHelper();
                                    myHelper.doBackgroundLogin(getApplicationContext(), new MyHelper.VolleyCallback() {
                                        @Override
                                        public void onSuccess(String result) {
                                            Log.d("request-re-login-result", "re-login response received");

                                            JSONObject jsonResponse;
                                            try {
                                                jsonResponse = new JSONObject(result);
                                                String responseSuccess = jsonResponse.getString("success");

                                                if (responseSuccess.equals("true")) {
                                                    // The new token is saved before the retry because
                                                    // getParams reads it from vm when the repeated
                                                    // request is built.
                                                    vm.saveSharedPreferences("user_token", jsonResponse.getString("user_token"));
                                                    updatePropertyOnServer();
                                                } else {
                                                    // A failed re-login clears the user's data and
                                                    // replaces this screen with the login screen,
                                                    // dropping the unsent change.
                                                    MyHelper.logUserOutAndClearData(getApplicationContext());
                                                    finish();
                                                    startActivity(new Intent(PropertyEditCheckInOutActivity.this, AccountLoginActivity.class));
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    });
                                } else {
                                    // The first key found wins, checked in the order the_unit,
                                    // check_in_time, check_out_time. If none is present, an empty
                                    // message is shown.
                                    String message = "";
                                    if (errors.has("the_unit")) {
                                        message = errors.getString("the_unit");
                                    } else if (errors.has("check_in_time")) {
                                        message = errors.getString("check_in_time");
                                    } else if (errors.has("check_out_time")) {
                                        message = errors.getString("check_out_time");
                                    }
                                    MyHelper.showAlertMessage(PropertyEditCheckInOutActivity.this, message);
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("request-volley-response : ", error.toString());
                        progressDialog.dismiss();
                        // Volley errors such as timeouts or no connection land here. The only
                        // button reposts the same times, so the user can retry until the request
                        // succeeds or close the dialog by other means.
                        builder = new AlertDialog.Builder(PropertyEditCheckInOutActivity.this);
                        builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");
                        builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                updatePropertyOnServer();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The server receives two form fields: "action", naming the operation, and "data",
                // a JSON string holding the user, token, property and both times.
                Map<String, String> params = new HashMap<>();
                params.put("action", "property_update_check_in_out");

                JSONObject data = new JSONObject();

                try {
                    data.put("user_id", session.getUserID());
                    data.put("user_token", vm.retrieveSharedPreferences("user_token"));
                    // Appending "" turns the id into a string, so the JSON holds it as a string
                    // value.
                    data.put("property_id", selectedProperty.property_id + "");
                    data.put("check_in_time", check_in_time);
                    data.put("check_out_time", check_out_time);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("data", data.toString());

                // the data holds the user token, so only the action is logged
                Log.d("request-params ", params.get("action"));

                return params;
            }
        };
        // Each attempt may take up to 100000 ms (100 seconds) before it times out; retry count and
        // backoff keep Volley's defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Volley runs the request off the main thread and delivers both listeners on the main
        // thread, so they can touch views and dialogs directly.
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }


    public void goToPreviousActivity() {

        // Writes the confirmed strings back so the caller's copy shows the saved times in the same
        // "HH:mm:ss" form that fillAllFields parses.
        selectedProperty.property_check_in = check_in_time;
        selectedProperty.property_check_out = check_out_time;

        Intent returnIntent = new Intent();
        returnIntent.putExtra("property", selectedProperty);
        setResult(RESULT_OK, returnIntent);
        finish();
    }


}
