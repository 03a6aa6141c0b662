/*
 * Shows a vertical list of images for one property, fetched from the web service. onCreate checks
 * for an active network connection and, when there is one and the intent carries "property_id",
 * calls getImagesFromServer. That method posts a Volley request through the shared queue from
 * MySingleton. A successful reply is converted into GalleryImage objects for a GalleryAdapter;
 * known error codes show a message, and a network failure offers a retry with the same property
 * id.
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

public class GalleryActivity extends AppCompatActivity {
    JSONObject jsonobject;
    JSONArray imagesArray;

    GalleryAdapter galleryAdapter;
    RecyclerView rvItems;
    TextView connection_status;

    ArrayList<GalleryImage> imagesList;
    LinearLayoutManager manager;
    private boolean isLoading;
    AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        rvItems = (RecyclerView) findViewById(R.id.rvItems);
        rvItems.setHasFixedSize(true);
        manager = new LinearLayoutManager(GalleryActivity.this);
        rvItems.setLayoutManager(manager);

        connection_status = (TextView) findViewById(R.id.connection_status_text);
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        // With no connection nothing is requested, and connection_status keeps whatever state the
        // layout gives it.
        if (networkInfo != null && networkInfo.isConnected()) {
            connection_status.setVisibility(View.INVISIBLE);
            if (getIntent().getExtras().getString("property_id") != null) {
                final String property_id = getIntent().getExtras().getString("property_id");
                getImagesFromServer(property_id);
            }
        }

    }

    private void getImagesFromServer(final String property_id) {
        // Dismissed first in both the success and error callbacks, so the dialog closes whatever
        // the outcome.
        final MyProgressDialog progress = MyProgressDialog.show(GalleryActivity.this, "title", "message");
        String URL = getString(R.string.web_service_provider);
        Log.i("URL : ", URL);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress.dismiss();
                isLoading = false;
                try {
                    jsonobject = new JSONObject(response);
                    // The server reports success as the string "true", not a JSON boolean.
                    if (jsonobject.getString("success").equals("true")) {
                        imagesArray = jsonobject.getJSONArray("gallery_images");
                        // JsonConverter maps each element of gallery_images into a GalleryImage;
                        // the adapter is rebuilt on every successful load.
                        imagesList = new JsonConverter<GalleryImage>().toArrayList(imagesArray.toString(), GalleryImage.class);
                        galleryAdapter = new GalleryAdapter(GalleryActivity.this, getApplicationContext(), imagesList);
                        rvItems.setAdapter(galleryAdapter);
                    } else {
                        String error_code = jsonobject.getJSONObject("errors").getString("code");

                        // Code "1" shows a message in the status text and code "2" shows a toast
                        // and drops scroll listeners; any other code is ignored.
                        if (error_code.equals("1")) {
                            connection_status.setVisibility(View.VISIBLE);
                            connection_status.setText("لا يوجد نتائج مطابقة لرغباتك\nقم بتعديل محددات بحثك قليلا وكرر المحاولة");
                        } else if (error_code.equals("2")) {
                            Toast.makeText(getApplicationContext(), "لا يوجد عروض اخرى مناسبة لبحثك", Toast.LENGTH_SHORT).show();
                            rvItems.clearOnScrollListeners();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                Log.i("ConnectionERROR : ", error.toString());
                builder = new AlertDialog.Builder(GalleryActivity.this);
                builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");

                builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Retrying calls the same method again with the same id, which shows a new
                        // progress dialog and sends a new request.
                        getImagesFromServer(property_id);
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> paramV = new HashMap<String, String>();
                // The web service picks its operation from "action"; the arguments travel as one
                // JSON string under "data".
                paramV.put("action", "get_property_images_for_app");

                JSONObject dataObject = new JSONObject();

                try {

                    dataObject.put("property_id", property_id);
                    // A value from MyHelper is added next to the property id on every request.
                    dataObject.put("rand", MyHelper.generateRandomNumberForURL());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                paramV.put("data", dataObject.toString());
                Log.d("request-params ", paramV.toString());
                return paramV;
            }
        };
        // The timeout is 100000 ms per attempt, with Volley's default retry count and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }
}
