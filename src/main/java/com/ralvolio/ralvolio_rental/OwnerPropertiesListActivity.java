/*
 * Shows the signed-in owner's listings in a list. onCreate checks for an active network and, only
 * if there is one, hides the status text and posts a request for the owner's properties. A
 * successful response becomes a list of Property objects in a RecyclerView adapter, and when the
 * screen was opened right after adding a listing, that listing's edit screen opens. An auth error
 * starts a background login that either saves a new token and repeats the request or logs the user
 * out, and error code 1 shows an empty-list message. A result from the edit screen replaces the
 * matching row.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OwnerPropertiesListActivity extends AppCompatActivity {

    RecyclerView rvItems;
    Toolbar toolbar;
    TextView connection_status;

    /**
     * Stay null until the first successful response; onActivityResult and goEditLastAddedProperty
     * rely on them being set.
     */
    ArrayList<Property> propertiesList;
    PropertiesAdapterForOwnerList propertiesAdapter;

    JSONObject jsonobject;
    JSONArray propertiesArray;

    Session session;
    ValuesManager vm;

    public AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_properties_list);

        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("وحداتي");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        session = new Session(this);
        vm = new ValuesManager(this, getString(R.string.saved_values_file_name));

        rvItems = (RecyclerView) findViewById(R.id.rvItems);
        rvItems.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvItems.setLayoutManager(layoutManager);

        connection_status = (TextView) findViewById(R.id.connection_status_text);

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Checked only at start; when offline nothing is requested and the status text stays
        // visible.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            connection_status.setVisibility(View.INVISIBLE);
            getOwnerPropertiesFromServer();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the startActivityForResult call in goEditLastAddedProperty.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // put the edited property back in its row
            Property property = (Property) data.getSerializableExtra("property");
            int position = Integer.parseInt(data.getStringExtra("current_position"));
            // Removing and then adding at the same position puts the edited property in the row it
            // came from.
            propertiesAdapter.removePropertyFromAdapter(position);
            propertiesAdapter.addPropertyToAdapter(position, property);
        }
    }

    private void getOwnerPropertiesFromServer() {
        final MyProgressDialog pd = MyProgressDialog.show(this, "title", "message");
        String URL = getString(R.string.web_service_provider);
        Log.i("URL : ", URL);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("request-response ", response);
                pd.dismiss();
                try {
                    jsonobject = new JSONObject(response);
                    if (jsonobject.getString("success").equals("true")) {
                        propertiesArray = jsonobject.getJSONArray("properties");
                        // JsonConverter maps each object of the array onto a Property.
                        propertiesList = new JsonConverter<Property>().toArrayList(propertiesArray.toString(), Property.class);
                        propertiesAdapter = new PropertiesAdapterForOwnerList(OwnerPropertiesListActivity.this, propertiesList);
                        rvItems.setAdapter(propertiesAdapter);

                        // Calling equals on the literal avoids a null error when the extra is
                        // absent.
                        if ("yes".equals(getIntent().getStringExtra("come_from_property_add_activity"))) {
                            goEditLastAddedProperty(getIntent().getStringExtra("last_added_id"));
                        }
                    } else {
                        JSONObject errors = jsonobject.getJSONObject("errors");

                        if (errors.has("auth")) {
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
                                            // save the new user_token and repeat the request
                                            vm.saveSharedPreferences("user_token", jsonobject_inner.getString("user_token"));
                                            getOwnerPropertiesFromServer();
                                        } else {
                                            // A failed re-login clears the user's data, closes
                                            // this screen and opens the login screen.
                                            MyHelper.logUserOutAndClearData(getApplicationContext());
                                            finish();
                                            startActivity(new Intent(OwnerPropertiesListActivity.this, AccountLoginActivity.class));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else if (errors.getString("code").equals("1")) {
                            // error code 1: the owner has no listings yet
                            connection_status.setVisibility(View.VISIBLE);
                            connection_status.setText("لم تقم بإضافة أي وحدات بعد\n" +
                                    "أضف وحدتك الأولى من القائمة الجانبية لتظهر هنا وتستطيع التعديل عليها");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volley_error) {
                pd.dismiss();
                builder = new AlertDialog.Builder(OwnerPropertiesListActivity.this);
                builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");
                builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // A retry sends the same request again from scratch.
                        getOwnerPropertiesFromServer();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "get_owner_properties_list");

                JSONObject json_data = new JSONObject();
                try {
                    json_data.put("user_id", session.getUserID());
                    json_data.put("user_token", vm.retrieveSharedPreferences("user_token"));
                    json_data.put("rand", MyHelper.generateRandomNumberForURL());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("data", json_data.toString());

                // only the keys are logged, the data holds the user token
                Log.d("request-params ", params.keySet().toString());
                return params;
            }
        };

        // Allows 100000 ms per attempt, with Volley's default retry count and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    // opens the edit screen of the listing just added, the way the card's edit button does
    private void goEditLastAddedProperty(String last_added_id) {
        // Compares each id as a string with the one passed in and stops at the first match; with
        // no match nothing opens.
        for (int position = 0; position < propertiesList.size(); position++) {
            Property property = propertiesList.get(position);
            if (String.valueOf(property.property_id).equals(last_added_id)) {
                Intent intent = new Intent(OwnerPropertiesListActivity.this, PropertyEditActivity.class);
                intent.putExtra("property", property);
                intent.putExtra("xxx", "" + position);
                // Forwards the submit message given to this screen on to the edit screen.
                intent.putExtra("message", getIntent().getStringExtra("submit_message"));
                startActivityForResult(intent, 1);
                break;
            }
        }
    }
}
