/*
 * Lets a user ask the server to reset the password for an e-mail address. onCreate links to
 * account creation, prefills the address from the starting intent, and wires the retrieve button.
 * That button checks connectivity and the address before calling requestNewPassword.
 * requestNewPassword posts the address through the shared Volley queue. A success reply shows a
 * message whose OK closes the screen, a failure reply shows the server's e-mail error, and a
 * network error offers a retry that runs the whole request again.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

public class AccountPasswordForgottenActivity extends AppCompatActivity {

    Button btn_retrieve_password;
    EditText email;
    TextView register_txt;
    AlertDialog.Builder builder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_password_forgotten);

        // Keeps the keyboard hidden when the screen opens, even when the field is prefilled below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Each network callback replaces this builder with a fresh one, so no dialog reuses
        // settings such as a button left over from an earlier dialog.
        builder = new AlertDialog.Builder(AccountPasswordForgottenActivity.this);

        register_txt = (TextView)findViewById(R.id.txt_create_new_account);
        register_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AccountPasswordForgottenActivity.this,AccountCreateActivity.class));
            }
        });

        email = (EditText)findViewById(R.id.email_address_field);
        // Prefills only when the starting intent carries a non-null "email" extra; getExtras() is
        // null when the intent has no extras at all, hence both checks.
        if(getIntent().getExtras() !=null && getIntent().getExtras().getString("email") != null){
            email.setText(getIntent().getExtras().getString("email"));
        }

        btn_retrieve_password = (Button) findViewById(R.id.btn_retrieve);
        btn_retrieve_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (MyHelper.isConnected(AccountPasswordForgottenActivity.this)) {

                    // Checks run in order: connectivity, empty text, then the platform e-mail
                    // pattern. Whitespace such as "  " passes the empty check but fails the
                    // pattern, so it gets the invalid-address message rather than the
                    // missing-address one.
                    if(email.getText().toString().equals("")){
                        MyHelper.showAlertMessage(AccountPasswordForgottenActivity.this, "ادخل بريدك الالكتروني المسجل لدينا");
                    }
                    else if(!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()){
                        MyHelper.showAlertMessage(AccountPasswordForgottenActivity.this, "البريد الألكتروني المدخل غير صالح");
                    }
                    else {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // toggleSoftInput flips the keyboard state, so it fires only while an
                        // input connection is active; without the guard it could open the keyboard
                        // instead of closing it.
                        if (imm.isAcceptingText()) {
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }

                        requestNewPassword();
                    }

                } else {
                    MyHelper.showNotConnectedMessage(AccountPasswordForgottenActivity.this);
                }
            }
        });

    }

    //ask the server to reset the password of the entered e-mail
    public void requestNewPassword() {

        // Kept final so both callbacks can dismiss it; each dismisses it before doing anything
        // else, so a parse failure still clears it.
        final MyProgressDialog progressDialog = MyProgressDialog.show(AccountPasswordForgottenActivity.this, "title", "message");

        String url = getString(R.string.web_service_provider);
        Log.d("request-url : ", url + "?x=passwordRequestReset");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("request-response : ", response);
                        progressDialog.dismiss();

                        try {

                            JSONObject json_obj = new JSONObject(response);

                            // Android's getString coerces non-string values, so both a JSON true
                            // and the string "true" count as success.
                            String success_state = json_obj.getString("success");

                            if (success_state.equals("true")) {

                                String message = json_obj.getString("message");

                                builder = new AlertDialog.Builder(AccountPasswordForgottenActivity.this);

                                builder.setMessage(message);
                                // Not cancelable, so the only way out is OK, which finishes this
                                // screen and returns to whatever started it.
                                builder.setCancelable(false);

                                /* show success message dialog with "OK" Button */
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();

                                    }
                                });

                                AlertDialog alert11 = builder.create();
                                alert11.show();
                            } else {
                                // A failure reply must carry errors.email; if it is missing, a
                                // JSONException is thrown and caught below, and the user sees no
                                // message.
                                JSONObject errors = json_obj.getJSONObject("errors");
                                String msg = errors.getString("email");
                                MyHelper.showAlertMessage(AccountPasswordForgottenActivity.this, msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // String.valueOf turns a null message into "null", since Log rejects a
                        // null message.
                        Log.i("VOLLEY ERROR : ", String.valueOf(error.getMessage()));
                        progressDialog.dismiss();

                        builder = new AlertDialog.Builder(AccountPasswordForgottenActivity.this);
                        builder.setMessage("التطبيق غير قادر على تنفيذ طلبك ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حالياً" +
                                "أو بسبب الضغط الشديد على سيرفرات service.example فى الوقت الحالي ");

                        /* show error message dialog with a retry Button */
                        builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // A retry re-runs the whole method: it opens a new progress dialog
                                // and re-reads the address from the field when the request is
                                // sent.
                                requestNewPassword();
                            }
                        });

                        AlertDialog alert11 = builder.create();
                        alert11.show();

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> parameters = new HashMap<>();

                parameters.put("action", "account_password_reset_request");

                JSONObject json_obj = new JSONObject();

                try {

                    json_obj.put("email", email.getText().toString());
                    // rand is added only if the email put above succeeds, since both sit in the
                    // same try.
                    parameters.put("rand",MyHelper.generateRandomNumberForURL());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                parameters.put("data", json_obj.toString());
                Log.d("request-params", parameters.toString());
                return parameters;
            }
        };

        // Each attempt waits up to 100000 ms (100 s). With Volley's retry policy a timed-out POST
        // can be sent again, so the server may get the reset request more than once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The queue comes from a singleton built on the application context, so other screens
        // share it and it is not tied to this activity.
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

}
