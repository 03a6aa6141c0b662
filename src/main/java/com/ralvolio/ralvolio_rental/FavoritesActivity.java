/*
 * Shows the logged-in user's saved favorite properties in a scrolling list, fetched page by page
 * from the web service. onCreate sets up the toolbar, the session and the RecyclerView, then
 * requests page 1 only when the device is online and a user is logged in. Each successful response
 * either builds the adapter (first page) or appends to the existing list, then advances
 * current_page. The scroll listener asks for the next page once the last row is fully visible. The
 * loading flag, current_page, propertiesList and propertiesAdapter are shared between that
 * listener and the Volley callbacks, which Volley delivers on the main thread.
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
import android.widget.Toast;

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

public class FavoritesActivity extends AppCompatActivity
{
    private Session session;
    /**
     * Stays empty when no user is logged in; the request body reads the user id from the session
     * directly rather than from this field.
     */
    String userID = "";
    JSONObject jsonobject;
    JSONArray propertiesArray;
    JSONArray errorsArray;

    ArrayList<Property> propertiesList;
    ArrayList<Property> propertiesListDummy;
    PropertiesAdapter propertiesAdapter;

    RecyclerView rvItems;
    final String TAG = "FavoritesActivity";
    /**
     * Next page to request; it starts at 1 and grows only after a successful response, so a failed
     * request leaves it unchanged and scrolling asks for the same page again.
     */
    int current_page = 1;
    /**
     * True while a request is in flight, so that repeated scroll events at the bottom of the list
     * don't queue duplicate requests for the same page.
     */
    boolean loading = false;
    ValuesManager vm;
    TextView connection_status;
    String savedFAVs;
    AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        // Set the Toolbar to act as the ActionBar for this Activity window.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("عروضي المفضلة");

        // The Up arrow closes this screen and returns to whichever screen started it, instead of
        // navigating to a declared parent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        vm = new ValuesManager(this, getString(R.string.saved_values_file_name));

        // session manager for accessing the logged in user's information
        session = new Session(this);
        //1. if logged in, retreive the user's id
        if(session.isLoggedIn()){
            userID = session.getUserID();
        }else{
            //start login activity: user is not logged in
            Intent i = new Intent(FavoritesActivity.this, AccountLoginActivity.class);
            // Starting the login screen does not finish this one; the fetch below is guarded by
            // isLoggedIn, so a logged-out user gets no request.
            startActivity(i);
        }




        // This local reads favPropertiesIDs from the "searchInfo" preferences and is separate from
        // the field of the same name created above.
        ValuesManager vm = new ValuesManager(this,"searchInfo");
        savedFAVs = vm.retrieveSharedPreferences("favPropertiesIDs");


        rvItems = (RecyclerView) findViewById(R.id.rvItems);
        rvItems.setHasFixedSize(true);

        final LinearLayoutManager manager = new LinearLayoutManager(this);
        rvItems.setLayoutManager(manager);

        connection_status = (TextView)findViewById(R.id.connection_status_text);

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Connected only when an active network exists and reports itself connected; when offline,
        // connection_status stays visible and nothing is loaded.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        if(isConnected && session.isLoggedIn()){
            connection_status.setVisibility(View.INVISIBLE);
            getFavoritesFromServer(current_page);
        }

        rvItems.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: with 20 rows loaded (positions 0 to 19), once row 19 is fully visible
                // and no request is running, page current_page is fetched.
                if (!loading && manager.findLastCompletelyVisibleItemPosition() ==
                        propertiesList.size()-1) {
                    //bottom of list!
                    getFavoritesFromServer(current_page);
                }
            }
        });


    }


    private void getFavoritesFromServer(final int page_tobe_loaded) {
        loading = true;
        // Both the success and the error callback dismiss this dialog and reset loading.
        final MyProgressDialog progressDialog = MyProgressDialog.show(FavoritesActivity.this, "title", "message");

        String URL = getString(R.string.web_service_provider);
        StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        loading = false;
                        Log.d("request-response", response);
                        try {
                            jsonobject = new JSONObject(response);

                            String success = jsonobject.getString("success");
                            if(success.equals("true")){
                                propertiesArray = jsonobject.getJSONArray("properties");
                                // Page 1 builds a new list and adapter and attaches them to the
                                // view; later pages append to the same list and notify the
                                // adapter, so the rows already shown stay in place.
                                if(current_page != 1) {
                                    propertiesListDummy = new JsonConverter<Property>().toArrayList(propertiesArray.toString(), Property.class);
                                    propertiesList.addAll(propertiesListDummy);
                                    propertiesAdapter.notifyDataSetChanged();
                                }
                                else{
                                    propertiesList = new JsonConverter<Property>().toArrayList(propertiesArray.toString(), Property.class);
                                    propertiesAdapter = new PropertiesAdapter(FavoritesActivity.this, getApplicationContext(), propertiesList);
                                    rvItems.setAdapter(propertiesAdapter);
                                }
                                // Only a successful page advances the counter; for example, after
                                // page 2 loads, current_page becomes 3.
                                current_page ++;

                            }else{
                                // When success is not "true", the error code picks the feedback;
                                // codes other than 1 and 2 show nothing to the user.
                                JSONObject errors =  jsonobject.getJSONObject("errors");
                                String errorCode = errors.getString("code");
                                if(errorCode.equals("1")){     //error code 1: No favorite properties added
                                    connection_status.setVisibility(View.VISIBLE);
                                    connection_status.setText("لا يوجد لديك عروض محفوظة\n" +
                                            "تصفح عروضنا وقم بحفظ ما يناسبك منها للرجوع اليه بسهولة لاحقاً من خلال هذه الشاشة");
                                    Toast.makeText(getApplicationContext(),"لا يوجد عروض محفوظة بحسابك", Toast.LENGTH_SHORT).show();
                                }
                                else if(errorCode.equals("2")){ //this should be the error code for reaching the last page
                                    Toast.makeText(getApplicationContext(),"لا يوجد عروض اخرى محفوظة بحسابك", Toast.LENGTH_SHORT).show();
                                    //disable endless scrolling listener
                                    rvItems.clearOnScrollListeners();
                                }

                            }
                        } catch (JSONException jsonException) {
                            // Parse failures are only printed; loading was already reset, so the
                            // next scroll to the bottom tries the same page again.
                            jsonException.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("request-volley-error", error.toString());
                        progressDialog.dismiss();
                        loading = false;

                        builder = new AlertDialog.Builder(FavoritesActivity.this);
                        builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");
                        builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // The retry reuses the page number captured when this request was
                                // built, not the current value of current_page.
                                getFavoritesFromServer(page_tobe_loaded);
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The server receives two form fields: the action name and a single data field
                // holding a JSON string.
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "properties_search");
                JSONObject jsonBodyObj = new JSONObject();
                try{
                    jsonBodyObj.put("platform", "app");
                    jsonBodyObj.put("items_per_page", "20");
                    // Every value in the JSON body is sent as a string, including the page number
                    // and the items_per_page value of 20.
                    jsonBodyObj.put("page", page_tobe_loaded+"");
                    jsonBodyObj.put("get_favorites", "true");
                    jsonBodyObj.put("user_id", session.getUserID());
                    jsonBodyObj.put("user_token", vm.retrieveSharedPreferences("user_token"));
                    // A fresh random value from MyHelper is added to every request body.
                    jsonBodyObj.put("rand", MyHelper.generateRandomNumberForURL());
                }catch (JSONException e){
                    e.printStackTrace();
                }
                params.put("data", jsonBodyObj.toString());
                // only the keys are logged, the data holds the user token
                Log.d("request-params ", params.keySet().toString());

                return params;
            }

        };

        // Each attempt may wait up to 100000 ms, with Volley's default retry count and backoff
        // multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes into the shared queue obtained with the application context, so it is
        // not tied to this activity's context.
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(postRequest); //we are using the singleton pattern
    }
}
