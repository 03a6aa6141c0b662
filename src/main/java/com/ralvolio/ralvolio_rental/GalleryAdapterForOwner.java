/*
 * Owner's view of a property's gallery: each card shows an image loaded with Picasso and resized
 * to its aspect ratio, plus buttons to delete it or make it the property's default. Both buttons
 * post a form to the web service named in a string resource. The form holds an action name and a
 * JSON "data" field carrying the user id from Session, the stored token from ValuesManager, and
 * the ids of the image and the property. Both calls handle the reply the same way. On success
 * local state is updated. An auth error triggers a background login that saves a fresh token and
 * reissues the same call, and a network error shows a dialog whose button retries it.
 */
package com.ralvolio.ralvolio_rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryAdapterForOwner extends RecyclerView.Adapter<GalleryAdapterForOwner.ImageViewHolder> {

    private static final String TAG = GalleryAdapterForOwner.class.getName();
    private Context context;
    private ArrayList<GalleryImage> imagesList;
    public Activity activity;
    private AlertDialog.Builder builder;
    IconFontManager iconFontManager;
    ValuesManager vm;
    Session session;
    public float newHeight;
    public float dpWidth;
    float density;
    float screen_width;
    float screen_width_in_pixels;
    float imageView_height;

    /**
     * Property whose images these are; sent with every delete and make-default request.
     */
    public String property_id;
    // the image last made the default one on the server (null until the owner changes it)
    public String default_image_name, default_image_path;


    public GalleryAdapterForOwner(String property_id, Activity activity, Context ctx, ArrayList<GalleryImage> imagesList) {

        this.activity = activity;
        this.context = ctx;
        this.imagesList = imagesList;

        this.property_id = property_id;

        vm = new ValuesManager(activity, activity.getString(R.string.saved_values_file_name));
        session = new Session(ctx);


        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        float scaleFactor = context.getResources().getDisplayMetrics().density;
        int dpHeight = metrics.heightPixels;
        screen_width_in_pixels = metrics.widthPixels;

        dpWidth = metrics.widthPixels / scaleFactor;

        // default 16:9 height for the card width minus margins
        newHeight = (dpWidth - 32) * (float) 0.5625;
        // For example, 1080 px at density 2.0 is 540 dp wide, so (540 − 32) × 0.5625 = 285.75 dp,
        // or 571.5 px, truncated to 571 when bound.
        imageView_height = newHeight * scaleFactor;

        this.density = scaleFactor;
        this.screen_width = dpWidth;

    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_card_view_owner, parent, false);
        ImageViewHolder viewHolder = new ImageViewHolder(view);
        return viewHolder;
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        public CardView cvProperty;
        public ImageView ivPropertyImage;
        public RelativeLayout animation;
        public FrameLayout flPropertyImageHolder;

        /**
         * These ids must exist in the owner card layout, or the fields are null and setting their
         * click listeners in onBindViewHolder throws.
         */
        public ImageView btn_delete;
        public ImageView btn_make_default;

        public ImageViewHolder(View itemView) {
            super(itemView);

            cvProperty = itemView.findViewById(R.id.cv_image);

            ivPropertyImage = itemView.findViewById(R.id.iv_cv_gallery_image);
            flPropertyImageHolder = itemView.findViewById(R.id.image_holder);
            animation = itemView.findViewById(R.id.loadingPanel);

            btn_delete = itemView.findViewById(R.id.btn_delete_image);
            btn_make_default = itemView.findViewById(R.id.btn_make_default_image);


        }
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder holder, final int position) {

        final GalleryImage currentImage = imagesList.get(position);


        // Reset on each bind because recycled holders keep the height set for an earlier image;
        // this also sizes the card while loading.
        holder.ivPropertyImage.getLayoutParams().height = (int) imageView_height;

        final String image_full_url = "https://www.photo-host.example/images/booking/" + currentImage.image_path + "/details/" + currentImage.image_name;
        Log.d("URL :: ", image_full_url);

        // onError does nothing, so on a failed load the loading panel stays visible and the
        // default height remains.
        Picasso.with(context)
                .load(image_full_url)
                .into(holder.ivPropertyImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.animation.setVisibility(View.GONE);
                        // Second load of the same URL, used only to get the Bitmap and read its
                        // dimensions.
                        Target resizer = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                                // scaling process :
                                int h = bitmap.getHeight();
                                int w = bitmap.getWidth();
                                // Float ratio of height to width, e.g. 600 / 800 = 0.75 for an 800
                                // × 600 image.
                                float ratio_h_w = (float) h / w;
                                Log.d("DIMS ", " H : " + h + " + W : " + w + " And RATIO : " + Float.toString(ratio_h_w));

                                // Full dp width with no margin: 540 dp × 0.75 = 405 dp, then 810
                                // px at density 2.0.
                                float newHeight = (dpWidth - 0) * ratio_h_w;
                                float imageView_height = newHeight * density;
                                // end of scaling process

                                holder.ivPropertyImage.getLayoutParams().height = (int) imageView_height;


                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {

                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        };
                        holder.ivPropertyImage.setTag(resizer); // Picasso keeps targets weakly, so the view holds this one
                        // Started only after the tag is set, so the view already holds the Target
                        // when the load begins.
                        Picasso.with(context).load(image_full_url).into(resizer);
                    }

                    @Override
                    public void onError() {

                    }
                });

        // position and currentImage are captured at bind time; the add and remove methods call
        // notifyDataSetChanged, so every visible row is rebound and its listeners capture current
        // values again.
        holder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is removed only after the server confirms the delete.
                deleteImageFromServer(currentImage.image_id, position);
            }
        });

        holder.btn_make_default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name and path are sent too, and they are stored as the default only on success.
                makeDefaultImage(property_id, currentImage.image_id, currentImage.image_name, currentImage.image_path);
            }
        });

    }

    @Override
    public int getItemCount() {
        if (imagesList != null) {
            return imagesList.size();
        } else {
            return 0;
        }
    }

    /**
     * pos must lie in 0..size. After the insert notice, notifyDataSetChanged rebinds every row, so
     * each click listener's captured position matches the list again.
     */
    public void addNewImageToAdapter(int pos, GalleryImage image) {
        imagesList.add(pos, image);
        this.notifyItemInserted(pos);

        notifyDataSetChanged();
        notifyItemRangeChanged(pos, imagesList.size());


    }

    /**
     * position must lie in 0..size−1; the full rebind that follows refreshes the positions
     * captured by the remaining rows' listeners.
     */
    public void removeRemoveImageFromAdapter(int position) {
        imagesList.remove(position);
        this.notifyItemRemoved(position);

        notifyDataSetChanged();
        notifyItemRangeChanged(position, imagesList.size());
    }

    /**
     * Posts a delete for one image and, when the server confirms, removes the row at pos, which
     * must still hold the same image when the response arrives.
     */
    public void deleteImageFromServer(final String image_id, final int pos) {
        // Dismissed first in both the response and error listeners, so it does not outlive the
        // request.
        final MyProgressDialog progressDialog = MyProgressDialog.show(activity, "title", "message");

        String endpoint_url = context.getString(R.string.web_service_provider);

        StringRequest request = new StringRequest(Request.Method.POST, endpoint_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.d("request-response ", response);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The flag is compared as the text "true". Any other value takes the error
                    // branch, which needs an "errors" object, or getJSONObject throws into the
                    // catch below.
                    String status = jsonObject.getString("success");

                    if (status.equals("true")) {
                        String message = jsonObject.getString("message");
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        removeRemoveImageFromAdapter(pos);
                    } else {
                        JSONObject errors = jsonObject.getJSONObject("errors");

                        // An "auth" key means the server rejected the stored token.
                        if (errors.has("auth")) {
                            Log.d("trace", "invalid token ... will re-login in background");
                            // Logs in again in the background. On success the new token is saved
                            // before the same delete is reissued, because getParams reads the
                            // token from ValuesManager when the body is built. If the login itself
                            // reports failure, the login screen opens instead.
                            new MyHelper().doBackgroundLogin(context, new MyHelper.VolleyCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    // retry the request once the background login has refreshed the token
                                    Log.d("trece", "+++++++++++++++++ background login finished +++++++++++++++++");
                                    Log.i("response : ", response);

                                    try {
                                        JSONObject jsonObject = new JSONObject(result);
                                        String status = jsonObject.getString("success");

                                        if (status.equals("true")) {
                                            vm.saveSharedPreferences("user_token", jsonObject.getString("user_token"));
                                            // Reissues the call with the same image id and
                                            // position; its response runs through this same
                                            // handler.
                                            deleteImageFromServer(image_id, pos);
                                        } else {
                                            context.startActivity(new Intent(context, AccountLoginActivity.class));
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        } else {
                            // "edit" takes precedence over "image"; if neither key is present the
                            // alert shows an empty message.
                            String message = "";
                            if (errors.has("edit")) {
                                message = errors.getString("edit");
                            } else if (errors.has("image")) {
                                message = errors.getString("image");
                            }

                            MyHelper.showAlertMessage(activity, message);
                        }
                    }

                } catch (JSONException e) {
                    // A malformed response is only logged; the progress dialog is already gone and
                    // the list stays unchanged.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached for any Volley failure, including timeouts and HTTP error statuses.
                Log.d("vERROR : ", error.toString());
                progressDialog.dismiss();
                // The builder field is replaced on each failure; the positive button calls this
                // method again with the same arguments, which opens a new progress dialog.
                builder = new AlertDialog.Builder(activity);
                builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");
                builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteImageFromServer(image_id, pos);
                    }
                });
                builder.create().show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                String action_val = "property_image_delete_by_user";
                params.put("action", action_val);

                JSONObject jsonParams = new JSONObject();

                try {
                    jsonParams.put("user_id", session.getUserID());
                    jsonParams.put("user_token", vm.retrieveSharedPreferences("user_token"));
                    jsonParams.put("image_id", image_id);
                    jsonParams.put("property_id", property_id);

                } catch (JSONException e) {
                    // A JSONException here is only logged, so "data" holds whichever keys were
                    // added before it.
                    e.printStackTrace();
                }

                params.put("data", jsonParams.toString());
                Log.d("request-params ", params.get("action"));

                return params;
            }
        };

        // Timeout of 100000 ms per attempt, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Nothing is sent until the request joins the queue held by MySingleton.
        MySingleton.getInstance(context).addToRequestQueue(request);

    }


    /**
     * Asks the server to make one image the property's default; the property_id parameter shadows
     * the field, and binding passes the field's value.
     */
    public void makeDefaultImage(final String property_id, final String image_id, final String image_name, final String path) {
        final MyProgressDialog progressDialog = MyProgressDialog.show(activity, "title", "message");

        String endpoint_url = context.getString(R.string.web_service_provider);

        // Only logged; the request goes to endpoint_url, and the action parameter picks the
        // operation.
        Log.d("request-url ", endpoint_url + "?x=setDefaultImage");

        StringRequest request = new StringRequest(Request.Method.POST, endpoint_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.d("request-response ", response);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("success");

                    if (status.equals("true")) {
                        String message = jsonObject.getString("message");
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        // The default is recorded locally only after the server confirms it.
                        default_image_name = image_name;
                        default_image_path = path;
                    } else {
                        JSONObject errors = jsonObject.getJSONObject("errors");

                        if (errors.has("auth")) {
                            Log.d("trace", "invalid token ... will re-login in background");
                            new MyHelper().doBackgroundLogin(context, new MyHelper.VolleyCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    // retry the request once the background login has refreshed the token
                                    Log.d("trece", "+++++++++++++++++ background login finished +++++++++++++++++");
                                    Log.i("response : ", response);

                                    try {
                                        JSONObject jsonObject = new JSONObject(result);
                                        String status = jsonObject.getString("success");

                                        if (status.equals("true")) {
                                            vm.saveSharedPreferences("user_token", jsonObject.getString("user_token"));
                                            // Same arguments are reissued once the fresh token is
                                            // saved, so getParams sends the new token.
                                            makeDefaultImage(property_id, image_id, image_name, path);
                                        } else {
                                            context.startActivity(new Intent(context, AccountLoginActivity.class));
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        } else {
                            // Same precedence as in the delete call: "edit" first, then "image",
                            // otherwise an empty message.
                            String message = "";
                            if (errors.has("edit")) {
                                message = errors.getString("edit");
                            } else if (errors.has("image")) {
                                message = errors.getString("image");
                            }

                            MyHelper.showAlertMessage(activity, message);
                        }
                    }

                } catch (JSONException e) {
                    // Parse failures are only logged and leave the recorded default unchanged.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("vERROR : ", error.toString());
                progressDialog.dismiss();
                // The retry button repeats this call with the same property, image, name and path.
                builder = new AlertDialog.Builder(activity);
                builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");
                builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        makeDefaultImage(property_id, image_id, image_name, path);
                    }
                });
                builder.create().show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                String action_val = "property_image_set_as_default_by_user";
                params.put("action", action_val);

                JSONObject jsonParams = new JSONObject();

                try {
                    jsonParams.put("user_id", session.getUserID());
                    jsonParams.put("user_token", vm.retrieveSharedPreferences("user_token"));
                    // The server receives the file name and folder path alongside the ids.
                    jsonParams.put("image", image_name);
                    jsonParams.put("path", path);
                    jsonParams.put("image_id", image_id);
                    jsonParams.put("property_id", property_id);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("data", jsonParams.toString());
                Log.d("request-params ", params.get("action"));

                return params;
            }
        };

        // Same timeout and retry settings as the delete request.
        request.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(context).addToRequestQueue(request);

    }

}
