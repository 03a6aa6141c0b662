/*
 * Shows a contact form, checks its fields in a fixed order and posts them to a web service with
 * Volley. A tap on the send button runs startSendingMessage. That method copies the trimmed field
 * text into string fields via initialize, runs validate and, only when validation passes, calls
 * sendTheMessage. The request body is built in getParams from those string fields plus the static
 * country_id, so the fields must be filled before Volley sends. A success reply swaps the form for
 * a success layout through updateUI, a server error shows one message, and a network failure
 * offers a retry.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvolio.ralvolio_rental.fragments.CountriesPickerFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsActivity extends AppCompatActivity {

   Toolbar toolbar;
    TextView tv_country_name;
    TextView tv_phone_code;
    LinearLayout layout_user_country;
   private EditText et_name;
   private EditText et_email;
   private EditText et_phone;
   private EditText et_message_body;
    LinearLayout contact_btn;
    private String email;
    private String name;
    private String account_type;
    AlertDialog.Builder builder;
    IconFontManager iconFontManager;
    private TextInputLayout inputLayoutName;
    private TextInputLayout inputLayoutEmail;
    private TextInputLayout inputLayoutPhone;
    private TextInputLayout inputLayoutPassword;
    private TextInputLayout inputLayoutPasswordConfirmation;
    private String phone;
    private String message_body;
    private String country_name;
    /**
     * Static, so it is shared by every instance and outlives this activity. Its value is read only
     * when the request body is built, where it is appended after the phone code.
     */
    public static String country_id = "";
    TextView formTitle;
    private String phone_code;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("راسلنا");

        // The toolbar's up arrow just closes the activity rather than navigating to a parent
        // screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        // Keeps the keyboard hidden when the screen opens, so the form is visible until the user
        // taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        String fontPath               = "fonts/gess_med_font.ttf";
        Typeface gess_medium_font = Typeface.createFromAsset(getAssets(), fontPath);

        // One builder is shared by showAlert and is replaced by a fresh one when a network error
        // occurs.
        builder = new AlertDialog.Builder(ContactUsActivity.this);

        TextView tv_icon_full_name = (TextView) findViewById(R.id.icon_full_name_field);
        // The icon font is loaded once and applied to all four icon text views below.
        Typeface faFont = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        tv_icon_full_name.setTypeface(faFont);

        TextView tv_icon_country = (TextView) findViewById(R.id.icon_user_country);
        tv_icon_country.setTypeface(faFont);

        TextView tv_icon_phone = (TextView) findViewById(R.id.icon_user_phone);
        tv_icon_phone.setTypeface(faFont);

        TextView tv_icon_email = (TextView) findViewById(R.id.icon_email_address_field);
        tv_icon_email.setTypeface(faFont);

        layout_user_country = (LinearLayout) findViewById(R.id.layout_user_country);

        // The country row opens the countries picker as a dialog, while the country name and code
        // sent later are read from tv_country_name and tv_phone_code.
        layout_user_country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                CountriesPickerFragment countries_fragment = new CountriesPickerFragment();
                countries_fragment.show(fm, "Dialog Fragment");
            }
        });

        et_name = (EditText) findViewById(R.id.full_name_field);
        et_email = (EditText) findViewById(R.id.email_address_field);
        et_phone = (EditText) findViewById(R.id.phone_field);

        tv_country_name = (TextView) findViewById(R.id.country_name_field);
        tv_phone_code = (TextView) findViewById(R.id.country_phone_code_field);
        et_message_body = (EditText) findViewById(R.id.message_field);

        contact_btn = (LinearLayout) findViewById(R.id.btn_message_send);

        contact_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startSendingMessage();
            }
        });

    }

    public void startSendingMessage()
    {
        // initialize must run first, because validate and the request body read the string fields
        // it fills, not the views.
        initialize();
        if (validate())
        {
            sendTheMessage();
        }
    }


    public void initialize()
    {
        // Each value is trimmed, so input made only of spaces counts as empty in validate.
        name = et_name.getText().toString().trim();
        email = et_email.getText().toString().trim();
        country_name = tv_country_name.getText().toString().trim();
        phone_code = tv_phone_code.getText().toString().trim();
        phone = et_phone.getText().toString().trim();
        message_body = et_message_body.getText().toString().trim();

    }

    /**
     * Checks run in order and stop at the first failure, which gets its own alert, and true is
     * returned only when all of them pass. A name must be at least 10 characters after trimming,
     * so a 9-character name fails the second check even though it is not empty.
     */
    public boolean validate()
    {
            if (name.isEmpty())
            {
                showAlert("فضلاً أكتب اسمك كاملاً");
            }
            else if (name.length() < 10)
            {
                showAlert("الاسم قصير جدا");
            }
            else if (email.isEmpty())
            {
                showAlert("فضلاً أدخل بريدك الالكتروني");
            }
            else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
            {
                showAlert("البريد الألكتروني المدخل غير صالح");
            }
            else if (country_name.isEmpty())
            {
                showAlert("فضلاً حدد دولتك");
            }
            else if (phone.isEmpty())
            {
                showAlert("فضلاً اكتب رقم هاتفك المحمول بدون كود الدولة وبدون الصفر فى البداية");
            }
            else if (message_body.isEmpty())
            {
                showAlert("اكتب محتوى رسالتك");
            }
            else
            {
                return true;
            }

            // Reached by every failing branch after its alert has been shown.
            return false;
    }

    public void showAlert(String message)
    {
        builder.setMessage(message);
        // The positive button is set again on each call, and the builder keeps only the latest
        // message and button.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void sendTheMessage()
    {
        // The progress dialog is dismissed first in both the success listener and the error
        // listener.
        final MyProgressDialog progressDialog = MyProgressDialog.show(ContactUsActivity.this, "title", "message");

        // The endpoint comes from a string resource, and the "action" value inside the posted
        // parameters selects the contact operation.
        String url = getString(R.string.web_service_provider);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d("request-response ", response);

                        // Dismissed before parsing, so a malformed reply that throws JSONException
                        // still closes the dialog.
                        progressDialog.dismiss();

                        //try to decode response
                        try {

                            //decoding json response to java object
                            JSONObject the_response = new JSONObject(response);
                            // Success is detected by the "success" value reading exactly "true".
                            // Anything else is handled as a failure that carries an "errors"
                            // object.
                            if (the_response.getString("success").equals("true"))
                            {
                                String success_message =  the_response.getString("message");
                                updateUI(success_message);
                            }

                            else
                            {
                                JSONObject errors_object = the_response.getJSONObject("errors");

                                // Only one error is shown, because the first key found in this
                                // fixed order wins. If none of the keys is present, the alert is
                                // shown with an empty message.
                                String error_to_show = "";

                                if(errors_object.has("subject"))
                                    error_to_show = errors_object.getString("subject");

                                else if(errors_object.has("country"))
                                    error_to_show = errors_object.getString("country");

                                else if(errors_object.has("fullname"))
                                    error_to_show = errors_object.getString("fullname");

                                else if(errors_object.has("email_field"))
                                    error_to_show = errors_object.getString("email_field");

                                else if(errors_object.has("message"))
                                    error_to_show = errors_object.getString("message");

                                else if(errors_object.has("telephone"))
                                    error_to_show = errors_object.getString("telephone");

                                MyHelper.showAlertMessage(ContactUsActivity.this, error_to_show);
                            }
                        }

                        //if an exception occurred
                        catch (JSONException e)
                        {
                            // A reply that cannot be parsed is only logged, and the user sees no
                            // message.
                            e.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        progressDialog.dismiss();

                        // A new builder replaces the shared field, so later showAlert calls reuse
                        // it and overwrite its message and button.
                        builder = new AlertDialog.Builder(ContactUsActivity.this);
                        builder.setMessage("التطبيق غير قادر على تنفيذ طلبك ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حالياً" +
                                "أو بسبب الضغط الشديد على سيرفرات التطبيق فى الوقت الحالي ");
                        builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                // Retry resends the strings captured by the last initialize,
                                // without rereading or revalidating the form.
                                sendTheMessage();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
        )
        {
            @Override
            protected Map<String,String> getParams() throws AuthFailureError
            {
                Map<String,String> params = new HashMap<>();

                params.put("action", "contact_us");

                JSONObject jsonObject = new JSONObject();

                try {

                    jsonObject.put("subject", "رسالة من تطبيق إيجارات");
                    jsonObject.put("fullname", name);
                    jsonObject.put("email_address", email);
                    // Phone code and country_id are joined as text with no separator, so for
                    // example "20" and "7" give "207".
                    jsonObject.put("country", phone_code+country_id);
                    jsonObject.put("message", message_body);
                    jsonObject.put("telephone", phone);
                    jsonObject.put("rand", MyHelper.generateRandomNumberForURL());

                    jsonObject.put("platform", "app");

                } catch (JSONException e) {
                    // If a put throws, the object built so far is still sent.
                    e.printStackTrace();
                }

                params.put("data", jsonObject.toString());
                Log.d("request-params ", params.toString());

                return params;
            }
        };

        // Each attempt may wait up to 100000 ms (100 seconds) before Volley retries, using the
        // default retry count and backoff multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES ,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // The application context is passed to MySingleton rather than the activity itself.
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(postRequest);
    }

    /**
     * Replaces the form with the success layout by hiding the scroll form and the send button and
     * showing the server's message.
     */
    public void updateUI(String success_message)
    {
        ScrollView scroll_form = (ScrollView) findViewById(R.id.scroll_contact_form);
        scroll_form.setVisibility(View.GONE);
        LinearLayout save_btn = (LinearLayout) findViewById(R.id.btn_message_send);
        save_btn.setVisibility(View.GONE);
        TextView message_view = (TextView) findViewById(R.id.success_message);
        message_view.setText(success_message);
        RelativeLayout layout_success = (RelativeLayout) findViewById(R.id.layout_success);
        layout_success.setVisibility(View.VISIBLE);

    }
}
