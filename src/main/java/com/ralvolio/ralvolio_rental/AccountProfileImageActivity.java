/*
 * Shows the signed-in user's current profile photo and replaces it with a newly picked, cropped
 * image. onCreate reads the stored photo name from ValuesManager and loads the remote image with
 * Picasso. It also wires the image and the visible select button to a gallery pick with request
 * code 2. onActivityResult sends that pick to a system crop intent started with IMAGE_REQUEST; the
 * cropped result goes into the bitmap field, which getParams reads at send time, and the upload
 * button appears. uploadImageToServer posts that bitmap as base64 JPEG with the user id and token.
 * On an auth error it logs in again in the background and retries, or logs out and opens the login
 * screen.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountProfileImageActivity extends AppCompatActivity {

    /**
     * Shows the remote photo first, then any newly chosen image.
     */
    private CircleImageView imageView;
    /**
     * Last chosen image; null until a pick or crop result arrives. The upload button that leads to
     * getParams stays hidden until it is set.
     */
    private Bitmap bitmap;
    /**
     * Overwritten with the JPEG bytes on each convertImageToString call.
     */
    private byte[] imageInByte;
    private Button btn_upload;

    //buttons for options
    private Button btn_choose ;
    private Button btn_camera;
    private Button btn_select_to_crop;
    /**
     * The plain gallery pick and the crop intent share this code, so both results take the same
     * branch in onActivityResult; the crop-bound gallery pick uses the literal 2.
     */
    private final int IMAGE_REQUEST = 1;

    Toolbar toolbar;

    boolean isValidImage = false;

    ValuesManager vm;
    AlertDialog.Builder builder;
    Session session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_profile_image);

        //toolbar settings
        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("تحديث الصورة الشخصية");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


              // The toolbar's up arrow closes this screen rather than navigating to a parent
              // activity.
              finish();

            }
        });

        session = new Session(AccountProfileImageActivity.this);
        // The preferences file is named by a string resource; this screen reads and writes
        // "user_photo" and "user_token" in it.
        vm = new ValuesManager(AccountProfileImageActivity.this, getString(R.string.saved_values_file_name));

        imageView = (CircleImageView) findViewById(R.id.profileImageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFromGalleryToCrop();
            }
        });


        //show current image
        String profile_image_name = vm.retrieveSharedPreferences("user_photo");

        // The stored value is only a file name; the full URL is the fixed profile folder plus that
        // name.
        final String image_full_url = "https://www.media-host.example/images/users/profiles/" + profile_image_name;
        Log.d("URL",image_full_url);

        // Skipped when no name is stored, so an unset photo leaves the layout's default image.
        if(!profile_image_name.equals("")) {

            Picasso.with(this).load(image_full_url).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    // After the photo shows, the same URL is loaded again into a Target whose
                    // callbacks are all empty. Its bitmap parameter shadows the field, so the
                    // field stays null and the shown photo cannot be uploaded until a new one is
                    // chosen.
                    Picasso.with(AccountProfileImageActivity.this).load(image_full_url).into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    });
                }

                @Override
                public void onError() {

                }
            });

        }


        //define buttons and set on click listener
        btn_choose = (Button)findViewById(R.id.chooseBtn);
        btn_choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImageFromGallery();
            }
        });
        // The choose, upload and camera buttons start hidden. The upload button appears only once
        // bitmap holds a new image (onActivityResult and handleCrop) and is hidden again after a
        // successful upload.
        btn_choose.setVisibility(View.GONE);

        btn_upload = (Button) findViewById(R.id.uploadBtn);
        btn_upload.setVisibility(View.GONE);
        btn_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadImageToServer();
            }
        });

        btn_camera = (Button) findViewById(R.id.fromCameraBtn);
        btn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newImageFromCamera();
            }
        });
        btn_camera.setVisibility(View.GONE);

        btn_select_to_crop = (Button) findViewById(R.id.selectToCropBtn);
        btn_select_to_crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFromGalleryToCrop();
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This result comes either from the crop intent or from selectImageFromGallery, since both
        // start with IMAGE_REQUEST.
        if (requestCode == IMAGE_REQUEST && resultCode == RESULT_OK) {

                //get the returned image bitmap, or read it from the address that some crop apps return instead
                Bitmap captured_bitmap;
                // A crop app that honours "return-data" puts the bitmap in the "data" extra;
                // otherwise the image is read from the returned URI. On IOException nothing
                // changes and the upload button stays hidden.
                if (data.getExtras() != null && data.getExtras().get("data") != null)
                    captured_bitmap = (Bitmap) data.getExtras().get("data");
                else try {
                    captured_bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                imageView.setImageBitmap(captured_bitmap);
                // getParams encodes this field, so this assignment decides what the next upload
                // sends.
                bitmap = captured_bitmap;

                btn_upload.setVisibility(View.VISIBLE);

        }

        else if(requestCode ==2 && data != null) {

            //Crop the picked image using an other intent
            Uri captured_image_uri = data.getData();
            // Code 2 is the pick from selectFromGalleryToCrop, and its URI goes straight to the
            // crop intent. The branch is guarded only by non-null data, not by resultCode.
            ImageCropFunction(captured_image_uri);
        }
    }

    /**
     * Its result uses IMAGE_REQUEST, so it skips cropping and is read through data.getData() in
     * onActivityResult; its only caller is the choose button, hidden in onCreate.
     */
    private void selectImageFromGallery(){

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, IMAGE_REQUEST);
    }

    private void newImageFromCamera(){


    }

    /**
     * Runs again from the retry dialog and after a successful background re-login; each run opens
     * its own progress dialog.
     */
    public void uploadImageToServer(){

        final MyProgressDialog progressDialog= MyProgressDialog.show(AccountProfileImageActivity.this,"title","message");

        String url = getString(R.string.web_service_provider);

        Log.d("request-url ", url + "?x=userImageUpload");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Dismissed first, so the dialog closes even when parsing fails below.
                        progressDialog.dismiss();
                        Log.d("request-response",response);

                        try {
                            // Handle api response
                            JSONObject jsonObject = new JSONObject(response);
                            String success_state = jsonObject.getString("success");

                            //success
                            if (success_state.equals("true")) {


                                // Get message and the new image name then hide upload button, save the new image name and show toast alert
                                String message = jsonObject.getString("message");
                                // Both message and new_image_name must be present; a missing one
                                // throws JSONException, which is caught at the bottom, and then
                                // nothing is saved or shown.
                                String new_image_name = jsonObject.getString("new_image_name");

                                // Saving the new name under "user_photo" makes the next opening of
                                // this screen load the new photo.
                                vm.saveSharedPreferences("user_photo",new_image_name);

                                // Hiding upload stops the same bitmap from being sent twice; the
                                // button reappears only after another image is chosen.
                                btn_upload.setVisibility(View.GONE);

                                btn_choose.setText("استبدل بصورة اخرى؟");
                                btn_select_to_crop.setText("استبدل بصورة اخرى؟");


                                Toast.makeText(AccountProfileImageActivity.this, message, Toast.LENGTH_LONG).show();

                            }

                            else{

                                // Handle api error messages
                                JSONObject errors = jsonObject.getJSONObject("errors");

                                // An "auth" error means the server rejected the token, so the app
                                // logs in again in the background, saves the new token and uploads
                                // again. getParams reads "user_token" when the request is built,
                                // so the retry carries the new token.
                                if(errors.has("auth")){

                                    Log.d("request-trace","invalid token ... will re-login in background");

                                    MyHelper myHelper = new MyHelper();

                                    myHelper.doBackgroundLogin(getApplicationContext(), new MyHelper.VolleyCallback() {
                                        @Override
                                        public void onSuccess(String resultJsonString) {

                                            Log.d("request-re-login-result", "+++++++++++++++++ response received +++++++++++++++++");

                                            try {

                                                JSONObject json_obj_reLogin = new JSONObject(resultJsonString);

                                                String success_state = json_obj_reLogin.getString("success");

                                                //success
                                                if (success_state.equals("true")) {

                                                    /* Save the new user token */
                                                    vm.saveSharedPreferences("user_token", json_obj_reLogin.getString("user_token"));

                                                    //call upload image function again
                                                    uploadImageToServer();
                                                } else {

                                                    // A failed re-login clears the stored user data,
                                                    // closes this screen and opens the login screen.
                                                    // finish() only marks the activity to close, so
                                                    // startActivity still works from it.
                                                    MyHelper.logUserOutAndClearData(AccountProfileImageActivity.this.getApplicationContext());

                                                    //FINISH THIS ACTIVITY AND THEN REDIRECT USER TO RE-LOGIN
                                                    AccountProfileImageActivity.this.finish();
                                                    startActivity(new Intent(AccountProfileImageActivity.this, AccountLoginActivity.class));

                                                }

                                            } catch (JSONException je) {
                                                je.printStackTrace();
                                            }

                                        }
                                    });

                                }
                                else {

                                    //show any other messages errors
                                    String message_anything = "";

                                    // Prefers errors.anything and falls back to errors.edit; if
                                    // neither exists, getString throws, the exception is caught
                                    // below, and no message appears.
                                    if(errors.has("anything"))
                                        message_anything = errors.getString("anything");
                                    else
                                        message_anything = errors.getString("edit");

                                    MyHelper.showAlertMessage(AccountProfileImageActivity.this, message_anything);
                                }
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                } ,

                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        Log.d("request-volley-error",e.toString());
                        progressDialog.dismiss();

                        builder = new AlertDialog.Builder(AccountProfileImageActivity.this);
                        builder.setMessage("التطبيق غير قادر على تنفيذ طلبك ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حالياً" +
                                "أو بسبب أن حجم الصورة أكبر من اللازم وسرعه الانترنت لديك لا تساعد على رفعها");

                        /* show error message dialog with a retry Button */
                        builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {


                                dialog.dismiss();
                                // A retry re-sends the same bitmap, which the field still holds.
                                uploadImageToServer();

                            }
                        });
                        AlertDialog alert11 = builder.create();
                        alert11.show();

                    }
                }
        ){
            // Builds the form fields action and data, where data is a JSON object holding user_id,
            // user_token and the base64 image from convertImageToString.
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> parameters = new HashMap<>();
                JSONObject json_obj = new JSONObject();

                /* prepare the data sent by volley to the server */
                try {

                    json_obj.put("user_id",session.getUserID());
                    json_obj.put("user_token",vm.retrieveSharedPreferences("user_token"));
                    json_obj.put("image",convertImageToString(bitmap));

                } catch (JSONException je) {
                    je.printStackTrace();
                }

                parameters.put("data", json_obj.toString());
                parameters.put("action","account_profile_photo_update_using_app");

                // Only the key names are logged, which keeps the token and the long image string
                // out of the log.
                Log.d("request-params ", parameters.keySet().toString());
                return parameters;
            }
        };
        // Allows 100 s per attempt, since the body holds a whole base64 image.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.getInstance(AccountProfileImageActivity.this.getApplicationContext()).addToRequestQueue(stringRequest);

    }


    /**
     * Compresses at quality 100 and labels the byte count using integer division. 800 bytes stays
     * in bytes, 500000 gives 500000/1024 = 488 kilobytes, and 1500000 gives 1500000/1024/1024 = 1
     * megabyte. Quality 100 differs from the 80 used for upload, so this is not the size actually
     * sent.
     */
    private String getImageSize(Bitmap bitmap){

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        int file_size_byte = byteArray.length;
        int file_size_kb = file_size_byte/1024;
        int file_size_mb = file_size_byte/1024/1024;

        String image_size = "";

        if(file_size_byte < 1024){
            image_size = file_size_byte + " بايت";
        }

        else if(file_size_byte >= 1024 && file_size_byte < 1048576){
            image_size = file_size_kb + " كيلو بايت";

        }
        else{
            image_size = file_size_mb + " ميجا";
        }

        return image_size;
    }

    /**
     * True when the quality-100 JPEG is at most 1048576 bytes (1 MiB): exactly 1048576 passes and
     * 1048577 fails.
     */
    private boolean checkImageSize(Bitmap bitmap) {

        Boolean imageSize;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        int file_size_byte = byteArray.length;

        //check if image size is not larger than one mega byte
        if(file_size_byte <= 1048576){
            imageSize = true;
        }
        else {
            imageSize = false;
        }

        return imageSize;

    }

    /**
     * Compresses to quality-80 JPEG, then encodes with Base64.DEFAULT, which inserts line breaks
     * into the output. Base64 grows the data by about 4/3, so 300000 bytes become about 400000
     * characters. The raw bytes are also kept in imageInByte.
     */
    private String convertImageToString( Bitmap bitmap){

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG,80,byteArrayOutputStream);

        imageInByte = byteArrayOutputStream.toByteArray();
        String base64String = Base64.encodeToString(imageInByte,Base64.DEFAULT);

        return base64String;

    }

    public void selectFromGalleryToCrop(){

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The chooser result comes back with code 2, which onActivityResult hands to
        // ImageCropFunction.
        startActivityForResult(Intent.createChooser(photoPickerIntent,"اختر صورة من جهازك"), 2);

    }

    //image crop
    public void ImageCropFunction(Uri camera_image_uri) {

        //Crop the picked image using an other intent
        try {
            /*the user's device may not support cropping*/

            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            //indicate image type and Uri
            cropIntent.setDataAndType(camera_image_uri, "image/*");

            //set crop properties
            cropIntent.putExtra("crop", true);

            //indicate output X and Y
            cropIntent.putExtra("outputX", 256);
            // Asks for a 256x256 output at a 1:1 aspect ratio. The "return-data" extra below makes
            // the crop app return the bitmap in the "data" extra that onActivityResult reads.
            cropIntent.putExtra("outputY", 256);

            //set width and height ratios
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);

            //scale if needed
            cropIntent.putExtra("scaleUpIfNeeded", true);
            //retrieve data on return
            cropIntent.putExtra("return-data", true);

            //Start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, IMAGE_REQUEST);

        }

        catch(ActivityNotFoundException anfe) {
            //display an error message
            Toast toast = Toast.makeText(this, "جهازك لا يدعم قص الصور", Toast.LENGTH_LONG);
            // Thrown when no installed app handles the crop action; the image and the upload
            // button stay unchanged.
            toast.show();
            Toast.makeText(this, "جهازك لا يدعم قص الصور", Toast.LENGTH_LONG).show();
        }

    }


    public void beginCrop(Uri source){

        // Each crop writes a new file in the app cache, named "cropped" plus the random value, so
        // earlier outputs are not overwritten.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(),"cropped" + MyHelper.generateRandomNumberForURL()));
        // The library's crop screen is fixed to a square and returns its result to this activity's
        // onActivityResult.
        Crop.of(source, outputUri).asSquare().start(this);
    }

    /**
     * resultCode is only logged; the output URI from the crop result is shown in the view.
     */
    public void handleCrop(int resultCode, Intent result){

        btn_upload.setVisibility(View.VISIBLE);
        imageView.setDrawingCacheEnabled(true);
        imageView.setImageURI(Crop.getOutput(result));

        // The bitmap comes from the view's drawing cache, enabled just above, so it holds what the
        // view renders rather than the decoded file.
        bitmap = imageView.getDrawingCache();
        Log.d("imageURI",Crop.getOutput(result) + "-" +resultCode + "--1" );

    }

}
