/*
 * Runs the account sign-up screen: onCreate wires the form, icon fonts, country picker and
 * buttons, and the register button calls startCreatingNewAccount. That method copies every input
 * into fields with initialize, checks them in a fixed order with validate, and only then posts
 * them with sendRegistrationDataToServer. The POST goes through the shared Volley queue. On
 * success the user moves to the phone verification screen with the country and phone data; on a
 * server rejection the first error message is shown; on a network failure a dialog offers to
 * resend. The country id is read from the static country_id field, which this class never assigns.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvolio.ralvolio_rental.fragments.CountriesPickerFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountCreateActivity extends AppCompatActivity {

    /* +=++=++=++=++=++=++=++=++=++=++=++=++= GLOBAL FIELDS +=++=++=++=++=++=++=++=++=++=++=++=++= */
    Toolbar toolbar;
    TextView formTitle;
    LinearLayout register_btn;
    /**
     * Replaced by a new builder in each network-error callback, so the one made in onCreate is
     * only a starting value.
     */
    AlertDialog.Builder builder;
    IconFontManager iconFontManager;
    /**
     * Scrolled by validate to bring the first invalid field into view.
     */
    ScrollView scrollView;

    /**
     * Input widgets; initialize copies their text into the String fields below.
     */
    private EditText et_name;
    private EditText et_email;
    private EditText et_email_confirm;
    private EditText et_password;
    private EditText et_password_confirm;
    private EditText et_phone;
    private TextInputLayout inputLayoutName;
    private TextInputLayout inputLayoutEmail;
    private TextInputLayout inputLayoutPassword;
    private TextInputLayout inputLayoutPasswordConfirmation;
    private TextInputLayout inputLayoutPhone;

    /**
     * Tappable row that opens the country picker dialog.
     */
    LinearLayout layout_user_country;
    /**
     * Public and static, so it outlives any one instance of this screen and can be written from
     * outside; this class only reads it, when building the request body and the verify-screen
     * extras.
     */
    public static String country_id = "";
    /**
     * Country name and dialling code are read from these text views, not from edit fields; the
     * code text loses its first character before it is sent.
     */
    TextView tv_country_name;
    TextView tv_phone_code;

    /**
     * Snapshot of the form taken by initialize. validate and the request body both read these, so
     * they hold the values from the last register tap, not the live widgets.
     */
    private String name;
    private String email;
    private String email_confirm;
    private String password;
    private String password_confirm;
    private String phone;

    /**
     * Type code as text, "3", "2" or "1", set by getAccountTypeCode.
     */
    private String account_type;
    private String country_name;
    private String phone_code;


    /* +=++=++=++=++=++=++=++=++=++=++=++=++= ON CREATE +=++=++=++=++=++=++=++=++=++=++=++=++=++= */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_create);

        /* +=++=++=++=++=++=++=++=++=++=++=++=++=++= CUSTOMIZE ACTION BAR +=++=++=++=++=++=++=++=++=++=++=++=++= */
        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("فتح حساب جديد");
        // The up arrow closes this screen instead of navigating to a parent activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Keeps the keyboard hidden when the screen opens; validate later switches it to always
        // visible when it focuses a bad field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Typeface ArbFontMed = Typeface.createFromAsset(getAssets(), "fonts/gess_med_font.ttf");
        builder = new AlertDialog.Builder(this);
        scrollView = (ScrollView) findViewById(R.id.scroll_account_create);

        /* +=++=++=++=++=++=++=++=++=++=++=++=++= BUILDING THE FORM +=++=++=++=++=++=++=++=++=++=++=++=++= */
        TextView FullNameIcon = (TextView) findViewById(R.id.icon_full_name_field);
        // Each icon label gets the Font Awesome typeface so its glyph character draws as an icon;
        // the same font file is requested for all seven labels.
        FullNameIcon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));
        TextView UserCountryIcon = (TextView) findViewById(R.id.icon_user_country);
        UserCountryIcon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));
        TextView UserPhoneIcon = (TextView) findViewById(R.id.icon_user_phone);
        UserPhoneIcon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));
        TextView EmailIcon = (TextView) findViewById(R.id.icon_email_address_field);
        EmailIcon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));
        TextView EmailConfirmIcon = (TextView) findViewById(R.id.icon_email_address_field_confirm);
        EmailConfirmIcon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));
        TextView PasswordIcon = (TextView) findViewById(R.id.icon_password_field);
        PasswordIcon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));
        TextView PasswordConfirmIcon = (TextView) findViewById(R.id.icon_password_confirm_field);
        PasswordConfirmIcon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));

        // User clicked on choose country
        layout_user_country = (LinearLayout) findViewById(R.id.layout_new_account_country);
        // Opens the country picker as a dialog fragment tagged "Dialog Fragment"; the listener
        // itself reads no result back.
        layout_user_country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                CountriesPickerFragment dialogFragment = new CountriesPickerFragment();
                dialogFragment.show(fm, "Dialog Fragment");
            }
        });

        et_name = (EditText) findViewById(R.id.full_name_field);
        et_email = (EditText) findViewById(R.id.email_address_field);
        et_email_confirm = (EditText) findViewById(R.id.email_address_field_confirm);
        et_password = (EditText) findViewById(R.id.password_field);
        et_password_confirm = (EditText) findViewById(R.id.password_confirm_field);
        et_phone = (EditText) findViewById(R.id.phone_field);

        tv_country_name = (TextView) findViewById(R.id.country_name_field);
        tv_phone_code = (TextView) findViewById(R.id.country_phone_code_field);

        register_btn = (LinearLayout) findViewById(R.id.btn_account_create);
        // Every tap re-reads and re-validates the whole form before any request is made.
        register_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCreatingNewAccount();
            }
        });

        final Button open_login_screen = (Button) findViewById(R.id.btn_login);
        // Opens the login screen on top of this one without finishing it, so back returns to the
        // sign-up form.
        open_login_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountCreateActivity.this, AccountLoginActivity.class);
                startActivity(intent);
            }
        });

    }

    /* +=++=++=++=++=++=++=++=++=++=++=++=++= START CREATING +=++=++=++=++=++=++=++=++=++=++=++=++=++= */
    public void startCreatingNewAccount() {
        // initialize must run first, because validate and the request read only the String fields
        // it fills, never the widgets.
        initialize();

        // Nothing is sent unless validate returns true; on failure it has already shown its alert.
        if (validate()) {
            sendRegistrationDataToServer();
        }
    }

    /* +=++=++=++=++=++=++=++=++=++=++=++=++= READ ALL INPUTS +=++=++=++=++=++=++=++=++=++=++=++=++=++ */
    public void initialize() {
        // Account type is read first; getAccountTypeCode also assigns account_type itself, so this
        // line stores the same value again.
        account_type = getAccountTypeCode();

        // Every value is trimmed, so input of only spaces counts as empty, and the password is
        // checked and sent without leading or trailing spaces.
        name = et_name.getText().toString().trim();
        email = et_email.getText().toString().trim();
        email_confirm = et_email_confirm.getText().toString().trim();
        password = et_password.getText().toString().trim();
        password_confirm = et_password_confirm.getText().toString().trim();

        // Country name and dialling code come from the display text views rather than edit fields.
        country_name = tv_country_name.getText().toString().trim();
        phone_code = tv_phone_code.getText().toString().trim();
        phone = et_phone.getText().toString().trim();
    }

    /**
     * Checks the fields from top to bottom and stops at the first failure. It shows one alert,
     * scrolls the form to that field's row and asks the row for focus; if focus is taken, it
     * forces the keyboard visible. Every failing branch returns false, and it returns true only
     * when all checks pass. For example, a 9-character name fails the length check even when every
     * other field is fine.
     */
    public boolean validate() {
        if (name.isEmpty()){
            MyHelper.showAlertMessage(this, "فضلاً أكتب اسمك كاملاً");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_account_full_name));
            if (findViewById(R.id.layout_new_account_full_name).requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        } else if (name.length() < 10) {
            MyHelper.showAlertMessage(this, "الاسم قصير جدا");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_account_full_name));
            if (findViewById(R.id.layout_new_account_full_name).requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        } else if (email.isEmpty()) {
            MyHelper.showAlertMessage(this, "فضلاً أدخل بريدك الالكتروني");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_account_email));
            if (findViewById(R.id.layout_new_account_email).requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            if (findViewById(R.id.layout_new_account_email).requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            MyHelper.showAlertMessage(this, "البريد الألكتروني المدخل غير صالح");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_account_email));
        } else if (email_confirm.isEmpty()) {
            if (findViewById(R.id.layout_new_account_email_confirm).requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            MyHelper.showAlertMessage(this, "فضلاً أكد بريدك الالكتروني");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_account_email_confirm));
        } else if (!email.equals(email_confirm)) {
            if (findViewById(R.id.layout_new_account_email_confirm).requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            MyHelper.showAlertMessage(this, "البريد الألكتروني وتاكيده غير متطابقين");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_account_email_confirm));
        } else if (password.isEmpty()) {
            if (findViewById(R.id.layout_new_account_password).requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            MyHelper.showAlertMessage(this, "فضلاً أدخل كلمة المرور");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_account_password));
        } else if (password.length() < 6) {
            if (findViewById(R.id.layout_new_account_password).requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            MyHelper.showAlertMessage(this, "كلمة المرور قصيرة جدا");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_account_password));
        } else if (password_confirm.isEmpty()) {
            if (findViewById(R.id.layout_new_account_password_confirm).requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            MyHelper.showAlertMessage(this, "فضلاً أكد كلمة المرور");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_account_password_confirm));
        } else if (!password.equals(password_confirm)) {
            if (findViewById(R.id.layout_new_account_password_confirm).requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            MyHelper.showAlertMessage(this, "كلمة المرور وتأكيدها غير متطابقين");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_account_password_confirm));
        } else if (country_name.isEmpty()) {
            if (findViewById(R.id.layout_new_account_country).requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            MyHelper.showAlertMessage(this, "فضلاً حدد دولتك");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_account_country));
        } else if (phone.isEmpty()) {
            if (findViewById(R.id.layout_new_account_phone).requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            MyHelper.showAlertMessage(this, "فضلاً اكتب رقم هاتفك المحمول بدون كود الدولة");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_account_phone));
        } else {
            return true;
        }
        // Reached by every failing branch above.
        return false;
    }

    /* +=++=++=++=++=++=++=++=++=++=++=++=++= GET ACCOUNT CATEGORY CODE +=++=++=++=++=++=++=++=++=++=++=++=++=++=++=++= */
    public String getAccountTypeCode() {
        // Maps the checked radio button's label to a code: the company label gives "3", the broker
        // label gives "2", and any other label gives "1".
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.account_type);
        RadioButton r = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
        // Matching is on the visible label text, so changing a button's text in the layout changes
        // the code sent.
        account_type = r.getText().toString().trim();
        if (account_type.equals("شركة"))
            account_type = "3";
        else if (account_type.equals("وسيط"))
            account_type = "2";
        else
            account_type = "1";

        return account_type;
    }

    /* +=++=++=++=++=++=++=++=++=++=++=++=++=++=++= SENDING DATA TO SERVER +=++=++=++=++=++=++=++=++=++=++=++=++=++= */
    public void sendRegistrationDataToServer() {
        // Shown before the request is queued. It is dismissed first thing in both the success and
        // error callbacks, before any parsing that could throw.
        final MyProgressDialog progressDialog = MyProgressDialog.show(this, "title", "message");

        // The request goes to this base URL as it is; getParams names the action in the POST body.
        String web_service_provider = getString(R.string.web_service_provider);
        Log.i("request-url : ", web_service_provider + "?x=accountCreate");

        StringRequest requestNewAccount = new StringRequest(Request.Method.POST, web_service_provider, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("request-response : ", response);

                progressDialog.dismiss();

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    String message;
                    // getString turns a JSON boolean true into the text "true", so both a boolean
                    // and a string flag match. Any other value is treated as a failure and expects
                    // an errors object.
                    if (jsonResponse.getString("success").equals("true")) {
                        message = jsonResponse.getString("app_message");

                        // Go to phone number verification form
                        Intent intent = new Intent(AccountCreateActivity.this, AccountVerifyPhoneActivity.class);
                        intent.putExtra("just_registered", "yes");
                        intent.putExtra("message", message);

                        // Passes whatever the static field holds when the response arrives.
                        intent.putExtra("country_id", country_id);
                        intent.putExtra("country_name", country_name);
                        intent.putExtra("phone_number", phone);
                        intent.putExtra("phone_code", phone_code.substring(1)); // without its "+": the verify screen adds it

                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        // Finishing here removes this screen, so back from verification does not
                        // return to the filled form.
                        finish();
                    } else {
                        // Picks the first key present, in this fixed order, so only one server
                        // error is shown even if several fields fail; if none of these keys exist,
                        // the alert shows an empty message.
                        JSONObject errors = jsonResponse.getJSONObject("errors");
                        message = "";
                        if (errors.has("user_type"))
                            message = errors.getString("user_type");
                        else if (errors.has("fullname"))
                            message = errors.getString("fullname");
                        else if (errors.has("password"))
                            message = errors.getString("password");
                        else if (errors.has("password_confirm"))
                            message = errors.getString("password_confirm");
                        else if (errors.has("email"))
                            message = errors.getString("email");
                        else if (errors.has("email_confirm"))
                            message = errors.getString("email_confirm");
                        else if (errors.has("telephone"))
                            message = errors.getString("telephone");
                        MyHelper.showAlertMessage(AccountCreateActivity.this, message);
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged; the progress dialog is already gone, so
                    // the user sees no message.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // A fresh builder is made each time, so the dialog belongs to this activity and
                // carries only the retry button.
                builder = new AlertDialog.Builder(AccountCreateActivity.this);
                builder.setMessage("التطبيق غير قادر على تنفيذ طلبك ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حالياً" +
                        "أو بسبب الضغط الشديد على سيرفرات التطبيق فى الوقت الحالي ")
                        .setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Retry sends the values already captured by initialize again
                                // without re-validating them; it shows a new progress dialog and
                                // queues a new request.
                                sendRegistrationDataToServer();
                            }
                        });
                builder.create().show();
            }
        }) {
            // Volley calls this when it builds the body, so the current field values are read at
            // send time. The form goes as two parameters: action, and data holding all fields as
            // one JSON string.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("action", "account_create");

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("platform", "AppRents");
                    jsonObject.put("fullname", name);
                    jsonObject.put("email", email);
                    jsonObject.put("email_confirm", email_confirm);
                    jsonObject.put("password", password);
                    jsonObject.put("password_confirm", password_confirm);
                    jsonObject.put("user_type", account_type);
                    jsonObject.put("country", country_id);
                    // Drops the first character, as the verify-screen extra does: "+966" is sent
                    // as "966".
                    jsonObject.put("country_code", phone_code.substring(1));
                    jsonObject.put("telephone", phone);
                    jsonObject.put("rand", MyHelper.generateRandomNumberForURL());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                parameters.put("data", jsonObject.toString());
                return parameters;
            }
        };
        // Allows 100000 ms per attempt. With DefaultRetryPolicy's default retry count, Volley may
        // send the same POST again after a timeout, and the backoff multiplier lengthens each
        // later timeout.
        int socketTimeout = 100000; // 100 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        requestNewAccount.setRetryPolicy(policy);
        // The request is queued through MySingleton with the application context rather than the
        // activity.
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(requestNewAccount);

    }

    /* +=++=++=++=++=++=++=++=++=++=++=++=++= DISPLAY SUCCESS MESSAGE +=++=++=++=++=++=++=++=++=++=++=++=++= */
    public void updateUI(String message) {
        // Swaps the form for the success panel: it hides the scroll view and the register button,
        // then shows the message in the success layout.
        scrollView.setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.btn_account_create)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.success_message)).setText(message);
        ((RelativeLayout) findViewById(R.id.layout_success)).setVisibility(View.VISIBLE);
    }

}
