/*
 * Lets the user edit a property's bedroom, bed, bathroom and maximum-guest counts and its area,
 * then saves them to the web service and returns the updated property to the previous screen.
 * onCreate fills the inputs from the "property" extra and wires the update button. A press runs
 * initialize, then validate, then a confirmation dialog, and only then updatePropertyOnServer. The
 * string fields filled by initialize are shared state: the request body and the object handed back
 * both read them. A rejected token triggers a background login and a resend, and a network failure
 * offers a retry.
 */
package com.ralvolio.ralvolio_rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyEditBasicInfoActivity extends AppCompatActivity{

    /**
     * Text snapshots of the inputs, taken by initialize() on each button press. validate,
     * getParams and goToPreviousActivity all read these, so a retry or a resend after re-login
     * sends the values captured at the last press, not whatever the widgets show now.
     */
    private String bedrooms_numbers,beds_number,bathrooms_number,max_guests_number,entered_area;

    Toolbar toolbar;
    ScrollView scrollView;
    /**
     * Set only by fillAllFields. It is both the source of property_id in the request and the
     * object sent back as the result.
     */
    Property selectedProperty;
    private DynamicValueTextView dtv_bedrooms,dtv_bathrooms,dtv_beds,dtv_max_guests;
    EditText et_area;
    IconFontManager iconFontManager;
    /**
     * Shared by the confirmation dialog and the network-error dialog; each path builds a new
     * builder before using it.
     */
    AlertDialog.Builder builder;
    LinearLayout update_btn;
    private Session session;
    ValuesManager vm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_edit_basic_info);
        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("تعديل البيانات الأساسية");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        // Keeps the soft keyboard closed when the screen opens, even though et_area is a text
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        scrollView = (ScrollView)findViewById(R.id.scrollView);
        // Holds the stored user_token. getParams reads it and a background re-login overwrites it.
        vm = new ValuesManager(this , getString(R.string.saved_values_file_name));
        session = new Session(this);

        dtv_bedrooms = (DynamicValueTextView) findViewById(R.id.dtv_edit_property_bedrooms);
        dtv_bathrooms = (DynamicValueTextView) findViewById(R.id.dtv_edit_property_bathrooms);
        dtv_beds = (DynamicValueTextView) findViewById(R.id.dtv_edit_property_beds);
        dtv_max_guests = (DynamicValueTextView) findViewById(R.id.dtv_edit_property_max_guests);
        et_area = (EditText) findViewById(R.id.txt_edit_property_area);
        // Fields are filled, and selectedProperty is set, only when the launching intent carries a
        // "property" extra.
        if(getIntent().getSerializableExtra("property")!=null){
            fillAllFields();
        }


        update_btn = (LinearLayout) findViewById(R.id.Layout_btn_update_basic_info);
        update_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startUpdatePropertyProcess();
            }
        });

        setIconsInLayout();

    }

    public void setIconsInLayout(){
        TextView icon_area = (TextView) findViewById(R.id.icon_edit_property_area);
        icon_area.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));
    }

    public void fillAllFields() {
        selectedProperty = (Property) getIntent().getSerializableExtra("property");
        dtv_bedrooms.setValues(selectedProperty.property_bedrooms);
        dtv_beds.setValues(selectedProperty.property_beds);
        dtv_bathrooms.setValues(selectedProperty.property_bathrooms);
        // property_max_guests is kept as a String, so it is parsed here. Text that is not an
        // integer would throw NumberFormatException.
        dtv_max_guests.setValues(Integer.valueOf(selectedProperty.property_max_guests));
        et_area.setText(selectedProperty.property_area);
    }


    /**
     * initialize must run first, because validate compares the string fields that it fills.
     */
    public void startUpdatePropertyProcess() {
        initialize();
        if (validate())
            confirmUpdateProcess();
    }

    public void initialize(){
        // Appending "" turns each counter value into text, so a zero count becomes "0" and matches
        // validate's string checks.
        bedrooms_numbers = dtv_bedrooms.getValues()+"";
        beds_number = dtv_beds.getValues()+"";
        bathrooms_number = dtv_bathrooms.getValues()+"";
        max_guests_number = dtv_max_guests.getValues()+"";

        // Trimming makes an area of only spaces count as empty.
        entered_area = et_area.getText().toString().trim();
    }

    /**
     * Checks run in a fixed order, and only the first failing field gets an alert and a scroll.
     * Example: bedrooms "2" and beds "0" show the beds alert and return false without checking
     * bathrooms. The area test compares text, so "0" is rejected but "00" or "0.0" pass.
     */
    public boolean validate(){
        if (bedrooms_numbers.equals("0")){
            MyHelper.showAlertMessage(this,"حدد عدد الغرف");
            MyHelper.scrollToView(scrollView,findViewById(R.id.layout_edit_property_bedrooms));
        }else if (beds_number.equals("0")){
            MyHelper.showAlertMessage(this,"حدد عدد السراير الاجمالي داخل الوحدة");
            MyHelper.scrollToView(scrollView,findViewById(R.id.layout_edit_property_beds));
        }else if (bathrooms_number.equals("0")){
            MyHelper.showAlertMessage(this,"حدد عدد الحمامات");
            MyHelper.scrollToView(scrollView,findViewById(R.id.layout_edit_property_bathrooms));
        }else if (max_guests_number.equals("0")){
            MyHelper.showAlertMessage(this,"حدد أقصى عدد من الأفراد يمكن استيعابه");
            MyHelper.scrollToView(scrollView,findViewById(R.id.layout_edit_property_max_guests));
        }else if (entered_area.isEmpty()||entered_area.equals("0")){
            MyHelper.showAlertMessage(this,"اكتب المساحة الاجمالية للوحدة");
            MyHelper.scrollToView(scrollView,findViewById(R.id.layout_edit_property_area));
        }
        else return true;
        return false;
    }

    public void confirmUpdateProcess(){
        String message;
        message = bedrooms_numbers+" غرفة"+" و ";
        message += beds_number+" سرير"+" و ";
        message += bathrooms_number+" حمام"+" و تسع حتى ";
        message += max_guests_number+" فرد";
        message += entered_area+" متر";
        builder = new AlertDialog.Builder(this);
        builder.setTitle("فضلاً أكد العملية...");
        builder.setMessage("سيتم تعديل البيانات الأساسية للوحدة!! \n\n" +"أضغط زر التأكيد لتنفيذ التحديث او اضغط زر التراجع لإنهاء العملية");
        // Confirming dismisses the dialog before sending. Cancelling only dismisses it and leaves
        // the inputs as typed.
        builder.setPositiveButton("تأكيد التحديث", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                updatePropertyOnServer();
            }
        });
        builder.setNegativeButton("تراجع", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void updatePropertyOnServer(){
        // The progress dialog stays up until either the response listener or the error listener
        // dismisses it.
        final MyProgressDialog progressDialog = MyProgressDialog.show(this,"title",
                "message");
        // One service URL handles every operation; the "action" parameter in getParams picks this
        // one.
        String url = getString(R.string.web_service_provider);

        StringRequest request = new StringRequest(Request.Method.POST,url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Log.d("request-response ",response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if(jsonObject.getString("success").equals("true")){
                                String message = jsonObject.getString("message");
                                Toast.makeText(PropertyEditBasicInfoActivity.this,message, Toast.LENGTH_LONG).show();
                                // Only a "success" value of "true" writes the new values back and
                                // closes the screen.
                                goToPreviousActivity();
                            }
                            else{
                                // error response
                                JSONObject errors = jsonObject.getJSONObject("errors");
                                // On an "auth" error the app logs in again in the background,
                                // saves the new token and calls this method again. Because
                                // getParams reads the token when the request is built, the resend
                                // carries the fresh token.
                                if (errors.has("auth")){
                                    Log.d("request-trace","invalid token ... will re-login in background");
                                    MyHelper myHelper = new MyHelper();
                                    myHelper.doBackgroundLogin(getApplicationContext(), new MyHelper.VolleyCallback() {
                                        @Override
                                        public void onSuccess(String result) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(result);
                                                if (jsonObject.getString("success").equals("true")){
                                                    vm.saveSharedPreferences("user_token",jsonObject.getString("user_token"));
                                                    updatePropertyOnServer();
                                                }else {
                                                    // If the background login also fails, the stored
                                                    // user data is cleared, this screen closes and the
                                                    // login screen opens.
                                                    MyHelper.logUserOutAndClearData(getApplicationContext());
                                                    finish();
                                                    startActivity(new Intent(PropertyEditBasicInfoActivity.this,AccountLoginActivity.class));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }else {
                                    // The first key that matches, in this order, supplies the
                                    // message. If none match, an empty alert is shown.
                                    String errorMessage="";
                                    if (errors.has("the_unit")) errorMessage=errors.getString("the_unit");
                                    else if (errors.has("bedrooms")) errorMessage=errors.getString("bedrooms");
                                    else if (errors.has("beds")) errorMessage=errors.getString("beds");
                                    else if (errors.has("toilets")) errorMessage=errors.getString("toilets");
                                    else if (errors.has("check_in_out")) errorMessage=errors.getString("check_in_out");
                                    else if (errors.has("check_in_time")) errorMessage=errors.getString("check_in_time");
                                    else if (errors.has("check_out_time")) errorMessage=errors.getString("check_out_time");
                                    else if (errors.has("max_guests")) errorMessage=errors.getString("max_guests");
                                    MyHelper.showAlertMessage(PropertyEditBasicInfoActivity.this,errorMessage);
                                }
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("request-volley-response : ",error.toString());
                        progressDialog.dismiss();
                        // Any transport failure, such as a timeout or no connection, lands here
                        // instead of in the JSON handling above.
                        builder = new AlertDialog.Builder(PropertyEditBasicInfoActivity.this);
                        builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");
                        builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Retrying rebuilds the whole request from the current snapshot
                                // fields and shows a new progress dialog.
                                updatePropertyOnServer();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                })
        {
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                // The server reads this action name to route the request to the basic-info update.
                params.put("action", "property_update_basic_info_group");

                // The payload goes as one JSON string under the "data" form field, not as separate
                // form fields.
                JSONObject data = new JSONObject();
                try {
                    data.put("user_id",session.getUserID());
                    data.put("user_token",vm.retrieveSharedPreferences("user_token"));

                    // property_id is turned into text like the other values, so every field in the
                    // payload is a string.
                    data.put("property_id",selectedProperty.property_id+"");

                    data.put("bedrooms",bedrooms_numbers);
                    data.put("beds",beds_number);
                    // Bathrooms are sent under the "toilets" key, the same name the server uses in
                    // its error keys above.
                    data.put("toilets",bathrooms_number);
                    data.put("max_guests",max_guests_number);
                    data.put("area",entered_area);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("data",data.toString());

                return params;
            }
        };
        // 100000 ms gives each attempt a 100-second socket timeout. The retry count and backoff
        // multiplier stay at Volley's defaults.
        int socketTimeout = 100000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        // The request goes on the app-wide queue from MySingleton, keyed to the application
        // context rather than this activity.
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }


    public void goToPreviousActivity(){
        // These parses succeed because the values came from the counters and passed validation.
        // Max guests and area are stored back as text, matching the Property fields.
        selectedProperty.property_bedrooms=Integer.valueOf(bedrooms_numbers);
        selectedProperty.property_beds=Integer.valueOf(beds_number);
        selectedProperty.property_bathrooms=Integer.valueOf(bathrooms_number);
        selectedProperty.property_max_guests=max_guests_number;
        selectedProperty.property_area=entered_area;
        Intent intent = new Intent();
        intent.putExtra("property", selectedProperty);
        // A caller that started this screen for a result gets the edited Property under the
        // "property" key with RESULT_OK.
        setResult(Activity.RESULT_OK,intent);
        finish();
    }

}
