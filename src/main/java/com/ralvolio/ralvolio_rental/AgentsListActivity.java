/*
 * Shows a vertical list of agents that it downloads from the web service. onCreate sets up the
 * toolbar and the RecyclerView, then calls getAgentsFromServer only if a network connection is
 * active. That method sends a POST through the shared Volley queue and shows a progress dialog
 * until a response or error arrives. It then parses the "agents" array into Agent objects. The
 * current_page field decides whether a result replaces the list or is appended to it, and it
 * advances after each successful response.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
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

public class AgentsListActivity extends AppCompatActivity {

    RecyclerView rvItems;
    Toolbar toolbar;
    TextView connection_status;

    /**
     * agentsList is the list object the adapter displays, while agentsListDummy holds only the
     * latest later batch before it is appended.
     */
    ArrayList<Agent> agentsList, agentsListDummy;

    JSONObject jsonobject;
    JSONArray agentsArray;

    AgentsAdapter agentsAdapter;

    public AlertDialog.Builder builder;

    /**
     * Starts at 1 and is not changed by a failed or error response, so a retry repeats the same
     * branch.
     */
    int current_page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agents);

        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("الوكلاء والفروع");
        // The up arrow finishes the activity, returning to whatever screen started it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rvItems = (RecyclerView) findViewById(R.id.rvItems);

        // set layout manager to position the items
        rvItems.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvItems.setLayoutManager(layoutManager);

        connection_status = (TextView) findViewById(R.id.connection_status_text);

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // When offline, the status text stays visible and no request is made, so the list stays
        // empty with no later attempt.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            connection_status.setVisibility(View.INVISIBLE);
            getAgentsFromServer(current_page);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.requests_in_menu, menu);
        return true;
    }

    /**
     * The parameter shadows the field of the same name, so the callbacks reach the field through
     * AgentsListActivity.this.current_page.
     */
    private void getAgentsFromServer(int current_page) {
        final MyProgressDialog pd = MyProgressDialog.show(this, "title", "message");
        String URL = getString(R.string.web_service_provider);
        Log.i("URL : ", URL);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("request-response ", response);
                // Dismissing before parsing closes the dialog even when parsing throws.
                pd.dismiss();
                try {
                    jsonobject = new JSONObject(response);
                    if (jsonobject.getString("success").equals("true")) {
                        agentsArray = jsonobject.getJSONArray("agents");

                        // The first page creates the adapter, and later pages must append to that
                        // same list object for notifyDataSetChanged to show them. For example, 5
                        // agents on page 1 leave the list at 5 and the page at 2; 3 more then make
                        // 8 and page 3.
                        if (AgentsListActivity.this.current_page == 1) {
                            agentsList = new JsonConverter<Agent>().toArrayList(agentsArray.toString(), Agent.class);
                            agentsAdapter = new AgentsAdapter(getApplicationContext(), agentsList);
                            rvItems.setAdapter(agentsAdapter);
                        } else {
                            agentsListDummy = new JsonConverter<Agent>().toArrayList(agentsArray.toString(), Agent.class);
                            agentsList.addAll(agentsListDummy);
                            agentsAdapter.notifyDataSetChanged();
                        }

                        AgentsListActivity.this.current_page++;
                    } else {
                        //fail
                        JSONObject jsonError = jsonobject.getJSONObject("errors");
                        jsonError.getString("code");
                        Toast.makeText(getApplicationContext(), "لا عناوين اخرى", Toast.LENGTH_LONG).show();
                        // Removes every scroll listener registered on the list.
                        rvItems.clearOnScrollListeners();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volley_error) {
                pd.dismiss();
                builder = new AlertDialog.Builder(AgentsListActivity.this);
                builder.setMessage("حدث خطأ ما ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حالياً.. ");
                builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Retries with the unchanged page counter, so the request has the same
                        // parameters as the failed one.
                        getAgentsFromServer(AgentsListActivity.this.current_page);
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "get_agents_list");

                JSONObject json_data = new JSONObject();
                try {
                    json_data.put("rand", MyHelper.generateRandomNumberForURL());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("data", json_data.toString());

                Log.d("request-params ", params.toString());
                return params;
            }
        };

        // Sets a 100000 ms initial timeout, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }
}
