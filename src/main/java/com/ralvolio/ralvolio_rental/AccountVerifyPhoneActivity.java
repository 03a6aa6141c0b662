/*
 * Confirms a phone number by posting the country code, the number and a received verification code
 * to the URL in the web_service_provider string. onCreate wires the country picker and the
 * activate button, and prefills the fields when the launching intent says the user just
 * registered. A tap runs initialize, which copies the trimmed form values into fields, then
 * validate, which stops at the first empty one, then autoVerifyPhoneNumber, which sends a Volley
 * POST whose getParams reads those same fields. On success the button is rewired to open the login
 * screen; network errors offer a retry that resends the stored values.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class AccountVerifyPhoneActivity extends AppCompatActivity {

    AlertDialog.Builder builder;
    ScrollView scrollView;

    /**
     * Static, so one value is shared by every instance of this activity; it starts empty and
     * nothing in this class writes it.
     */
    public static String country_id = "";
    LinearLayout layout_user_country;

    TextView tv_country_name, tv_msg;
    TextView tv_phone_code;
    private EditText et_phone;
    private EditText et_phone_verify_code;

    /**
     * These four hold the values captured by initialize(); validate() and the request's
     * getParams() read them, so they are only meaningful after initialize has run.
     */
    private String country_name;
    private String phone_code;

    private String phone;
    private String verification_code;
    Button activate_phone_btn;

    IconFontManager iconFontManager;

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_verify_phone);
        // Keeps the keyboard closed when the screen opens; validate() later switches it to always
        // visible when it moves focus to an invalid row.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        final Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/gess_med_font.ttf");

        builder = new AlertDialog.Builder(this);
        scrollView = (ScrollView) findViewById(R.id.scroll_account_create);

        TextView ico_user_country = (TextView) findViewById(R.id.icon_user_country);
        Typeface iconFont = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        ico_user_country.setTypeface(iconFont);

        TextView ico_user_phone = (TextView) findViewById(R.id.icon_user_phone);
        iconFont = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        ico_user_phone.setTypeface(iconFont);

        /**
         * Open Select Country fragment
         */
        layout_user_country = (LinearLayout) findViewById(R.id.layout_new_account_country);
        layout_user_country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getSupportFragmentManager();
                CountriesPickerFragment countriesPickerFragment = new CountriesPickerFragment();
                countriesPickerFragment.show(fm, "Dialog Fragment");
            }
        });

        tv_msg = (TextView) findViewById(R.id.success_message);
        et_phone = (EditText) findViewById(R.id.phone_field);
        tv_country_name = (TextView) findViewById(R.id.country_name_field);
        tv_phone_code = (TextView) findViewById(R.id.country_phone_code_field);
        et_phone_verify_code = (EditText) findViewById(R.id.phone_verify_code);

        // Only the presence of just_registered is checked, not its value. In that case the country
        // name, code and number come from the intent and their rows are made INVISIBLE, which
        // hides them but keeps their space; the views keep their text, so initialize() still reads
        // it as if typed.
        if (getIntent().getStringExtra("just_registered") != null) {
            tv_msg.setText(getIntent().getStringExtra("message"));

            phone = getIntent().getStringExtra("phone_number");
            et_phone.setText(phone);

            phone_code = getIntent().getStringExtra("phone_code");
            // The code is shown with a leading plus and initialize() strips it again, so an intent
            // value of 20 is displayed as +20 and sent as 20.
            tv_phone_code.setText("+" + phone_code);

            tv_country_name.setText(getIntent().getStringExtra("country_name"));

            findViewById(R.id.layout_new_account_country).setVisibility(View.INVISIBLE);
            findViewById(R.id.layout_new_account_phone).setVisibility(View.INVISIBLE);
        }

        /////////// Send  info
        activate_phone_btn = (Button) findViewById(R.id.btn_activate_phone);
        activate_phone_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhoneNumberVerification();
            }
        });


    }

    /**
     * Reads the form into fields, trimming each value. Only one leading plus is removed from the
     * code and only one leading zero from the number, so a typed 0123 becomes 123 and 00123
     * becomes 0123.
     */
    public void initialize() {
        this.country_name = tv_country_name.getText().toString().trim();

        String p_code = tv_phone_code.getText().toString().trim();
        this.phone_code = p_code.startsWith("+") ? p_code.substring(1) : p_code;

        String mobile_number = et_phone.getText().toString().trim();
        this.phone = mobile_number.startsWith("0") ? mobile_number.substring(1) : mobile_number;

        this.verification_code = et_phone_verify_code.getText().toString().trim();
    }

    /**
     * Checks country, number and code in that order and reports only the first empty one: it
     * passes its message to MyHelper.showAlertMessage, scrolls the scroll view to the related row
     * and, if that row accepts focus, asks for the keyboard. Returns true only when all three are
     * non-empty.
     */
    public boolean validate() {
        String invalid_data_message = "";
        if (country_name.isEmpty()) {
            invalid_data_message = "فضلاً حدد دولتك";
            if (findViewById(R.id.layout_new_account_country).requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            MyHelper.showAlertMessage(AccountVerifyPhoneActivity.this, invalid_data_message);
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_account_country));

        } else if (phone.isEmpty()) {
            invalid_data_message = "فضلاً اكتب رقم هاتفك المحمول بدون كود الدولة";
            if (findViewById(R.id.layout_new_account_phone).requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            MyHelper.showAlertMessage(AccountVerifyPhoneActivity.this, invalid_data_message);
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_account_phone));

        } else if (verification_code.isEmpty()) {
            invalid_data_message = "اكتب كود التفعيل المرسل اليك";
            if (findViewById(R.id.layout_new_account_phone).requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            MyHelper.showAlertMessage(AccountVerifyPhoneActivity.this, invalid_data_message);
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_account_phone));
        } else {
            return true;
        }
        return false;
    }

    /**
     * initialize() must run first, because validate() dereferences the fields it fills and before
     * the first call country_name and verification_code are still null.
     */
    public void startPhoneNumberVerification() {
        initialize();
        if (validate()) {
            autoVerifyPhoneNumber();
        }
    }


    private void autoVerifyPhoneNumber() {

        // Writes the trimmed code back into its field, so the screen shows exactly what will be
        // sent.
        et_phone_verify_code.setText(verification_code);

        final MyProgressDialog m_progressDialog = MyProgressDialog.show(AccountVerifyPhoneActivity.this, "title", "message");
        String url = getString(R.string.web_service_provider);
        Log.d("request-url : ", url + "?x=accountPhoneVerify");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("request-response : ", response + "");

                        // The dialog is dismissed before parsing so it closes even when the body
                        // is not valid JSON.
                        m_progressDialog.dismiss();
                        try {
                            JSONObject jsonresponse = new JSONObject(response);
                            // getString turns a JSON boolean into text, so both true and "true" in
                            // the reply pass this comparison; any other value counts as failure.
                            String sResponse = jsonresponse.getString("success");

                            if (sResponse.equals("true")) {
                                String message = jsonresponse.getString("message");
                                tv_msg.setText(message);

                                // Replaces the click listener, so later taps open the login screen
                                // instead of verifying again; finish() then removes this screen
                                // from the back stack.
                                activate_phone_btn.setText("ادخل لحسابك");
                                activate_phone_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startActivity(new Intent(AccountVerifyPhoneActivity.this, AccountLoginActivity.class));
                                        finish();
                                    }
                                });
                                et_phone_verify_code.setVisibility(View.GONE);
                            } else {
                                // A failure reply must carry an errors object with an edit
                                // message; if either is missing, the JSONException is only printed
                                // and the user sees no message.
                                JSONObject errors = jsonresponse.getJSONObject("errors");
                                String errMessage = errors.getString("edit");
                                MyHelper.showAlertMessage(AccountVerifyPhoneActivity.this, errMessage);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        m_progressDialog.dismiss();

                        // A fresh builder replaces the one made in onCreate on each network error.
                        builder = new AlertDialog.Builder(AccountVerifyPhoneActivity.this);
                        builder.setMessage("التطبيق غير قادر على تنفيذ طلبك ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حالياًأو بسبب الضغط الشديد على سيرفرات التطبيق فى الوقت الحالي ");
                        builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Retrying resends the values captured by the last initialize()
                                // rather than rereading the form, and opens a new progress dialog
                                // for the new request.
                                autoVerifyPhoneNumber();
                            }
                        });
                        builder.create().show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "account_verify_phone_number");
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("platform", "app");  // app or browser : in which device send the request
                    // The leading empty string forces string concatenation; code 20 and number 123
                    // give 20123, with no plus and no leading zero.
                    jsonObject.put("full_phone_number", "" + phone_code + phone);
                    jsonObject.put("verification_code", "" + verification_code);
                    // A new random value is added each time the params are built.
                    jsonObject.put("rand", MyHelper.generateRandomNumberForURL());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("data", jsonObject.toString());
                // the data holds the verification code, so only the action is logged
                Log.d("request-params", "action=" + params.get("action"));

                return params;
            }
        };
        // Each attempt may wait up to 100000 ms, that is 100 seconds, with Volley's default retry
        // count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the shared queue from MySingleton, which is given the application context
        // rather than this activity.
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

}
