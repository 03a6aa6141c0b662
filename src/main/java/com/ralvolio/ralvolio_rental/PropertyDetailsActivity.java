/*
 * Shows one rental property in a tabbed pager: a main tab, an owner tab, and a map tab that is
 * added only when the property has a latitude. onCreate reads the Property and screen sizes from
 * the launching intent, builds the tabs, then POSTs one request for the full property data. The
 * response handler fills the static fields (ratings, customer, total, currency) and calls update
 * methods on the fragments at positions 0 and 1. The static selectedProperty and customer are read
 * directly by the owner and map fragments, so selectedProperty must be set before their views are
 * created.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyDetailsActivity extends AppCompatActivity {
    TabLayout tabLayout;
    Toolbar toolbar;
    public ViewPager viewPager;
    DetailsViewPagerAdapter viewPagerAdapter;
    ImageView dummy;
    /**
     * Period total as returned in "peroid_total". It is assigned at the end of the response
     * handler, so it stays unchanged if parsing fails earlier.
     */
    public static String total;
    public static String currency;
    /**
     * Reviews average and count, kept as the response's strings. Both are set before the main
     * fragment's updateRating is called.
     */
    public static String rate_average;
    public static String rate_count;
    private AlertDialog.Builder builder;
    TextView tv_toolbar_code;

    /**
     * Reassigned every time the options menu is created. It gets the heart icon when the property
     * is already in the saved favorites.
     */
    public static MenuItem savePropertyButton;


    float screen_width_in_pixels;

    /**
     * Replaced with an empty Customer on each onCreate and filled from the response's first
     * customer entry. The owner fragment reads it in updateOwnerUIInfo.
     */
    public static Customer customer;


    /**
     * Pixel sizes worked out in onCreate from the intent extras: width = (screen_width − 20) ×
     * density and height = width × 0.5625. For example, 360 and density 2 give 680 by 382.5.
     */
    static float imageView_video_thumb_height;
    static float imageView_video_thumb_width;

    int property_id;

    String property_title;
    public static Property selectedProperty;
    ValuesManager vm;
    float screen_width;
    float density;
    /**
     * Computed as screen_width × 0.75 × density, for example 360 × 0.75 × 2 = 540. Missing extras
     * read as 0, which makes it 0.
     */
    float mainImageHeight;

    String check_in_date;
    String check_out_date;

    private Session session;
    IconFontManager iconFontManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_details);


        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // This local density shadows the field, which is instead set from the intent extra further
        // down.
        float density = getResources().getDisplayMetrics().density;
        int height_in_pixels = metrics.heightPixels;
        // Provisional value from the display; it is overwritten by the "screen_width_in_pixels"
        // extra when a property is present.
        screen_width_in_pixels = metrics.widthPixels;

        Log.d("metrics","Density : "+density);
        Log.d("metrics","W-in-PXLs : "+screen_width_in_pixels);


        // Second metrics query through the activity's window manager; its width and height are
        // only logged.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;


        Log.d("metrics","Screen Width : "+width);
        Log.d("metrics","Screen Height : "+height);


        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");

        // The toolbar's up arrow just closes this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        session = new Session(getApplicationContext());
        vm = new ValuesManager(this, this.getString(R.string.saved_values_file_name));

        customer = new Customer();

        // All tab, request and sizing setup depends on this extra; without it the screen shows
        // only the toolbar and no request is sent.
        if(getIntent().getSerializableExtra("property")!=null)
        {
            selectedProperty = (Property) getIntent().getSerializableExtra("property");
            tabLayout = (TabLayout) findViewById(R.id.tab_layout);
            viewPager = (ViewPager) findViewById(R.id.view_pager);
            viewPagerAdapter = new DetailsViewPagerAdapter(getSupportFragmentManager());
            // The order of addFragments fixes the positions the response handler depends on: main
            // at 0, owner at 1.
            viewPagerAdapter.addFragments(new PropertyDetailsMainFragment(),"بيانات الوحدة");
            viewPagerAdapter.addFragments(new PropertyDetailsOwnerFragment(),"تقييم المعلن");

            // The check compares text, so only this exact string leaves out the map tab; the map
            // fragment parses the latitude as a number.
            if(!selectedProperty.property_lat.equals("0.0000000000000000"))
            {
                viewPagerAdapter.addFragments(new PropertyDetailsMapFragment(),"شاهد الخريطة");
            }

            // setupWithViewPager builds the tabs from the pager's adapter, so the adapter has to
            // be attached first.
            viewPager.setAdapter(viewPagerAdapter);
            //注意：麻煩放到上下順序在這之(↑)後
            tabLayout.setupWithViewPager(viewPager);

            // Stay dates saved earlier in shared preferences; getParams sends them as start_date
            // and end_date.
            check_in_date = vm.retrieveSharedPreferences("check_in_date");
            check_out_date = vm.retrieveSharedPreferences("check_out_date");


            property_id = selectedProperty.property_id;
            property_title = selectedProperty.property_title;

            setTitle("");

            tv_toolbar_code = (TextView) findViewById(R.id.tv_details_toolbar_property_id);


            tv_toolbar_code.setText("كود - "+String.valueOf(selectedProperty.property_id));

            // The extras cannot be null here because the "property" extra was found. getFloat
            // returns 0 for absent keys.
            Bundle b = getIntent().getExtras();
            density = b.getFloat("density");
            screen_width = b.getFloat("screen_width");
            screen_width_in_pixels = b.getFloat("screen_width_in_pixels");


            mainImageHeight = screen_width*0.75f*density;
            imageView_video_thumb_width = (screen_width-20)* density ;
            imageView_video_thumb_height = imageView_video_thumb_width*0.5625f;

            // The request is sent last, after the dates and the adapter it relies on are ready.
            getFullPropertyDataFromDBServer(selectedProperty.property_id);


        }
    }


    /**
     * Coming back to this screen finishes it and starts it again with the same intent. That
     * rebuilds the tabs and re-fetches the data.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        finish();
        startActivity(getIntent());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.property_details_toolbar_menu, menu);
        savePropertyButton = menu.findItem(R.id.details_action_save);

        // Expects selectedProperty to be set in onCreate. It checks the saved favorite IDs for
        // this property's id.
        boolean exists = MyHelper.checkIfFavorites(PropertyDetailsActivity.this,vm.retrieveSharedPreferences("user_favorites_IDs"),selectedProperty.property_id+"");

        if(exists)
        {
            Toast.makeText(PropertyDetailsActivity.this,"هذا الاعلان محفوظ في مفضلتك",Toast.LENGTH_SHORT).show();
            savePropertyButton.setIcon(R.drawable.ic_action_like_heart);
        }


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();

        switch (id)
        {
            // Changing currency has no action here.
            case R.id.details_action_change_currency:
                break;

            case R.id.details_action_share:
                MyHelper.shareProperty(getApplicationContext(),selectedProperty.property_id+"");
                break;

            case R.id.details_action_save:
                // Only a logged-in session can toggle the favorite; anyone else gets a login
                // prompt.
                if(session.isLoggedIn())
                {
                    MyHelper.toggleFavorites(PropertyDetailsActivity.this,PropertyDetailsActivity.this,selectedProperty.property_id+"",id,dummy);
                }
                else
                {
                    MyHelper.displayLoginMessage(PropertyDetailsActivity.this,
                            "أدخل لحسابك كي تستطيع حفظ وتخزين الاعلانات المميزة للعودة اليها بسهولة لاحقاً أو قم بإنشاء حساب مجاني جديد إن لم تكن عضو بالفعل");
                }
                break;


            default:
                break;
        }

        // Returns true for every item, so no selection reaches the superclass.
        return true;
    }




    /**
     * Shows a progress dialog and POSTs "action" plus a JSON "data" string to the web service URL
     * from resources. On success it parses the reply in a fixed order: ratings, customer, gallery,
     * amenities, then total and currency. The dialog is dismissed on both success and error.
     */
    public void getFullPropertyDataFromDBServer(final int property_id)
    {


        final MyProgressDialog mProgressDialog = MyProgressDialog.show(PropertyDetailsActivity.this, "title", "message");

        String url = this.getString(R.string.web_service_provider);

        StringRequest mStringRequest = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    Log.d("request-response",response);
                    mProgressDialog.dismiss();

                    try
                    {
                        // A JSONException stops the remaining steps. Fields and fragment updates
                        // applied before the failing key stay in place.
                        JSONObject jObject = new JSONObject(response);

                        MyHelper.getScreenDensity(PropertyDetailsActivity.this);

                        rate_average = jObject.getString("reviews_average");
                        rate_count = jObject.getString("reviews_count");


                        // The cast expects the main fragment at position 0, as added in onCreate.
                        PropertyDetailsMainFragment propertyDetailsMainFragment = (PropertyDetailsMainFragment) viewPagerAdapter.getItem(0);
                        propertyDetailsMainFragment.updateRating();


                        // The success flags are compared as strings with "true".
                        if(jObject.getString("customer_success").equals("true"))
                        {
                            JSONArray jCustomer = jObject.getJSONArray("customer");

                            // Only the first element of the customer array is read.
                            customer.customer_id = jCustomer.getJSONObject(0).getString("customer_id");

                            customer.customer_type = jCustomer.getJSONObject(0).getString("customer_type");
                            customer.customer_image = jCustomer.getJSONObject(0).getString("customer_image");
                            customer.customer_full_name = jCustomer.getJSONObject(0).getString("customer_full_name");
                            customer.customer_bio = jCustomer.getJSONObject(0).getString("customer_bio");
                            customer.customer_admin_rate = jCustomer.getJSONObject(0).getString("customer_admin_rate");
                            customer.customer_telephone = jCustomer.getJSONObject(0).getString("customer_telephone");
                            customer.customer_telephone_local = jCustomer.getJSONObject(0).getString("customer_telephone_local");
                            customer.customer_last_logged_in_date = jCustomer.getJSONObject(0).getString("customer_last_logged_in_date");
                            customer.customer_registered_date = jCustomer.getJSONObject(0).getString("customer_registered_date");


                            // updateOwnerUIInfo uses views found in the owner fragment's
                            // onCreateView, so that view must exist by now.
                            PropertyDetailsOwnerFragment propertyDetailsOwnerFragment = (PropertyDetailsOwnerFragment) viewPagerAdapter.getItem(1);
                            propertyDetailsOwnerFragment.updateOwnerUIInfo();
                        }



                        if(jObject.getString("gallery_success").equals("true"))
                        {
                            JSONArray gallery_images = jObject.getJSONArray("gallery_images");

                            ArrayList<String> list_names = new ArrayList<>();
                            ArrayList<String> list_paths = new ArrayList<>();

                            // Each gallery entry must have image_name and image_path, or a
                            // JSONException ends parsing.
                            for(int p=0;p<gallery_images.length();p++)
                            {
                                list_names.add(gallery_images.getJSONObject(p).getString("image_name"));
                                list_paths.add(gallery_images.getJSONObject(p).getString("image_path"));
                            }

                            String names[] = list_names.toArray(new String[list_names.size()]);
                            String paths[] = list_paths.toArray(new String[list_names.size()]);

                            // The fragment gets the raw JSON array, and the counter gets its
                            // length.
                            propertyDetailsMainFragment.updateThumbsLayout(gallery_images);
                            propertyDetailsMainFragment.updateImagesCounter(gallery_images.length());
                        }

                        if(jObject.getString("amenities_success").equals("true"))
                        {
                            JSONArray amenities = jObject.getJSONArray("amenities");



                            // An empty list hides the amenities layout, but displayAmenities is
                            // still called with the empty array.
                            if(amenities.length()==0)
                            {
                                propertyDetailsMainFragment.hideAmenitiesLayout();
                            }

                            propertyDetailsMainFragment.displayAmenities(amenities);
                        }

                        total = jObject.getString("peroid_total");
                        // The currency code from the response is turned into a display title by
                        // MyHelper.getCurrencyTitle.
                        currency = MyHelper.getCurrencyTitle(jObject.getString("peroid_currency"));

                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                }
            },
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    mProgressDialog.dismiss();
                    // Any Volley error, including a timeout after the retries run out, ends with
                    // this toast and no data.
                    Toast.makeText(PropertyDetailsActivity.this,"حدث خطأ ما .. نأسف لذلك",Toast.LENGTH_SHORT).show();
                }
            }
        )
        {
            // Volley form-encodes this map as the POST body: "action" names the server operation,
            // and "data" holds the JSON string.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {

                Map<String, String> params = new HashMap<String, String>();

                JSONObject jsonRequest = new JSONObject();

                try
                {
                    //post the form data as a serialized JSON object inside "data"
                    params.put("action", "get_property_full_data_for_app");

                    // Takes the id from selectedProperty rather than the method argument. When
                    // called from onCreate, both are the same value.
                    jsonRequest.put("property_id",selectedProperty.property_id+"");
                    jsonRequest.put("start_date",check_in_date);
                    jsonRequest.put("end_date",check_out_date);

                    jsonRequest.put("user_currency",vm.retrieveSharedPreferences("default_currency_code"));

                    jsonRequest.put("rand",MyHelper.generateRandomNumberForURL());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("data", jsonRequest.toString());

                Log.d("request-params ",params.toString());

                return params;
            }
        };

        // Each attempt waits up to 100000 ms; the retry count and backoff multiplier are Volley's
        // defaults.
        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the app-wide singleton with the application context, not the activity.
        MySingleton.getInstance(this.getApplicationContext()).addToRequestQueue(mStringRequest);
    }



}
