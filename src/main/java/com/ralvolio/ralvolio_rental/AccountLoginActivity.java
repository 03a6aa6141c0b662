/*
 * Login screen: if the Session already reports a logged-in user, it goes straight to the
 * booking-requests screen. Otherwise it wires three text links (password recovery, phone
 * verification, account creation) and a login button. The button checks connectivity and that both
 * fields are filled, shows a non-cancelable progress dialog, then calls startLoginProcess, which
 * posts the credentials through the shared Volley queue. On success the reply's session, user and
 * profile values are stored and the app restarts at MainActivity in a fresh task. A
 * server-reported error shows an alert, and a network failure shows an alert that can resend the
 * same credentials.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class AccountLoginActivity extends AppCompatActivity {
    TextView password_forget_txt, phone_verify_txt, register_txt;
    EditText email, password;
    Button btn_login;
    private Session session;
    /**
     * Created just before each login attempt and dismissed first thing in either callback of
     * startLoginProcess; the retry path replaces it before sending again.
     */
    ProgressDialog progressDialog;
    AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_account_login);

        session = new Session(AccountLoginActivity.this);
        // A user who is already logged in skips this screen; finish() keeps it out of the back
        // stack so Back does not return here.
        if (session.isLoggedIn()) {
            Intent intent = new Intent(this, BookingRequestsInActivity.class);
            startActivity(intent);
            finish();
        }
        password_forget_txt = (TextView) findViewById(R.id.txt_password_forgotten);
        password_forget_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountLoginActivity.this, AccountPasswordForgottenActivity.class);
                startActivity(intent);
            }
        });
        phone_verify_txt = (TextView) findViewById(R.id.txt_phone_verify);
        phone_verify_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountLoginActivity.this, AccountVerifyPhoneActivity.class);
                startActivity(intent);
            }
        });

        register_txt = (TextView) findViewById(R.id.txt_create_new_account);
        register_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountLoginActivity.this, AccountCreateActivity.class);
                startActivity(intent);
            }
        });

        email = (EditText) findViewById(R.id.email_address_field);
        password = (EditText) findViewById(R.id.password_field);

        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (MyHelper.isConnected(AccountLoginActivity.this)) {
                    // Both fields must be non-empty, but the text is not trimmed, so input made
                    // only of spaces passes this check and is sent as typed.
                    if (email.getText().toString().equals("") || password.getText().toString().equals("")) {
                        builder = new AlertDialog.Builder(AccountLoginActivity.this);
                        builder.setMessage("جميع الحقول ضرورية");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        builder = new AlertDialog.Builder(AccountLoginActivity.this);
                        progressDialog = new ProgressDialog(AccountLoginActivity.this);
                        progressDialog.setMessage("نقوم بالتحقق من حسابك");
                        progressDialog.setIndeterminate(true);
                        // Non-cancelable so the user cannot start a second login while one is in
                        // flight; only the response or error callback closes it.
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        startLoginProcess(email.getText().toString(), password.getText().toString());
                    }
                } else
                    MyHelper.showNotConnectedMessage(AccountLoginActivity.this);
            }
        });
    }

    /**
     * Sends one POST whose action is account_login and whose data field holds the email, password
     * and a rand value as JSON. mail and pass are final so the anonymous callbacks and getParams
     * can read them, and the retry button reuses them unchanged. The caller must have created and
     * shown progressDialog, because both callbacks dismiss it.
     */
    public void startLoginProcess(final String mail, final String pass) {
        String webServiceProvider = getString(R.string.web_service_provider);
        // The query tag appears only in the log; the request itself goes to the bare provider
        // address.
        Log.d("request-url : ", webServiceProvider + "?x=accountLogin");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, webServiceProvider,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();

                        try {
                            JSONObject responseJSONObject = new JSONObject(response);
                            // success is compared as a string, so only the exact text "true"
                            // counts; a reply without that key throws JSONException and ends in
                            // the catch below.
                            if (responseJSONObject.getString("success").equals("true")) {
                                //logged In Successfully
                                //first save values
                                Session session = new Session(AccountLoginActivity.this);
                                session.setLoggedInStatus(true);
                                session.setSessionID(responseJSONObject.getString("session_id"));
                                session.setUserID(responseJSONObject.getString("user_id"));
                                String sharedPrefFileName = getString(R.string.saved_values_file_name);
                                ValuesManager vm = new ValuesManager(AccountLoginActivity.this, sharedPrefFileName);
                                // This call reads the user ID back from the Session just written,
                                // so it must stay after setUserID; the token comes from the
                                // saved-values file under FireBaseToken.
                                MyHelper.registerFireBaseTokenOnAppRentsServer(AccountLoginActivity.this, session.getUserID(), vm.retrieveSharedPreferences("FireBaseToken"));
                                vm.saveSharedPreferences("user_email", responseJSONObject.getString("user_email"));
                                MyHelper.userPassword = responseJSONObject.getString("user_password");
                                vm.saveSharedPreferences("user_full_name", responseJSONObject.getString("user_full_name"));
                                vm.saveSharedPreferences("user_photo", responseJSONObject.getString("user_photo"));
                                vm.saveSharedPreferences("user_token", responseJSONObject.getString("user_token"));

                                Intent intent = new Intent(AccountLoginActivity.this, MainActivity.class);
                                // NEW_TASK together with CLEAR_TASK empties the back stack, so
                                // Back from MainActivity cannot return to this login screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            } else {
                                String errorMessage = "", errorObject;
                                // A failed reply must carry an errors object. The message key is
                                // picked in priority order email_address, then password, then
                                // login; for example {"password":"x","login":"y"} shows "x". If
                                // none of the three keys exists, getString throws and the catch
                                // path runs.
                                JSONObject errors = responseJSONObject.getJSONObject("errors");
                                if (errors.has("email_address"))
                                    errorObject = "email_address";
                                else if (errors.has("password"))
                                    errorObject = "password";
                                else
                                    errorObject = "login";
                                // is_mobile_not_active only selects the phone-alert variant; the
                                // text shown is still the one picked above.
                                errorMessage = errors.getString(errorObject);
                                //show popup with error message
                                if (errors.has("is_mobile_not_active"))
                                    MyHelper.showPhoneAlertMessage(AccountLoginActivity.this, errorMessage);
                                else
                                    MyHelper.showAlertMessage(AccountLoginActivity.this, errorMessage);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // a reply that can't be read leaves no half-saved session behind
                            MyHelper.logUserOutAndClearData(AccountLoginActivity.this);
                            MyHelper.showAlertMessage(AccountLoginActivity.this, "حدث خطأ ما .. نأسف لذلك");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network, timeout and HTTP failures land here. The retry button rebuilds the
                // progress dialog the way the login button does and calls startLoginProcess again
                // with the captured credentials, so each retry is a new request.
                progressDialog.dismiss();
                builder = new AlertDialog.Builder(AccountLoginActivity.this);
                builder.setMessage("التطبيق غير قادر على تنفيذ طلبك ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حالياً" +
                        "أو بسبب الضغط الشديد على سيرفرات التطبيق فى الوقت الحالي ");
                builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        builder = new AlertDialog.Builder(AccountLoginActivity.this);
                        progressDialog = new ProgressDialog(AccountLoginActivity.this);
                        progressDialog.setMessage("نقوم بالتحقق من حسابك");
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        startLoginProcess(mail, pass);
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "account_login");
                JSONObject finalData = new JSONObject();
                try {
                    finalData.put("email", mail);
                    finalData.put("password", pass);
                    finalData.put("rand", MyHelper.generateRandomNumberForURL());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("data", finalData.toString());
                return params;
            }
        };
        // Sets a 100000 ms initial timeout with Volley's default retry count and backoff, so a
        // slow server can keep the dialog up for more than 100 seconds before the error callback
        // runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The shared queue is obtained with the application context rather than the activity.
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }
}
