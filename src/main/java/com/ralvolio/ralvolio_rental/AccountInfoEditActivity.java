/*
 * Lets a signed-in user load and edit their account profile. On creation it posts a
 * get_account_info action to the web service and fills the form from the reply; the update button
 * then runs initialize, validate and an account_info_edit post in that order. Both requests send a
 * JSON data string with the user id and the token stored in shared preferences. Both share one
 * recovery path: an auth error starts a background login that stores a new token and reissues the
 * same request, and a refused login clears user data and opens the login screen. Network errors
 * show a dialog whose button repeats the request.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvolio.ralvolio_rental.fragments.CountriesPickerFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoEditActivity extends AppCompatActivity {

    Toolbar toolbar;
    ValuesManager vm;
    AlertDialog.Builder builder;
    Session session;
    IconFontManager iconFontManager;
    /**
     * Country sent as user_country_id on update, first filled from the server's
     * customer_country_id. Being public static, it is one value shared by every instance and
     * reachable from other classes; if nothing has set it, the empty default is what gets sent.
     */
    public static String country_id = "";
    /**
     * Snapshot fields that initialize copies from the views. After initialize, account_type holds
     * a code of "1", "2" or "3", and phone_code keeps the leading plus that the load step adds.
     */
    private String account_type;
    private String name;
    private String bio;
    private String email;
    private String country_name;
    private String phone_code;
    private String phone;
    private TextInputLayout inputLayoutEmail, inputLayoutPhone, inputLayoutPassword, inputLayoutName, inputLayoutPasswordConfirmation;

    private EditText et_name, et_email, et_phone, et_bio;
    TextView formTitle, tv_country_name, tv_phone_code;
    ScrollView scrollView;
    LinearLayout layout_user_country, account_info_update_btn;

    /**
     * Builds the toolbar and form, wires the country picker and the update button, then starts
     * loading the current account data. The view lookups must come before
     * getAccountInfoFromServer, because its response handler writes into these views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info_edit);
        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("تحديث بيانات حسابك");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Keeps the soft keyboard closed when the screen opens, even though the form starts with
        // editable fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // set Fonts types and material design icons
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/gess_med_font.ttf");
        // values manager
        vm = new ValuesManager(AccountInfoEditActivity.this, getString(R.string.saved_values_file_name));
        // alert builder used to show errors
        builder = new AlertDialog.Builder(AccountInfoEditActivity.this);
        // create session
        session = new Session(this);
        // form elements
        ((TextView) findViewById(R.id.icon_full_name_field)).setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", AccountInfoEditActivity.this));
        ((TextView) findViewById(R.id.icon_user_country)).setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", AccountInfoEditActivity.this));
        ((TextView) findViewById(R.id.icon_user_phone)).setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", AccountInfoEditActivity.this));
        ((TextView) findViewById(R.id.icon_email_address_field)).setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", AccountInfoEditActivity.this));
        //layout_user_country onclick
        layout_user_country = (LinearLayout) findViewById(R.id.layout_user_country);
        // Tapping the country row opens CountriesPickerFragment as a dialog through the support
        // fragment manager. At submit time the update step reads the country from tv_country_name,
        // tv_phone_code and country_id.
        layout_user_country.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fm = getSupportFragmentManager();
                        CountriesPickerFragment countriesFragment = new CountriesPickerFragment();
                        countriesFragment.show(fm, "Dialog Fragment");
                    }
                }
        );
        // form elements
        et_bio = (EditText) findViewById(R.id.customer_bio);
        et_name = (EditText) findViewById(R.id.full_name_field);
        et_email = (EditText) findViewById(R.id.email_address_field);
        et_phone = (EditText) findViewById(R.id.phone_field);
        tv_country_name = (TextView) findViewById(R.id.country_name_field);
        tv_phone_code = (TextView) findViewById(R.id.country_phone_code_field);
        scrollView = (ScrollView) findViewById(R.id.scroll_account_info_form);
        // submit account info update btn
        account_info_update_btn = (LinearLayout) findViewById(R.id.btn_account_info_update);
        // Each tap runs the full initialize, validate and send sequence, so every request uses the
        // form as it is at that moment.
        account_info_update_btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startUpdatingAccountInfo();
                    }
                }
        );
        // get account info from server
        getAccountInfoFromServer();
    }

    /**
     * Loads the account profile and fills the form. A progress dialog stays up until one of the
     * two listeners dismisses it, and a network error can lead back into this same method through
     * the retry button.
     */
    public void getAccountInfoFromServer() {
        final MyProgressDialog pDialog = MyProgressDialog.show(this, "title", "message");
        String url = getString(R.string.web_service_provider);
        StringRequest postRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("request-response", response);
                        pDialog.dismiss();
                        // Any reply that reaches this listener reveals the form and the update
                        // button, success or not. Only the network error path hides them.
                        scrollView.setVisibility(View.VISIBLE);
                        account_info_update_btn.setVisibility(View.VISIBLE);
                        try {
                            JSONObject jo = new JSONObject(response);
                            if (jo.getString("success").equals("true")) {
                                // Every field comes from the first element of the customer array.
                                // A missing key throws at its own line, so views filled before it
                                // keep the new values and later views keep their old text.
                                try {
                                    JSONArray ja = jo.getJSONArray("customer");
                                    setAccountType(ja.getJSONObject(0).getString("customer_type"));
                                    et_bio.setText(ja.getJSONObject(0).getString("customer_bio"));
                                    et_name.setText(ja.getJSONObject(0).getString("customer_full_name"));
                                    et_email.setText(ja.getJSONObject(0).getString("customer_email"));
                                    // The id is kept in the static field rather than a view,
                                    // because the update request sends it directly.
                                    country_id = ja.getJSONObject(0).getString("customer_country_id");
                                    tv_country_name.setText(ja.getJSONObject(0).getString("customer_country_name"));
                                    et_phone.setText(ja.getJSONObject(0).getString("customer_telephone"));
                                    // The telephone code is shown with a plus in front, so 20
                                    // becomes +20. updateAccountInfoOnServer strips that first
                                    // character again before sending.
                                    tv_phone_code.setText("+" + ja.getJSONObject(0).getString("customer_telephone_code"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                JSONObject errors = jo.getJSONObject("errors");
                                // An auth key in errors means the stored token was rejected. A
                                // background login is tried instead of showing an alert.
                                if (errors.has("auth")) {
                                    Log.d("request-trace", "invalid token ... will re-login in background");
                                    new MyHelper().doBackgroundLogin(getApplicationContext(), new MyHelper.VolleyCallback() {
                                        @Override
                                        public void onSuccess(String result) {
                                            Log.d("request-re-login-result", "+++++++++++++++++ received +++++++++++++++++");
                                            try {
                                                JSONObject jo = new JSONObject(result);
                                                if (jo.getString("success").equals("true")) {
                                                    vm.saveSharedPreferences("user_token", jo.getString("user_token"));
                                                    // Repeats the whole load with the fresh token.
                                                    // getParams reads the token from preferences when
                                                    // the request is built, so the new value is the one
                                                    // sent.
                                                    getAccountInfoFromServer();
                                                } else {
                                                    // The login was refused, so user data is cleared,
                                                    // this screen closes and the login screen opens.
                                                    MyHelper.logUserOutAndClearData(AccountInfoEditActivity.this.getApplicationContext());
                                                    finish();
                                                    startActivity(new Intent(AccountInfoEditActivity.this, AccountLoginActivity.class));
                                                }
                                            } catch (JSONException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                } else {
                                    // Other failures carry their message under the edit key. If
                                    // that key is missing, getString throws and the outer catch
                                    // only logs it.
                                    String errorsList = errors.getString("edit");
                                    MyHelper.showAlertMessage(AccountInfoEditActivity.this, errorsList);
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
                        Log.d("request-volley-error", error.toString());
                        pDialog.dismiss();
                        // After a failed load the form and button are hidden, so stale or empty
                        // data cannot be submitted.
                        scrollView.setVisibility(View.INVISIBLE);
                        account_info_update_btn.setVisibility(View.INVISIBLE);
                        builder = new AlertDialog.Builder(AccountInfoEditActivity.this);
                        builder.setMessage("التطبيق غير قادر على تجهيز بيانات حسابك فى الوقت الحالي");
                        builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The retry reruns the complete load, including a new progress
                                // dialog and a new request.
                                getAccountInfoFromServer();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "get_account_info");

                JSONObject data_params = new JSONObject();
                try {
                    data_params.put("user_id", session.getUserID());
                    data_params.put("user_token", vm.retrieveSharedPreferences("user_token"));
                    data_params.put("rand", MyHelper.generateRandomNumberForURL());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("data", data_params.toString());
                Log.d("request-params ", "action=" + params.get("action"));
                return params;
            }
        };
        // Each attempt may take up to 100000 ms, which is 100 seconds. The retry count and backoff
        // multiplier stay at Volley's defaults.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request joins the app-wide queue held by MySingleton, and the listeners above run
        // when it completes.
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(postRequest);
    }

    /**
     * Order matters here. initialize must refresh the fields before validate reads them, and the
     * request is sent only when validation passes.
     */
    public void startUpdatingAccountInfo() {
        initialize();
        if (validate()) {
            updateAccountInfoOnServer();
        }
    }

    /**
     * Copies trimmed view text into fields. Because of the trim, a value made only of spaces
     * counts as empty in validate.
     */
    public void initialize() {

        // getAccountTypeCode first writes the button label into account_type. This assignment then
        // replaces it with the returned code.
        account_type = getAccountTypeCode();
        name = et_name.getText().toString().trim();
        bio = et_bio.getText().toString().trim();
        email = et_email.getText().toString().trim();
        country_name = tv_country_name.getText().toString().trim();
        phone_code = tv_phone_code.getText().toString().trim();
        phone = et_phone.getText().toString().trim();
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so the user sees one alert at a
     * time. For example, the name "abcdef" has 6 characters and fails the length check, so the
     * email is never examined. Bio is never required.
     */
    public boolean validate() {
        boolean valid = true;
        if (name.isEmpty()) {
            valid = false;
            MyHelper.showAlertMessage(this, "فضلاً أكتب اسمك كاملاً");
        } else if (name.length() < 7) {
            valid = false;
            MyHelper.showAlertMessage(this, "الاسم قصير جدا");
        } else if (email.isEmpty()) {
            valid = false;
            MyHelper.showAlertMessage(this, "فضلاً أدخل بريدك الالكتروني");
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            valid = false;
            MyHelper.showAlertMessage(this, "البريد الألكتروني المدخل غير صالح");
        } else if (country_name.isEmpty()) {
            valid = false;
            MyHelper.showAlertMessage(this, "فضلاً حدد دولتك");
        } else if (phone.isEmpty()) {
            valid = false;
            MyHelper.showAlertMessage(this, "فضلاً اكتب رقم هاتفك المحمول بدون كود الدولة وبدون الصفر فى البداية");
        }

        return valid;
    }

    /**
     * Checks the radio button that matches server code 1, 2 or 3. Any other code leaves the
     * current selection as it is.
     */
    public void setAccountType(String ac) {
        if (ac.equals("1")) {
            ((RadioButton) findViewById(R.id.radio_account_type_1)).setChecked(true);
        } else if (ac.equals("2")) {
            ((RadioButton) findViewById(R.id.radio_account_type_2)).setChecked(true);
        } else if (ac.equals("3")) {
            ((RadioButton) findViewById(R.id.radio_account_type_3)).setChecked(true);
        }
    }

    /**
     * Maps the checked radio button's label back to a code by comparing its trimmed text. The
     * first literal gives "3", the second gives "2", and any other label gives "1". A button in
     * the group is expected to be checked, because the view found from getCheckedRadioButtonId is
     * cast and used directly.
     */
    public String getAccountTypeCode() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.account_type);
        int selectedId = radioGroup.getCheckedRadioButtonId();
        RadioButton radioButton = (RadioButton) findViewById(selectedId);
        account_type = radioButton.getText().toString().trim();
        return account_type.equals("شركة") ? "3" : (account_type.equals("وسيط") ? "2" : "1");
    }

    /**
     * Sends the values captured by the last initialize call. The fields are read inside getParams,
     * so a retry from the error dialog or after re-login resends that same snapshot.
     */
    public void updateAccountInfoOnServer(){
        final MyProgressDialog pDialog = MyProgressDialog.show(this, "title", "message");
        String url = getString(R.string.web_service_provider);
        StringRequest postRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("request-response", response);
                        pDialog.dismiss();

                        try {
                            JSONObject jo = new JSONObject(response);
                            // Only the exact string "true" counts as success. Any other value goes
                            // to the error handling below.
                            if (jo.getString("success").equals("true")) {
                                //Set SharedPreferences
                                String message = jo.getString("message");

                                // On success the new email and name are stored under these
                                // preference keys, so later reads of those keys see the updated
                                // values.
                                vm.saveSharedPreferences("user_email", email);
                                vm.saveSharedPreferences("user_full_name", name);

                                // updateUI closes this screen, which ends the edit flow.
                                updateUI();

                            } else {
                                JSONObject errors = jo.getJSONObject("errors");
                                if (errors.has("auth")) {
                                    Log.d("request-trace", "invalid token ... will re-login in background");
                                    // This is the same background re-login used by the load step.
                                    // On success it saves the token and re-sends this update; on
                                    // refusal it logs out and opens the login screen.
                                    new MyHelper().doBackgroundLogin(getApplicationContext(), new MyHelper.VolleyCallback() {
                                        @Override
                                        public void onSuccess(String result) {
                                            Log.d("request-re-login-result", "+++++++++++++++++ received +++++++++++++++++");
                                            try {
                                                JSONObject jo = new JSONObject(result);
                                                if (jo.getString("success").equals("true")) {
                                                    vm.saveSharedPreferences("user_token", jo.getString("user_token"));
                                                    // Re-sends with the fresh token. initialize is not
                                                    // rerun, so the form values already captured are
                                                    // reused.
                                                    updateAccountInfoOnServer();
                                                } else {
                                                    MyHelper.logUserOutAndClearData(AccountInfoEditActivity.this.getApplicationContext());
                                                    finish();
                                                    startActivity(new Intent(AccountInfoEditActivity.this, AccountLoginActivity.class));
                                                }
                                            } catch (JSONException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                } else {
                                    // Only one server error is shown, picked in the order email,
                                    // account_type, country, telephone. If none of these keys is
                                    // present, the alert gets an empty message.
                                    String errorsList = "";
                                    if (errors.has("email")) {
                                        errorsList = errors.getString("email");
                                    } else if (errors.has("account_type")) {
                                        errorsList = errors.getString("account_type");
                                    } else if (errors.has("country")) {
                                        errorsList = errors.getString("country");
                                    } else if (errors.has("telephone")) {
                                        errorsList = errors.getString("telephone");
                                    }
                                    MyHelper.showAlertMessage(AccountInfoEditActivity.this, errorsList);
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
                        Log.d("request-volley-error", error.toString());
                        pDialog.dismiss();
                        // A new builder is created for each failure, so no button or message is
                        // left over from an earlier dialog.
                        builder = new AlertDialog.Builder(AccountInfoEditActivity.this);
                        builder.setMessage("التطبيق غير قادر على تنفيذ طلبك ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حالياًأو بسبب الضغط الشديد على سيرفرات rental-app.example فى الوقت الحالي ");
                        builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The retry calls this method again without re-reading the form or
                                // validating it again.
                                updateAccountInfoOnServer();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "account_info_edit");

                JSONObject data_params = new JSONObject();
                try {
                    data_params.put("user_id", session.getUserID());
                    data_params.put("user_token", vm.retrieveSharedPreferences("user_token"));
                    data_params.put("user_fullname", name);
                    data_params.put("user_email", email);
                    data_params.put("user_type", account_type);
                    data_params.put("user_country_id", country_id);
                    // Drops the first character of the shown code, which the load step set to a
                    // plus, so +20 is sent as 20.
                    data_params.put("user_telephone_code", phone_code.substring(1));
                    data_params.put("user_telephone", phone);
                    data_params.put("user_bio", bio);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("data", data_params.toString());
                Log.d("request-params ", "action=" + params.get("action"));
                return params;
            }
        };
        // Uses the same 100000 ms per-attempt timeout and Volley's default retries as the load
        // request.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(postRequest);
    }

    /**
     * Requests that the activity close, then shows a short success toast built from this context.
     */
    public void updateUI(){
        finish();
        Toast.makeText(this, "قمنا بتحديث بياناتك الشخصية بنجاح", Toast.LENGTH_SHORT).show();
    }

}
