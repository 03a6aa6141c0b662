/*
 * Lists the booking requests made on the signed-in owner's units. onCreate sends logged-out users
 * to AccountLoginActivity, and only when a network is connected does it hide the status text and
 * call getBookingRequestsFromServer. That method posts action get_booking_requests_in and turns
 * the "requests" array into BookingRequest objects shown by a new BookingRequestsAdapter. On an
 * auth error it logs in again in the background, stores the new token and repeats itself.
 * Rejections chosen in RejectRequestConfirmFragment arrive through onOwnerReject and are passed to
 * the adapter.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.kosalgeek.android.json.JsonConverter;
import com.ralvolio.ralvolio_rental.fragments.RejectRequestConfirmFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingRequestsInActivity extends AppCompatActivity implements RejectRequestConfirmFragment.OwnerListener {

    RecyclerView rvItems;
    Toolbar toolbar;
    TextView connection_status;

    /**
     * requestsList and adapter stay null until the first successful response.
     */
    ArrayList<BookingRequest> requestsList;
    BookingRequestsAdapter adapter;

    /**
     * Holds the last parsed reply; each response overwrites it.
     */
    JSONObject jsonobject;
    JSONArray requestsArray;

    ValuesManager vm;
    Session session;

    public AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_requests_in);

        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("طلبات الحجز");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // halt workflow and Direct to Login Activity if user is logged out
        session = new Session(this);
        // The activity finishes and returns here, so no views or requests are set up for a
        // logged-out user; the login screen opens in its place.
        if (!session.isLoggedIn()) {
            finish();
            startActivity(new Intent(BookingRequestsInActivity.this, AccountLoginActivity.class));
            return;
        }

        vm = new ValuesManager(this, getString(R.string.saved_values_file_name));

        rvItems = (RecyclerView) findViewById(R.id.rvItems);
        rvItems.setHasFixedSize(true);
        rvItems.setLayoutManager(new LinearLayoutManager(this));

        //connection status text view, hidden once we can fetch data from the server
        connection_status = (TextView) findViewById(R.id.connection_status_text);

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Without an active connection the status text stays visible and this screen sends no
        // request.
        if (networkInfo != null && networkInfo.isConnected()) {
            connection_status.setVisibility(View.INVISIBLE);
            getBookingRequestsFromServer();
        }
    }

    /*
        the owner refused a request in RejectRequestConfirmFragment, hand it on to the adapter
     */
    @Override
    public void onOwnerReject(View v, String request_id, String reason, String position) {
        // Both values arrive as strings and are parsed here, so a non-numeric one throws
        // NumberFormatException; the call needs adapter, which exists only after a successful
        // load.
        adapter.rejectingBookingRequest(v, Integer.parseInt(request_id), reason, Integer.parseInt(position));
    }

    /*
        this method will load the booking requests on the owner's units from the server
     */
    public void getBookingRequestsFromServer() {

        // The dialog cannot be cancelled by the user, so each response path below dismisses it
        // before doing anything else.
        final MyProgressDialog progressDialog = MyProgressDialog.show(this, "title", "message");

        String web_service_provider_URL = getString(R.string.web_service_provider); // from strings.xml file
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, web_service_provider_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String ServerResponse) {
                progressDialog.dismiss();
                Log.d("request-response ", ServerResponse);

                try {
                    jsonobject = new JSONObject(ServerResponse);
                    String success_status = jsonobject.getString("success");

                    // Any value other than the string "true" is treated as an error reply that
                    // carries an errors object.
                    if (success_status.equals("true")) {

                        requestsArray = jsonobject.getJSONArray("requests");
                        // Each successful load builds a fresh list and a fresh adapter rather than
                        // updating the old ones.
                        requestsList = new JsonConverter<BookingRequest>().toArrayList(requestsArray.toString(), BookingRequest.class);

                        adapter = new BookingRequestsAdapter(BookingRequestsInActivity.this, getSupportFragmentManager(), requestsList);
                        rvItems.setAdapter(adapter);

                    } else {
                        // We don't have ("true") status .. so their must be a problem
                        JSONObject errors = jsonobject.getJSONObject("errors");

                        // check for unauthorized errors and if found do background login and re-call again
                        if (errors.has("auth")) {
                            // An auth entry means the saved token was refused; the request is
                            // repeated only after a new token has been stored.
                            Log.d("request-trace", "invalid token ... will re-login in background");
                            MyHelper myNewHelper = new MyHelper();
                            myNewHelper.doBackgroundLogin(getApplicationContext(), new MyHelper.VolleyCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    Log.d("request-re-login-result", "re-login response received");
                                    try {
                                        JSONObject jsonobject_inner = new JSONObject(result);
                                        String success = jsonobject_inner.getString("success");
                                        if (success.equals("true")) {
                                            // save the user_token that is coming with the login response
                                            vm.saveSharedPreferences("user_token", jsonobject_inner.getString("user_token"));
                                            // This re-runs the whole request with a new progress
                                            // dialog; Volley reads getParams when it sends, so the
                                            // freshly saved token goes out.
                                            getBookingRequestsFromServer(); // now the user_token is set correctly
                                        } else {
                                            //There is a problem with re-login, we must
                                            // close user session and redirect him to login page again
                                            MyHelper.logUserOutAndClearData(getApplicationContext());
                                            // A refused re-login clears the user's data and
                                            // restarts at the login screen.
                                            finish();
                                            startActivity(new Intent(BookingRequestsInActivity.this, AccountLoginActivity.class));
                                        }
                                    } catch (JSONException e) {
                                        // A malformed re-login reply is only logged, and the
                                        // screen stays without a list.
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // Any other error puts the server's errors.message into the status
                            // text that onCreate had hidden.
                            String msg = errors.getString("message");
                            connection_status.setVisibility(View.VISIBLE);
                            connection_status.setText(msg);
                        }
                    }

                } catch (JSONException e) {
                    // A malformed reply is only logged; the dialog is already gone, so the list
                    // stays empty.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("request-volley-response : ", volleyError.toString());
                progressDialog.dismiss();

                //Show Alert Dialog Message for the user
                builder = new AlertDialog.Builder(BookingRequestsInActivity.this);
                // The retry button sends a fresh request; the negative button closes the screen.
                builder.setMessage("التطبيق غير قادر على تحميل طلبات الحجز. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حالياً..");

                builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //re-attempt the previous failed request
                        getBookingRequestsFromServer();
                    }
                });

                builder.setNegativeButton("تراجع", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> stringMap = new HashMap<>();

                // The server picks its handler by action, and data carries all arguments as one
                // JSON string.
                stringMap.put("action", "get_booking_requests_in");

                JSONObject objectToSend = new JSONObject();
                try {
                    objectToSend.put("user_id", session.getUserID());
                    objectToSend.put("user_token", vm.retrieveSharedPreferences("user_token"));
                    // rand is a new value from generateRandomNumberForURL each time the parameters
                    // are built.
                    objectToSend.put("rand", MyHelper.generateRandomNumberForURL());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                stringMap.put("data", objectToSend.toString());
                Log.d("request-params ", "action=" + stringMap.get("action"));
                return stringMap;
            }

        };

        // Each attempt may take 100000 ms, i.e. 100 seconds, with Volley's default retry count and
        // backoff multiplier.
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // MySingleton is given the application context rather than this activity.
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(MyStringRequest);

    }
}
