/*
 * Lets a user edit the descriptive details of an existing property and send them to a web service.
 * The Property arrives as the serializable "property" intent extra, and fillAllFields copies it
 * into the static fields and the edit texts. The update button runs initialize, validate, a
 * confirmation dialog and then updatePropertyOnServer, which posts a Volley request built from the
 * static fields. On success the edited values are written back into the Property and returned to
 * the caller with RESULT_OK. An auth error triggers a background re-login and a resend, and a
 * network error offers a retry.
 */
package com.ralvolio.ralvolio_rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvolio.ralvolio_rental.AddProperty.LocationSelectOneFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyEditDescriptionActivity extends AppCompatActivity {
    NavigationView navigationView;
    IconFontManager iconFontManager;
    private EditText et_title, et_description, et_neighbors, et_rules ;
    /**
     * These fields are static, so every instance of this activity shares them and they outlive it.
     * A value left by an earlier screen stays until fillAllFields, initialize or other code
     * overwrites it. validate and getParams read them rather than the views.
     */
    public static String property_category_id;
    public static String property_location_id;
    public static String property_location_name;
    public static String property_location_parent_name;
    public static String property_title;
    public static String property_description;
    public static String property_neighbors;
    public static String property_rules;
    LinearLayout category_layout;
    LinearLayout update_btn_layout;
    LinearLayout location_layout;

    ScrollView scrollView;
    AlertDialog.Builder builder;
    ValuesManager vm;
    private Session session;
    /**
     * This holds the Property deserialized from the intent. goToPreviousActivity mutates it and
     * sends it back as the result, and getParams reads its property_id.
     */
    Property selectedProperty;
    String new_property_id;
    Toolbar toolbar ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_edit_description);
        //getting the toolbar from the activity layout
        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("تعديل الوصف التفصيلي");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
            finish();
           }
        });

        // The keyboard starts hidden. validate switches the window to always-visible input only
        // when it moves focus to a field that failed.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        vm = new ValuesManager(this,getString(R.string.saved_values_file_name));
        session = new Session(this);

        setIconsInLayout();
        scrollView = findViewById(R.id.scrollView);
        category_layout = findViewById(R.id.layout_new_property_categories_select);
        location_layout = findViewById(R.id.layout_new_property_location_select);
        et_title = findViewById(R.id.txt_edit_property_title);
        et_description = findViewById(R.id.txt_edit_property_description);
        et_neighbors=  findViewById(R.id.txt_edit_property_neighbors);
        et_rules=  findViewById(R.id.txt_edit_property_rules);






        Intent intent = getIntent();
        // Fields are filled only when a Property extra is present. Without one, the static fields
        // keep whatever values they already had.
        if (intent.getSerializableExtra("property") != null){
            fillAllFields();
        }



        //the category cannot be edited
        category_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

               // property_category_id keeps the value set by fillAllFields, and it is still sent
               // to the server unchanged.
               MyHelper.showAlertMessage(PropertyEditDescriptionActivity.this, "نوع الوحدة غير قابل للتعديل");
            }
        });


        //show the location selection dialog
        location_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog's choice is not read here. updatePropertyOnServer sends whatever
                // property_location_id and the name fields hold at send time.
                FragmentManager manager = getSupportFragmentManager();
                DialogFragment f = new LocationSelectOneFragment();
                f.show(manager, "Dialog Fragment");


            }
        });



        update_btn_layout = findViewById(R.id.layout_property_edit_ptn);
        update_btn_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startUpdatePropertyProcess();
            }
        });

    }


    /**
     * The same icon font is applied to the category, location and title icon TextViews, each
     * loaded through IconFontManager.getIcons.
     */
    public void setIconsInLayout() {
        TextView selectedCategoryIcon = findViewById(R.id.icon_new_property_category);
        selectedCategoryIcon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));


        TextView location_icon = findViewById(R.id.icon_new_property_location);
        location_icon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));


        TextView title_icon = findViewById(R.id.icon_new_property_title);
        title_icon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));


    }




    /********************************************************************************/
    public void fillAllFields(){
        // The extra is cast to Property, so this method assumes the caller put a Property under
        // "property".
        selectedProperty = (Property) getIntent().getSerializableExtra("property");
        //property location
        this.property_location_id = selectedProperty.property_location_id ;
        this.property_location_name = selectedProperty.property_location_name;
        this.property_location_parent_name = selectedProperty.property_location_parent_name;
        TextView selectedLocationTxt = (TextView) findViewById(R.id.txt_new_property_selected_location);
        // The location is shown as the parent name and the name joined by " - ", for example a
        // city and a district.
        selectedLocationTxt.setText(selectedProperty.property_location_parent_name + " - " + selectedProperty.property_location_name );





        //property category
        this.property_category_id = "" + selectedProperty.property_category_id ;
        TextView selectedCategoryTxt = (TextView) findViewById(R.id.txt_selected_category);
        selectedCategoryTxt.setText(selectedProperty.property_category_name);


        //basic informations
        et_title.setText(selectedProperty.property_title);
        et_description.setText(selectedProperty.property_description);
        et_neighbors.setText(selectedProperty.property_neighbors);
        et_rules.setText(selectedProperty.property_rules);

    }


    /*
    * when user press the update button
    * */
    public void startUpdatePropertyProcess(){
        // initialize must run first, because validate reads the trimmed values it stores in the
        // static fields, not the edit texts.
        initialize();
        if (validate()){
            confirmUpdateProcess();
        }
    }


    public void initialize(){

        // Trimming means a title of only spaces counts as empty, and the length checks in validate
        // count characters after trimming.
        this.property_title = et_title.getText().toString().trim();
        this.property_description = et_description.getText().toString().trim();
        this.property_neighbors = et_neighbors.getText().toString().trim();
        this.property_rules = et_rules.getText().toString().trim();

    }


    /**
     * Checks run in a fixed order: category, location, title, description, neighbors, rules. Only
     * the first failing check shows its alert and scrolls the ScrollView to that field's layout.
     * Minimum lengths are 15 characters for the title and 100 for the description, so a
     * 14-character title reaches the second title branch. Returns true only when every check
     * passes.
     */
    public boolean validate(){
        if (this.property_category_id.isEmpty()){
            MyHelper.showAlertMessage(this, "حدد نوع العقار");
            MyHelper.scrollToView(scrollView, category_layout);
        }else if(this.property_location_id.isEmpty()){
            MyHelper.showAlertMessage(this, "حدد الحي أو المدينة");
            MyHelper.scrollToView(scrollView, location_layout);
        }
        else  if (this.property_title.isEmpty()){
            MyHelper.showAlertMessage(this, "اكتب وصف مختصر لإعلانك");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_property_title));
            // The keyboard is forced visible only if the layout actually takes focus. The mode
            // stays always-visible for the rest of the activity's life.
            if(findViewById(R.id.layout_new_property_title).requestFocus()){
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }else if (this.property_title.length() < 15){
            MyHelper.showAlertMessage(this, "الوصف المختصر قصير جداً");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_property_title));
            if(findViewById(R.id.layout_new_property_title).requestFocus()){
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }else if (this.property_description.isEmpty()){
            MyHelper.showAlertMessage(this, "اكتب تفاصيل الاعلان");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_property_description));
            if(findViewById(R.id.layout_new_property_description).requestFocus()){
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }else if (this.property_description.length() < 100){
            MyHelper.showAlertMessage(this, "تفاصيل الاعلان قصير جداً");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_property_description));
            if(findViewById(R.id.layout_new_property_description).requestFocus()){
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }else if (this.property_neighbors.isEmpty()){
            MyHelper.showAlertMessage(this, "اكتب الاماكن والخدمات القريبة من وحدتك");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_edit_property_neighbors));
            if(findViewById(R.id.layout_edit_property_neighbors).requestFocus()){
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }else if (this.property_rules.isEmpty()){
            MyHelper.showAlertMessage(this, "اكتب قواعد الاقامة شروط التعاقد على وحدتك");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_edit_property_rules));
            if(findViewById(R.id.layout_edit_property_rules).requestFocus()){
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
        else{
            // This is the one path that returns true, and it leads startUpdatePropertyProcess to
            // the confirmation dialog.
            return true;
        }

        // Every failing branch falls through to here after showing its alert.
        return false;
    }

    public void confirmUpdateProcess(){

        String content = "";
        content += "Cat : " + this.property_category_id;
        content += " AND Location : " + this.property_location_id;
        content += " And title : " + this.property_title;
        content += "And Description : " + this.property_description;
        content += "AND Neighpors : " + this.property_neighbors;
        content += "AND RULES : " + this.property_rules;

        builder = new AlertDialog.Builder(PropertyEditDescriptionActivity.this);
        builder.setTitle("فضلاً أكد العملية...");
        builder.setMessage("سيتم تعديل الوصف التفصيلي للوحدة ولن تستطيع الرجوع للبيانات القديمة مرة أخرى!! \n\n" +
                "أضغط زر التأكيد لتنفيذ التحديث او اضغط زر التراجع لإنهاء العملية");

        builder.setPositiveButton("تأكيد التحديث", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog is dismissed before sending. The negative button below only
                // dismisses, so nothing is sent and the entered text stays in the fields.
                updatePropertyOnServer();
            }
        });

        builder.setNegativeButton("تراجع", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void updatePropertyOnServer(){
        // The progress dialog is shown before queueing. Both the success and error listeners
        // dismiss it before doing anything else.
        final MyProgressDialog progressDialog = MyProgressDialog.show(this, "title", "message");
       final String web_service_provider = getString(R.string.web_service_provider) ;
        StringRequest request = new StringRequest(Request.Method.POST, web_service_provider,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();

                        Log.d("request-response", response);

                        try {
                            JSONObject json= new JSONObject(response);

                            // The server's success flag is compared as the string "true". On a
                            // match, the server's message is toasted and the activity returns its
                            // result.
                            if (json.getString("success").equals("true")){
                                String reply = json.getString("message");
                                Toast.makeText(PropertyEditDescriptionActivity.this, reply, Toast.LENGTH_LONG).show();
                                goToPreviousActivity();
                            }else{
                                String reply  = "" ;
                                // If the reply has no "errors" object, the JSONException is caught
                                // at the end of onResponse and only printed, so the user sees only
                                // the progress dialog close.
                                JSONObject errorsObj = json.getJSONObject("errors");
                                 if (errorsObj.has("auth")){
                                    Log.d("request-trace", "invalid token ... will re-login in background");
                                    MyHelper myHelper = new MyHelper();
                                    // An "auth" error means the stored token was rejected. After a
                                    // successful re-login the new token is saved before the
                                    // request is rebuilt, because getParams reads "user_token"
                                    // from the ValuesManager when Volley builds the body. A failed
                                    // re-login clears the user's data and opens the login screen
                                    // instead.
                                    myHelper.doBackgroundLogin(getApplicationContext(), new MyHelper.VolleyCallback() {
                                        @Override
                                        public void onSuccess(String result) {
                                            Log.d("request-re-login-result","+++++++++++++++++ re-login response received +++++++++++++++++");

                                            try {
                                                JSONObject jsonObj2  = new JSONObject(result);

                                                if (jsonObj2.getString("success").equals("true")){
                                                    vm.saveSharedPreferences("user_token",jsonObj2.getString("user_token"));
                                                    updatePropertyOnServer();

                                                }else{
                                                    MyHelper.logUserOutAndClearData(getApplicationContext());
                                                    finish();
                                                    startActivity(new Intent(PropertyEditDescriptionActivity.this, AccountLoginActivity.class));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                }
                                else{

                                   // Only the first key found, in this order, is shown. If none of
                                   // these keys is present, reply stays "" and an alert with an
                                   // empty message appears.
                                   if (errorsObj.has("the_unit")){
                                       reply = errorsObj.getString("the_unit");
                                   }else if (errorsObj.has("category")){
                                       reply = errorsObj.getString("category");
                                   }else if (errorsObj.has("location")){
                                       reply = errorsObj.getString("location");
                                   }
                                   else if (errorsObj.has("title")){
                                       reply = errorsObj.getString("title");
                                   }
                                   else if (errorsObj.has("details")){
                                       reply = errorsObj.getString("details");
                                   }
                                   else if (errorsObj.has("neighbors")){
                                       reply = errorsObj.getString("neighbors");
                                   }else if (errorsObj.has("rules")){
                                       reply = errorsObj.getString("rules");
                                   }
                                    MyHelper.showAlertMessage(PropertyEditDescriptionActivity.this, reply);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }


                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d("request-volley-error" , volleyError.toString());
                        progressDialog.dismiss();
                        // The shared builder field is reused. Retry calls updatePropertyOnServer
                        // again, which shows a new progress dialog and resends the current static
                        // field values.
                        builder = new AlertDialog.Builder(PropertyEditDescriptionActivity.this);
                        builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");
                        builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                updatePropertyOnServer();
                            }

                        });

                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("action","property_update_details_group");
                JSONObject infoJson = new JSONObject();
                try{
                    infoJson.put("user_id",session.getUserID());
                    infoJson.put("user_token" , vm.retrieveSharedPreferences("user_token"));
                    // The int property id is turned into a String by concatenation, for example 42
                    // becomes "42".
                    infoJson.put("property_id",(selectedProperty.property_id + ""));
                    infoJson.put("category",PropertyEditDescriptionActivity.this.property_category_id);
                    infoJson.put("location",PropertyEditDescriptionActivity.this.property_location_id);
                    infoJson.put("title",PropertyEditDescriptionActivity.this.property_title);
                    infoJson.put("details",PropertyEditDescriptionActivity.this.property_description);
                    infoJson.put("neighbors",PropertyEditDescriptionActivity.this.property_neighbors);
                    infoJson.put("rules",PropertyEditDescriptionActivity.this.property_rules);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("data",infoJson.toString());
                Log.d("request-params ", params.get("action"));
                Log.d("request-params ", params.get("action"));
                return  params;
            }
        };

        //100 second timeout, one retry
        request.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request goes on the app-wide queue held by MySingleton. Volley delivers both
        // listener callbacks on the main thread, which is why they can touch dialogs and views
        // directly.
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    public void goToPreviousActivity(){
        // Integer.valueOf throws NumberFormatException if property_category_id is not a whole
        // number. It holds the string form of the original int unless other code changed it.
        selectedProperty.property_category_id = Integer.valueOf(property_category_id);;
        // The location name fields come from the static fields, not from the server reply. The
        // returned Property therefore shows the values this screen sent.
        selectedProperty.property_location_id = property_location_id ;
        selectedProperty.property_location_name = property_location_name;
        selectedProperty.property_location_parent_name = property_location_parent_name;
        selectedProperty.property_title = property_title;
        selectedProperty.property_description = property_description;
        selectedProperty.property_neighbors = property_neighbors;
        selectedProperty.property_rules= property_rules;

        // The updated Property is returned under the same "property" key it arrived with, so a
        // caller using startActivityForResult can replace its copy.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("property", selectedProperty);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }

}
