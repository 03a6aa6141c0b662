/*
 * Password-change screen for a logged-in user; a user without a Session login is sent to
 * AccountLoginActivity instead. The button runs changePassword, which uses initialize to copy the
 * trimmed fields into three String fields, checks them locally with validate, and only then calls
 * updatePasswordOnServer. That method posts the user ID, the saved user_token and the three
 * passwords. Success updates MyHelper.userPassword and closes the screen, and field errors show an
 * alert. An auth error triggers a background login that saves a new token and resends, or logs the
 * user out. Because these fields are shared, initialize must run before validate and before any
 * request reads them.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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

public class AccountPasswordChangeActivity extends AppCompatActivity {
    Toolbar toolbar;
    private EditText et_current, et_password, et_password_confirm;
    IconFontManager iconFontManager;
    /**
     * These three fields are filled by initialize and read by getParams when the request is built,
     * so a resend uses the values from the last button press even if the text fields changed
     * since.
     */
    String oldPassword;
    String newPassword;
    String newPasswordConfirmation;
    Session session;
    Button password_changer_btn;
    AlertDialog.Builder builder;
    public String user_id;
    /**
     * Set in onCreate before any click can happen; supplies user_token for each request and stores
     * the refreshed token after a background login.
     */
    ValuesManager vm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_password_change);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("تغيير كلمة المرور");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        session = new Session(AccountPasswordChangeActivity.this);
        // A user who is not logged in is routed to the login screen; finish() is called first so
        // this screen is not left in the back stack.
        if (!session.isLoggedIn()) {
            session.setLoggedInStatus(false);
            finish();
            Intent intent = new Intent(AccountPasswordChangeActivity.this, AccountLoginActivity.class);
            startActivity(intent);
        }
        user_id = session.getUserID();

        String sharedPrefFileName = getString(R.string.saved_values_file_name);
        vm = new ValuesManager(AccountPasswordChangeActivity.this, sharedPrefFileName);

        TextView current_password_icon = (TextView) findViewById(R.id.icon_current_password_field);
        // Each of the three icon labels gets the FontAwesome face from the assets font file.
        Typeface font = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        current_password_icon.setTypeface(font);

        TextView password_icon = (TextView) findViewById(R.id.icon_password_field);
        Typeface font1 = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        password_icon.setTypeface(font1);

        TextView password_confirm_icon = (TextView) findViewById(R.id.icon_password_confirm_field);
        Typeface font2 = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        password_confirm_icon.setTypeface(font2);

        et_current = (EditText) findViewById(R.id.current_password_field);
        et_password = (EditText) findViewById(R.id.password_field);
        et_password_confirm = (EditText) findViewById(R.id.password_confirm_field);

        password_changer_btn = (Button) findViewById(R.id.btn_change_password);
        password_changer_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    /**
     * The order matters: initialize refreshes the values that validate checks and that getParams
     * later sends.
     */
    public void changePassword() {
        initialize();
        if (validate()) {
            updatePasswordOnServer();
        }
    }

    public void initialize() {
        // trim() means input made only of spaces counts as empty in validate, and surrounding
        // spaces never reach the server.
        oldPassword = et_current.getText().toString().trim();
        newPassword = et_password.getText().toString().trim();
        newPasswordConfirmation = et_password_confirm.getText().toString().trim();
    }

    /**
     * Checks one rule at a time and alerts only the first failure: current password present, new
     * password present and at least 6 characters, confirmation present, then equal. For example,
     * "abc12" fails on length whatever the confirmation is, while "abc123" with "abc124" reaches
     * the mismatch alert.
     */
    public boolean validate() {
        boolean valid = false;

        if (oldPassword.isEmpty()) {
            MyHelper.showAlertMessage(AccountPasswordChangeActivity.this, "اكتب كلمة مرورك الحالية");
        } else if (newPassword.isEmpty()) {
            MyHelper.showAlertMessage(AccountPasswordChangeActivity.this, "فضلاً أدخل كلمة المرور الجديدة");
        } else if (newPassword.length() < 6) {
            MyHelper.showAlertMessage(AccountPasswordChangeActivity.this, "كلمة المرور قصيرة جدا");
        } else if (newPasswordConfirmation.isEmpty()) {
            MyHelper.showAlertMessage(AccountPasswordChangeActivity.this, "فضلاً أكد كلمة المرور");
        } else if (newPassword.equals(newPasswordConfirmation)) {
            valid = true;
        } else
            MyHelper.showAlertMessage(AccountPasswordChangeActivity.this, "كلمة المرور وتأكيدها غير متطابقين");
        return valid;
    }

    /**
     * Called from changePassword, from the retry button and after a successful background login.
     * Each call opens its own progress dialog held in a final local, so each request dismisses the
     * dialog it opened.
     */
    public void updatePasswordOnServer() {
        final MyProgressDialog progressDialog = MyProgressDialog.show(AccountPasswordChangeActivity.this, "title", "message");
        String webServiceProvider = getString(R.string.web_service_provider);
        Log.d("request-url", webServiceProvider + "?x=passwordChange");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, webServiceProvider,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("request-response", response);
                        progressDialog.dismiss();
                        try {
                            JSONObject responseJSONObject = new JSONObject(response);
                            if (responseJSONObject.getString("success").equals("true")) {
                                String message = responseJSONObject.getString("message");
                                MyHelper.userPassword = newPassword; // the background login sends it
                                Toast.makeText(AccountPasswordChangeActivity.this, message, Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                String errorMessage = "";
                                JSONObject errors = responseJSONObject.getJSONObject("errors");
                                // auth means the saved user_token was rejected. When the
                                // background login succeeds, the new token is saved before
                                // updatePasswordOnServer runs again, and getParams reads the token
                                // at send time, so the resend uses it.
                                if (errors.has("auth")) {
                                    Log.d("request-trace", "invalid token ... will re-login in background");
                                    MyHelper helper = new MyHelper();
                                    helper.doBackgroundLogin(getApplicationContext(), new MyHelper.VolleyCallback() {
                                        @Override
                                        public void onSuccess(String result) {
                                            Log.d("request-re-login-result", "+++++++++++++++++" + result + "+++++++++++++++++");
                                            try {
                                                JSONObject responseJSONObject = new JSONObject(result);
                                                if (responseJSONObject.getString("success").equals("true")) {
                                                    vm.saveSharedPreferences("user_token", responseJSONObject.getString("user_token"));
                                                    updatePasswordOnServer();
                                                } else {
                                                    // A failed background login clears the user's data
                                                    // and routes to the login screen instead of
                                                    // retrying.
                                                    MyHelper.logUserOutAndClearData(getApplicationContext());
                                                    finish();
                                                    startActivity(new Intent(AccountPasswordChangeActivity.this, AccountLoginActivity.class));
                                                }
                                            } catch (JSONException e) {
                                                // An unreadable re-login reply is only printed; the
                                                // progress dialog is already closed and the screen
                                                // stays open.
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } else {
                                    // Field errors are checked in the order current_password,
                                    // new_password, new_password_confirm; if none is present, the
                                    // alert shows the empty string set above.
                                    if (errors.has("current_password"))
                                        errorMessage = errors.getString("current_password");
                                    else if (errors.has("new_password"))
                                        errorMessage = errors.getString("new_password");
                                    else if (errors.has("new_password_confirm"))
                                        errorMessage = errors.getString("new_password_confirm");
                                    //show popup with error message
                                    MyHelper.showAlertMessage(AccountPasswordChangeActivity.this, errorMessage);
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed reply is only printed; the dialog was dismissed before
                            // parsing, so the screen simply stays open.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The retry button calls updatePasswordOnServer directly without running
                // initialize, so it resends the values captured at the last button press.
                Log.i("VOLLEY ERROR : ", String.valueOf(error.getMessage()));
                progressDialog.dismiss();
                builder = new AlertDialog.Builder(AccountPasswordChangeActivity.this);
                builder.setMessage("التطبيق غير قادر على تنفيذ طلبك ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حالياً" +
                        "أو بسبب الضغط الشديد على سيرفرات التطبيق فى الوقت الحالي ");
                builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        updatePasswordOnServer();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "account_password_change");

                JSONObject finalData = new JSONObject();
                try {
                    finalData.put("rand", MyHelper.generateRandomNumberForURL());
                    // The user ID is read from Session at send time rather than from the user_id
                    // field.
                    finalData.put("user_id", session.getUserID());
                    finalData.put("user_token", vm.retrieveSharedPreferences("user_token"));
                    finalData.put("current_password", oldPassword);
                    finalData.put("new_password", newPassword);
                    finalData.put("new_password_confirm", newPasswordConfirmation);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("data", finalData.toString());
                return params;
            }
        };
        // Sets a 100000 ms initial timeout with Volley's default retries and backoff, so the
        // dialog can stay up for more than 100 seconds before the error callback runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }
}
