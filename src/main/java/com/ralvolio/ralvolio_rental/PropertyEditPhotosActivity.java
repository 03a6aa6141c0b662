/*
 * Lets the owner manage one property's gallery. The Property arrives in the "property" extra, its
 * images are loaded from the server into imagesList, and new photos are picked from the device
 * gallery and uploaded. imagesList is the list the GalleryAdapterForOwner was built with, so
 * changes made here appear once the adapter is notified. A picked image stays in the bitmap field
 * until uploadImageToServer's getParams encodes it, and every retry reuses it. On leaving,
 * goBackToEditActivity recalculates the property's main image and returns the property as this
 * activity's result.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.kosalgeek.android.json.JsonConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyEditPhotosActivity extends AppCompatActivity {

    /**
     * This request code ties the picker started in selectImageFromGallery to the check in
     * onActivityResult.
     */
    private final int PICK_IMAGE_REQUEST = 2;

    Toolbar toolbar;
    RecyclerView rvItems;
    TextView connection_status;
    Button btn_add_photo;

    Property selectedProperty;
    String property_id;

    JSONObject jsonobject;
    JSONArray imagesArray;
    /**
     * Created here because the adapter is built with this exact list in onCreate;
     * getImagesFromServer refills it in place rather than replacing it.
     */
    ArrayList<GalleryImage> imagesList = new ArrayList<>();
    GalleryAdapterForOwner galleryAdapter;
    /**
     * Set only after the server answers with the gallery or with error code "1";
     * goBackToEditActivity relies on imagesList matching the server only when this is true.
     */
    boolean imagesLoaded = false;

    /**
     * Holds the last picked image until it is encoded for upload; a retry sends the same bitmap
     * again.
     */
    private Bitmap bitmap;

    Session session;
    ValuesManager vm;
    AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_edit_photos);

        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("صور الوحدة");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackToEditActivity();
            }
        });

        session = new Session(this);
        vm = new ValuesManager(this, getString(R.string.saved_values_file_name));

        // The launcher must pass a Property under "property"; without one, the next line throws
        // NullPointerException.
        selectedProperty = (Property) getIntent().getSerializableExtra("property");
        // Concatenation gives the id as text, the form sent in the data of both requests.
        property_id = "" + selectedProperty.property_id;

        rvItems = (RecyclerView) findViewById(R.id.rvItems);
        rvItems.setLayoutManager(new LinearLayoutManager(this));
        galleryAdapter = new GalleryAdapterForOwner(property_id, this, this, imagesList);
        rvItems.setAdapter(galleryAdapter);

        btn_add_photo = (Button) findViewById(R.id.btn_add_photo);
        btn_add_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImageFromGallery();
            }
        });

        connection_status = (TextView) findViewById(R.id.connection_status_text);

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // Without a connection no load is made, imagesLoaded stays false and the status text keeps
        // its layout state.
        if (networkInfo != null && networkInfo.isConnected()) {
            connection_status.setVisibility(View.INVISIBLE);
            getImagesFromServer();
        }
    }

    @Override
    public void onBackPressed() {
        goBackToEditActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one with no data URI, does nothing.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri picked_image_uri = data.getData();
            try {
                // getBitmap decodes the full image; if reading fails a toast is shown and nothing
                // is uploaded.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), picked_image_uri);
                uploadImageToServer();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "تعذر قراءة الصورة المختارة", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void selectImageFromGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, PICK_IMAGE_REQUEST);
    }

    // returns the property with its main image as it is now
    public void goBackToEditActivity() {
        // Starts from the main image the property came with.
        String main_image = selectedProperty.property_image;
        String main_image_path = selectedProperty.property_image_path;

        // A non-null default_image_name from the adapter replaces the original name and path.
        if (galleryAdapter.default_image_name != null) {
            main_image = galleryAdapter.default_image_name;
            main_image_path = galleryAdapter.default_image_path;
        }

        // the first photo counts as the main one when the listing has none, or when its main one was deleted
        if (imagesLoaded || main_image == null || main_image.isEmpty()) {
            // If images never loaded and a main image exists, the main image is kept, because an
            // unloaded empty list would otherwise erase it. Example: main a.jpg and loaded list
            // [b.jpg, c.jpg]; a.jpg is not found, so b.jpg and its path become the main image;
            // with an empty loaded list both become "".
            boolean found = false;
            for (GalleryImage image : imagesList) {
                // Names are compared, not ids, and a null image_name never matches.
                if (image.image_name != null && image.image_name.equals(main_image)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (!imagesList.isEmpty()) {
                    main_image = imagesList.get(0).image_name;
                    main_image_path = imagesList.get(0).image_path;
                } else {
                    main_image = "";
                    main_image_path = "";
                }
            }
        }

        // The chosen values are written into the same Property object that is sent back.
        selectedProperty.property_image = main_image;
        selectedProperty.property_image_path = main_image_path;

        Intent i = new Intent();
        i.putExtra("property", selectedProperty);
        // Both the toolbar arrow and the back button end here, so on either path the caller
        // receives RESULT_OK with the property.
        setResult(RESULT_OK, i);
        finish();
    }

    private void getImagesFromServer() {
        // The spinner cannot be cancelled; both listeners dismiss it first.
        final MyProgressDialog progress = MyProgressDialog.show(PropertyEditPhotosActivity.this, "title", "message");
        String URL = getString(R.string.web_service_provider);
        Log.i("URL : ", URL);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress.dismiss();
                Log.d("request-response ", response);
                try {
                    jsonobject = new JSONObject(response);
                    if (jsonobject.getString("success").equals("true")) {
                        imagesArray = jsonobject.getJSONArray("gallery_images");
                        // Clearing and then adding keeps the list object the adapter holds, and
                        // notifyDataSetChanged redraws the rows.
                        imagesList.clear();
                        imagesList.addAll(new JsonConverter<GalleryImage>().toArrayList(imagesArray.toString(), GalleryImage.class));
                        galleryAdapter.notifyDataSetChanged();
                        imagesLoaded = true;
                    } else {
                        // A reply without errors.code throws JSONException, which is only logged.
                        String error_code = jsonobject.getJSONObject("errors").getString("code");

                        // Any code other than "1" leaves the screen unchanged and imagesLoaded
                        // false.
                        if (error_code.equals("1")) {
                            // error code 1: no photos yet
                            imagesLoaded = true;
                            connection_status.setVisibility(View.VISIBLE);
                            connection_status.setText("لا توجد صور لهذه الوحدة بعد\nأضف صوراً لوحدتك بالضغط على زر إضافة صورة");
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
                builder = new AlertDialog.Builder(PropertyEditPhotosActivity.this);
                builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");
                // Only a retry button is offered, and it sends a fresh request.
                builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getImagesFromServer();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> paramV = new HashMap<String, String>();
                // This request carries only the property id and a rand value, with no user id or
                // token.
                paramV.put("action", "get_property_images_for_app");

                JSONObject dataObject = new JSONObject();
                try {
                    dataObject.put("property_id", property_id);
                    dataObject.put("rand", MyHelper.generateRandomNumberForURL());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                paramV.put("data", dataObject.toString());
                Log.d("request-params ", paramV.toString());
                return paramV;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    public void uploadImageToServer() {
        final MyProgressDialog progressDialog = MyProgressDialog.show(PropertyEditPhotosActivity.this, "title", "message");
        String url = getString(R.string.web_service_provider);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Log.d("request-response", response);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String success_state = jsonObject.getString("success");

                            if (success_state.equals("true")) {
                                String message = jsonObject.getString("message");

                                GalleryImage newImage = new GalleryImage();
                                // image_id, image_name and image_path come from the reply; a
                                // missing key throws JSONException and no image is added.
                                newImage.image_id = jsonObject.getString("image_id");
                                newImage.image_name = jsonObject.getString("image_name");
                                newImage.image_path = jsonObject.getString("image_path");

                                // The position is the current list size, the index just past the
                                // last image; with three images it is 3, and the list scrolls
                                // there.
                                int position = imagesList.size();
                                galleryAdapter.addNewImageToAdapter(position, newImage);
                                rvItems.scrollToPosition(position);
                                // Hides the no-photos text once an image exists.
                                connection_status.setVisibility(View.INVISIBLE);

                                Toast.makeText(PropertyEditPhotosActivity.this, message, Toast.LENGTH_LONG).show();
                            } else {
                                JSONObject errors = jsonObject.getJSONObject("errors");

                                // On an auth error the app logs in again in the background, stores
                                // the new token and uploads the same bitmap again; a refused
                                // re-login logs the user out and opens the login screen.
                                if (errors.has("auth")) {
                                    Log.d("request-trace", "invalid token ... will re-login in background");
                                    MyHelper myHelper = new MyHelper();
                                    myHelper.doBackgroundLogin(getApplicationContext(), new MyHelper.VolleyCallback() {
                                        @Override
                                        public void onSuccess(String resultJsonString) {
                                            try {
                                                JSONObject json_obj_reLogin = new JSONObject(resultJsonString);
                                                String success_state = json_obj_reLogin.getString("success");

                                                if (success_state.equals("true")) {
                                                    // save the new user token and upload again
                                                    vm.saveSharedPreferences("user_token", json_obj_reLogin.getString("user_token"));
                                                    // A new request is built, so getParams reads the
                                                    // saved token again and encodes bitmap again.
                                                    uploadImageToServer();
                                                } else {
                                                    MyHelper.logUserOutAndClearData(PropertyEditPhotosActivity.this.getApplicationContext());
                                                    PropertyEditPhotosActivity.this.finish();
                                                    startActivity(new Intent(PropertyEditPhotosActivity.this, AccountLoginActivity.class));
                                                }
                                            } catch (JSONException je) {
                                                je.printStackTrace();
                                            }
                                        }
                                    });
                                } else {
                                    // Other errors show the text under errors.edit; a reply
                                    // without that key throws and is only logged.
                                    MyHelper.showAlertMessage(PropertyEditPhotosActivity.this, errors.getString("edit"));
                                }
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        Log.d("request-volley-error", e.toString());
                        progressDialog.dismiss();

                        builder = new AlertDialog.Builder(PropertyEditPhotosActivity.this);
                        builder.setMessage("التطبيق غير قادر على تنفيذ طلبك ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حالياً" +
                                "أو بسبب أن حجم الصورة أكبر من اللازم وسرعه الانترنت لديك لا تساعد على رفعها");
                        // The retry sends the bitmap still held in the field.
                        builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                uploadImageToServer();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<>();
                JSONObject json_obj = new JSONObject();

                try {
                    json_obj.put("user_id", session.getUserID());
                    json_obj.put("user_token", vm.retrieveSharedPreferences("user_token"));
                    json_obj.put("property_id", property_id);
                    // The image is encoded when Volley asks for the body, so the JPEG compression
                    // and Base64 work happen at send time.
                    json_obj.put("image", convertImageToString(bitmap));
                } catch (JSONException je) {
                    je.printStackTrace();
                }

                parameters.put("data", json_obj.toString());
                parameters.put("action", "property_image_upload_by_user");

                Log.d("request-params ", parameters.keySet().toString());
                return parameters;
            }
        };
        // Each attempt may take 100 seconds, which gives slow uploads of large photos time to
        // finish.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    private String convertImageToString(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG quality 80 of 100 shrinks the upload, while the image keeps its full pixel size.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        byte[] imageInByte = byteArrayOutputStream.toByteArray();
        // Base64.DEFAULT inserts line breaks into the output, and these travel inside the JSON
        // string.
        return Base64.encodeToString(imageInByte, Base64.DEFAULT);
    }
}
