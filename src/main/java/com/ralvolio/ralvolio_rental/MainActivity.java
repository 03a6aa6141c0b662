/*
 * Shows a paged list of rental properties fetched from a web service, inside a navigation drawer
 * whose header and links depend on login state, with toolbar actions that open search-filter
 * dialogs. onCreate wires the toolbar, drawer and header; then, only when a network is connected,
 * it either reuses a property list passed in the launching intent or calls getDataFromServer for
 * the first page. A scroll listener asks for the next page once the last row is fully visible.
 * getDataFromServer builds its POST body from intent extras or stored search preferences, replaces
 * the list for the first page and appends later pages, and tracks progress in current_page and the
 * loading flag. A delayed handler task compares today with a stored reminder date and may show a
 * rating prompt whose buttons move that date forward.
 */
package com.ralvolio.ralvolio_rental;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvolio.ralvolio_rental.fragments.CategoryPickerFragment;
import com.ralvolio.ralvolio_rental.fragments.CurrencyPickerFragment;
import com.ralvolio.ralvolio_rental.fragments.DatesRangePickerFragment;
import com.ralvolio.ralvolio_rental.fragments.LocationPickerFragment;
import com.ralvolio.ralvolio_rental.fragments.PricesPickerFragment;
import com.ralvolio.ralvolio_rental.fragments.SearchOptionsFragment;
import com.kosalgeek.android.json.JsonConverter;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own drawer item listener, registered in onCreate, so every drawer tap
 * reaches onNavigationItemSelected below.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {


    DrawerLayout drawer;
    /**
     * Preference store read for the saved currency, user details, search filters and the rating
     * reminder date; most request parameters come from here rather than from views on this screen.
     */
    ValuesManager vm;
    private Session session;

    /**
     * Shared by the network-error dialog and the logout dialog; each use builds a new builder and
     * replaces this one.
     */
    AlertDialog.Builder builder;

    Toolbar toolbar;
    /**
     * Next page number to request. It starts at 1, is set to 2 when the intent supplies the first
     * page, and is increased only after a successful response, so a failed page is asked for again
     * on retry or on the next scroll.
     */
    int current_page = 1;
    /**
     * True while a listing request is in flight; the scroll listener checks it so repeated scroll
     * events at the end of the list do not queue duplicate requests for the same page.
     */
    boolean loading = false;

    TextView connection_status;
    FloatingActionButton fabtn;

    // Define Variables
    RecyclerView rvItems;
    /**
     * Backing list handed to the adapter. Later pages are appended to this same object so
     * notifyDataSetChanged can show them; it is replaced, together with a new adapter, only when
     * the first page arrives.
     */
    ArrayList<Property> propertiesList;
    /**
     * Holds only the most recently received page before it is appended to propertiesList.
     */
    ArrayList<Property> propertiesListDummy;

    /**
     * Last parsed response and its properties array, overwritten by every successful listing
     * response.
     */
    JSONObject jsonobject;
    JSONArray propertiesArray;

    PropertiesAdapter propertiesAdapter;

    // Radio Buttons dates range
    RadioButton one_day_order_radio;
    RadioButton multi_days_order_radio;

    // check in day
    LinearLayout check_in_select_layout;
    TextView selected_check_in_txt;

    // check out day
    LinearLayout check_out_select_layout;
    TextView selected_check_out_txt;

    private TextView tvDate;
    private TextView tvDateRange;

    // =================
    // Golabl variables
    // =================

    public static String quantity = "1";
    /**
     * Static fields belong to the class, not the instance, so they keep their values across
     * activity instances for the life of the process.
     */
    public static String locations = "";
    public static String categories = "";

    // more options
    LinearLayout moreOptionsLayout; // layout
    /**
     * Rebuilt from scratch by loopThroughMoreOptions as a run of "&name=true" pairs, one per
     * checked option box.
     */
    public static String moreParams;
    public static CheckBox cb_search_using_code;
    public static CheckBox cb_select_prices;
    public static CheckBox more_quantity;

    /**
     * Both prices are overwritten from preferences on every normal-search request, whether or not
     * the price range is enabled.
     */
    public static String maximum_price = "";
    public static String minimum_price = "";


    // ====================
    // Quantity Selector
    // ====================
    Spinner quantity_dropdown;
    SeekBar quantity_seekbar;

    // ------------------
    // Days range
    // ------------------


    public static String user_currently_select;
    public static String checkInDate = "";
    public static String checkOutDate = "";

    IconFontManager iconFontManager;


    // ------------------
    // Locations
    // ------------------
    LinearLayout locations_select_layout;
    TextView selected_locations_txt;

    // ------------------
    // Categories
    // ------------------
    LinearLayout categories_select_layout;
    TextView selected_categories_txt;

    // main search button
    LinearLayout doSearch_btn;


    NavigationView navigationView;
    Handler ratingAppHandler;


    String stored_check_in_date;
    String stored_check_out_date;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // setup toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Initialize ValueManager instance to manage Shared Preferences
        vm = new ValuesManager(MainActivity.this, getString(R.string.saved_values_file_name));

        // Initialize Session object instance
        session = new Session(MainActivity.this);

        // setup Drawar Menu
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle draws the drawer icon on the toolbar; syncState then matches that icon to the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);

        toggle.syncState();

        // Initialize ValueManager instance to manage Shared Preferences
        vm = new ValuesManager(MainActivity.this, getString(R.string.saved_values_file_name));

        // Initialize Session object instance
        session = new Session(MainActivity.this);

        // *** Steps to get access views elements from an activity page =======================

        // 1. find drawr navigation bar instance
        NavigationView.OnNavigationItemSelectedListener navView = this;
        // The drawer's item listener is this activity, so menu taps reach
        // onNavigationItemSelected.
        NavigationView nav = (NavigationView) findViewById(R.id.nav_view);
        nav.setNavigationItemSelectedListener(navView);

        // 2. grab header and define items

        View headerView =  nav.getHeaderView(0);

        // Header views are looked up through the header view, not the activity, because they
        // belong to the drawer header layout.
        final CircleImageView imageView = (CircleImageView) headerView.findViewById(R.id.profileImageView);

        LinearLayout logoutLink             = (LinearLayout)headerView.findViewById(R.id.lo_logout_link);
        LinearLayout userInfoLink           = (LinearLayout)headerView.findViewById(R.id.lo_user_info_link);
        TextView     userFullNameTxtView    = (TextView) headerView.findViewById(R.id.tv_user_full_name);
        TextView     userEmailTxtView       = (TextView) headerView.findViewById(R.id.tv_user_email);
        LinearLayout registerOrLoginLayout  = (LinearLayout)headerView.findViewById(R.id.lo_register_or_login);
        TextView     loginLink  = (TextView)headerView.findViewById(R.id.tv_login_link);

        TextView     passwordForgottenLink = (TextView) headerView.findViewById(R.id.tv_password_forgotten_link);
        TextView     registrationLink = (TextView) headerView.findViewById(R.id.tv_registration_link);


        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToLoginActivity();
            }
        });

        passwordForgottenLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPasswordForgottenActivity();
            }
        });

        registrationLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToRegistrationActivity();
            }
        });

        // Logged-in users get the photo, name, email and logout link with the login and register
        // links hidden; guests get the reverse.
        if (session.isLoggedIn()) {
            String userPhoto = vm.retrieveSharedPreferences("user_photo");
            final String image_full_url = ("https://www.homestay-portal.example/images/users/profiles/" + userPhoto);
            Log.d("URL", image_full_url);
            // The photo is requested only when a file name is stored; with an empty name the
            // layout's own image stays in place.
            if (!userPhoto.equals("")) {
            // load image from web
            try {
                Picasso.with(MainActivity.this).load(image_full_url).into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Picasso.with(MainActivity.this).load(image_full_url).into(new Target() {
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
                        // A failed download falls back to the bundled default user image.
                        imageView.setImageResource(R.drawable.user);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

            // Tapping the profile photo opens the screen for changing it.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToAccountProfileImageActivity();
                }
            });

            logoutLink.setVisibility(LinearLayout.VISIBLE);
            logoutLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logoutAndClose();
                }
            });

            registerOrLoginLayout.setVisibility(LinearLayout.GONE);
            userInfoLink.setVisibility(LinearLayout.VISIBLE);
            userFullNameTxtView.setText(vm.retrieveSharedPreferences("user_full_name"));
            // Name and email come from preferences, not from the server, so they show whatever was
            // stored last.
            userEmailTxtView.setText(vm.retrieveSharedPreferences("user_email"));

        } else {

            // hide logout link
            logoutLink.setVisibility(LinearLayout.INVISIBLE);
            registerOrLoginLayout.setVisibility(LinearLayout.VISIBLE);
            userInfoLink.setVisibility(LinearLayout.GONE);

        }


        // ====================================================================================

        hideNavigationDrawerItems();
        hideMenuItems();


        // Set Recycler View item
        rvItems = (RecyclerView) findViewById(R.id.rvItems);
        // The list's size is not expected to change with its content, which lets RecyclerView skip
        // a layout pass when items change.
        rvItems.setHasFixedSize(true);

        // Final so the scroll listener below can ask it for the last completely visible position.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvItems.setLayoutManager(layoutManager);


        // ============================ give hint to user to check network status if there is no network

        connection_status = (TextView) findViewById(R.id.connection_status_text);

        // Check network connection
        ConnectivityManager conMgr  = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork   = conMgr.getActiveNetworkInfo();

        // Without an active connection no request is made and no currency picker is offered; the
        // status text is left as laid out.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            // network is available, hide the hint
            connection_status.setVisibility(View.INVISIBLE);

            // Reuse a properties list passed in the intent bundle, otherwise load from server
            Intent                  intent = getIntent();
            Bundle                  bundle = intent.getBundleExtra("BUNDLE");

            // The list is reused only when the intent carries a "BUNDLE" extra that itself holds
            // an "ARRAYLIST" value; any other case loads the first page from the server.
            if ((intent.getBundleExtra("BUNDLE") != null)) {
                if (bundle.getSerializable("ARRAYLIST") != null) {
                    propertiesList = (ArrayList<Property>)bundle.getSerializable("ARRAYLIST");
                    // create adapter object based on the passed properties list
                    propertiesAdapter = new PropertiesAdapter(this, getApplicationContext(), propertiesList);
                    rvItems.setAdapter(propertiesAdapter);
                    // The passed list stands in for page 1, so the first scroll to the end
                    // requests page 2.
                    current_page = 2;
                    // the splash's page is used once: a restart with this intent queries the current settings
                    intent.removeExtra("BUNDLE");
                } else {
                    getDataFromServer(current_page);
                }
            } else {
                getDataFromServer(current_page);
            }

            // Check if there is no user currency predefined save a currency
           if (vm.retrieveSharedPreferences("default_currency_code").equals("")) {
               // The currency picker opens only when no currency code is saved; each request sends
               // whatever code is stored at the moment it is built.
               FragmentManager dialogFragment = this.getSupportFragmentManager();
               DialogFragment newFragment = new CurrencyPickerFragment();
               newFragment.show(dialogFragment, "Dialog Fragment");
           }


        }

        //  Set Recycler View Scroll Listener
        rvItems.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Fires on any scroll once the last row of propertiesList is fully visible; for
                // example, with 10 rows loaded, position 9 triggers a request for current_page.
                // The loading flag blocks further calls until the response or error handler clears
                // it.
                if (!loading && layoutManager.findLastCompletelyVisibleItemPosition() == propertiesList.size() - 1) {

                    getDataFromServer(current_page);

                }
            }
        });

        // store application rate
        ratingAppHandler = new Handler();
        // Runs the rating-reminder check once, 15000 ms (15 seconds) after creation, on the
        // handler created here on the main thread.
        ratingAppHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                compareTodayWithNextReminderDate();
            }
        }, 15000);

    }

    @Override
    protected void onDestroy() {
        // the rater alert can't be shown once the activity is gone
        ratingAppHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    // ***************************************************************************************************
    // Loop Through Extra Options
    // ***************************************************************************************************

    public void loopThroughMoreOptions(LinearLayout lo) {
        // clear private global variable from old data
        moreParams = "";
        // Only direct children are examined, so option boxes nested inside another layout are not
        // found.
        for (int i=0; i<lo.getChildCount();i++) {
            View child = lo.getChildAt(i);

            if((child instanceof CheckBox) && (((CheckBox) child).isChecked())) {
               int id = child.getId();
               Resources res = child.getResources();
               // Uses the box's resource id name as the parameter name, so each option box needs
               // an id; for example, checked boxes with ids pool and wifi give
               // "&pool=true&wifi=true".
               String resName = res.getResourceEntryName(id);
               moreParams += "&" + resName + "=" + "true";

            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Get the navigation view menu
    //----------------------------------------------------------------------------------------------
    private void hideMenuItems() {
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
    }


    // ***************************************************************************************************
    // Filter Search Data from Server Function
    // ***************************************************************************************************

    private void getDataFromServer(final int page_tobe_loaded) {

        // 1. Show the progress dialog
        loading = true;
        final MyProgressDialog myProgressDialog = MyProgressDialog.show(this, "title", "message");
        // 2. Define web service URL
        String webServiceUrl = getString(R.string.web_service_provider);
        Log.d("request-url : ", (webServiceUrl + "?x=getADsListing"));

        // 3. Define string request object parameters
        StringRequest stringRequest = new StringRequest(Request.Method.POST, webServiceUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // 4. Hide progress dialog
                myProgressDialog.dismiss();
                // Cleared before parsing, so even a malformed response lets a later scroll request
                // again.
                loading = false;

                Log.d("request-response", response);

                try {
                    // convert stringified string to json object
                    jsonobject = new JSONObject(response);
                    // The success flag is compared as the string "true"; any other value goes to
                    // the error branch.
                    String success = jsonobject.getString("success");
                    if (success.equals("true")) {
                        // get array of properties from JSON obect
                        propertiesArray = jsonobject.getJSONArray("properties");
                        Log.d("request-properties", propertiesArray.toString());

                    // Replace-or-append is decided from the field current_page, not from
                    // page_tobe_loaded; for the first page a new list and adapter are built,
                    // otherwise the page is added to the existing list.
                    if (current_page == 1 ) {
                        propertiesList = new JsonConverter<Property>().toArrayList(propertiesArray.toString(), Property.class);
                        // create adapter object based on data we have retrieved from JSON web service API response
                        propertiesAdapter =  new PropertiesAdapter(MainActivity.this, getApplicationContext(), propertiesList);
                        rvItems.setAdapter(propertiesAdapter);
                    } else {

                        // JsonConverter maps each element of the JSON array to a Property object.
                        propertiesListDummy = new JsonConverter<Property>().toArrayList(propertiesArray.toString(), Property.class);
                        // append the next page to the existing list
                        propertiesList.addAll(propertiesListDummy);
                        propertiesAdapter.notifyDataSetChanged();
                    }
                    // Increased only on success; for example, after page 1 arrives it becomes 2,
                    // and the next scroll to the end requests page 2.
                    current_page++;

                    } else {
                        // in case get an error from server response
                        JSONObject jsonObjectError = jsonobject.getJSONObject("errors");
                        String error               = jsonObjectError.getString("code");
                        // Error code "1" shows the status text with a no-matching-results message.
                        // Code "2" shows a toast and removes all scroll listeners, so no more
                        // pages are requested while this activity lives. Other codes change
                        // nothing on screen.
                        if (error.equals("1")) {
                            connection_status.setVisibility(View.VISIBLE);
                            connection_status.setText("لا يوجد نتائج مطابقة لرغباتك" + "\n" + "قم بتعديل محددات بحثك قليلا وكرر المحاولة");
                        } else if (error.equals("2")){
                            Toast.makeText(MainActivity.this.getApplicationContext(),"لا يوجد عروض اخرى مناسبة لبحثك", Toast.LENGTH_SHORT).show();

                            rvItems.clearOnScrollListeners();
                        }
                    }
                } catch (JSONException e) {
                    // Parse errors are only printed; the dialog is already dismissed and loading
                    // already cleared.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("request-volley-error", error.toString());
                // Hide progress dialog
                myProgressDialog.dismiss();
                // Cleared here too, so after a failure a scroll or the retry button can request
                // again.
                loading = false;
                builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");

                builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Repeats the page number this call was made for, which is normally equal
                        // to current_page because that field only moves on success.
                        getDataFromServer(page_tobe_loaded);
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                HashMap<String, String> stringHashMap = new HashMap<String, String>();

                stringHashMap.put("action", "properties_search");

                JSONObject jsonObject = new JSONObject();


                try {
                    jsonObject.put("user_currency", vm.retrieveSharedPreferences("default_currency_code"));
                    jsonObject.put("platform", "app");
                    // Ten items per page; the scroll listener's last-row check therefore first
                    // triggers at position 9.
                    jsonObject.put("items_per_page", "10");
                    jsonObject.put("page", String.valueOf(page_tobe_loaded));
                    jsonObject.put("user_id", session.getUserID());
                    // Generate random number
                    jsonObject.put("rand", MyHelper.generateRandomNumberForURL());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Three request modes: admin offers when "isAdminMessageOrOffers" is present, a
                // property-code search when "searchByCode" is present, otherwise a normal search
                // built from stored preferences.
                Bundle bundle = getIntent().getExtras();
                if(bundle != null) {
                    // In the offers mode only the extras actually present are added; absent ones
                    // are left out of the JSON entirely.
                    if (getIntent().getExtras().getString("isAdminMessageOrOffers") != null) {

                        try {

                            jsonObject.put("Admin_Offer", "YES");

                            if (getIntent().getExtras().getString("locations") != null) {
                                jsonObject.put("locations", getIntent().getExtras().getString("locations"));
                            }

                            if (getIntent().getExtras().getString("property_id") != null) {
                                jsonObject.put("properties_ids", getIntent().getExtras().getString("property_id"));
                            }

                            // Checked after property_id and written to the same key, so when both
                            // extras exist the value of properties_ids is the one sent.
                            if (getIntent().getExtras().getString("properties_ids") != null) {
                                jsonObject.put("properties_ids", getIntent().getExtras().getString("properties_ids"));
                            }

                            if (getIntent().getExtras().getString("categories") != null) {
                                jsonObject.put("categories", getIntent().getExtras().getString("categories"));
                            }

                            // Dates are sent only as a pair; if either extra is missing, neither
                            // goes out. The single & evaluates both sides, which gives the same
                            // result here.
                            if (getIntent().getExtras().getString("check_in_date") != null & getIntent().getExtras().getString("check_out_date") != null) {
                                jsonObject.put("check_in_date", getIntent().getExtras().getString("check_in_date"));
                                jsonObject.put("check_out_date", getIntent().getExtras().getString("check_out_date"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else if (getIntent().getExtras().getString("searchByCode") != null) {
                        // do the search by property code
                        try {
                            // The code search sends only the property_id extra besides the common
                            // fields written above.
                            jsonObject.put("property_id", getIntent().getExtras().getString("property_id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // do normal search 
                        try {
                            jsonObject.put("Normal_Search","YES");
                            // The normal search takes every criterion from preferences that the
                            // picker dialogs are expected to have saved.
                            jsonObject.put("check_in_date", vm.retrieveSharedPreferences("check_in_date"));
                            jsonObject.put("check_out_date", vm.retrieveSharedPreferences("check_out_date"));
                            jsonObject.put("categories", vm.retrieveSharedPreferences("search_categories_ids"));

                            String stored_search_locations_names  = vm.retrieveSharedPreferences("stored_search_locations_names");
                            String stored_search_locations_families_ids  = vm.retrieveSharedPreferences("stored_search_locations_families_ids");

                            String locations = "";
                            // Locations go out only when both stored names and family ids are
                            // non-empty. The ids are stored joined by underscores and sent
                            // comma-separated, for example 3_7_12 becomes 3,7,12; otherwise an
                            // empty string is sent.
                            if ((!stored_search_locations_names.equals("")) & (!stored_search_locations_families_ids.equals(""))) {
                                locations = stored_search_locations_families_ids.replace("_", ",");
                            }

                            jsonObject.put("locations", locations);

                            minimum_price = vm.retrieveSharedPreferences("min_price");
                            maximum_price = vm.retrieveSharedPreferences("max_price");

                            // The price range is sent only when the stored flag is exactly "true";
                            // the two price values are read either way.
                            if (vm.retrieveSharedPreferences("set_price_range").equals("true")) {

                                jsonObject.put("minprice", minimum_price);
                                jsonObject.put("maxprice", maximum_price);

                            }

                            String searchOptionsIds = vm.retrieveSharedPreferences("search_options_IDs");

                            if (!searchOptionsIds.equals("")) {

                                // Each stored option id becomes its own key with the value "true",
                                // for example "pool,wifi" gives "pool":"true" and "wifi":"true";
                                // an id equal to a key already written would overwrite that key.
                                String[] searchOptionsIds_arr = searchOptionsIds.split(",");

                                for (int i = 0; i < searchOptionsIds_arr.length; i++) {
                                    jsonObject.put(searchOptionsIds_arr[i], "true");
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // do normal search
                    try {
                        // Same fields as the normal search above; this branch runs when the
                        // activity was started with no extras at all.
                        jsonObject.put("Normal_Search","YES");
                        jsonObject.put("check_in_date", vm.retrieveSharedPreferences("check_in_date"));
                        jsonObject.put("check_out_date", vm.retrieveSharedPreferences("check_out_date"));
                        jsonObject.put("categories", vm.retrieveSharedPreferences("search_categories_ids"));

                        String stored_search_locations_names = vm.retrieveSharedPreferences("stored_search_locations_names");
                        String stored_search_locations_families_ids = vm.retrieveSharedPreferences("stored_search_locations_families_ids");

                        String locations = "";
                        if ((!stored_search_locations_names.equals("")) & (!stored_search_locations_families_ids.equals(""))) {
                            locations = stored_search_locations_families_ids.replace("_", ",");
                        }
                        jsonObject.put("locations", locations);

                        minimum_price = vm.retrieveSharedPreferences("min_price");
                        maximum_price = vm.retrieveSharedPreferences("max_price");

                        if (vm.retrieveSharedPreferences("set_price_range").equals("true")) {

                            jsonObject.put("minprice", minimum_price);
                            jsonObject.put("maxprice", maximum_price);

                        }

                        String searchOptionsIds = vm.retrieveSharedPreferences("search_options_IDs");

                        if (!searchOptionsIds.equals("")) {

                            String[] searchOptionsIds_arr = searchOptionsIds.split(",");

                            for (int i = 0; i < searchOptionsIds_arr.length; i++) {
                                jsonObject.put(searchOptionsIds_arr[i], "true");
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The JSON object goes out as text; an earlier JSONException only leaves out the
                // remaining fields of that block.
                stringHashMap.put("data", jsonObject.toString());
                // Print Map Parameters
                Log.d("request-params ", stringHashMap.toString());
                return stringHashMap;
            }
        };

        // Add stringRequest to RequestQueue
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the app-wide request queue held by the singleton, created with the application
        // context.
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);

    }


    private void goToLoginActivity() {
        Intent i = new Intent(MainActivity.this, AccountLoginActivity.class);
        startActivity(i);
    }

    private void goToAccountProfileImageActivity() {
        Intent i = new Intent(MainActivity.this, AccountProfileImageActivity.class);
        startActivity(i);
    }

    private void goToPasswordForgottenActivity() {
        Intent i = new Intent(MainActivity.this, AccountPasswordForgottenActivity.class);
        startActivity(i);
    }

    private void goToRegistrationActivity() {
        Intent i = new Intent(MainActivity.this, AccountCreateActivity.class);
        startActivity(i);
    }

    private void logoutAndClose() {

        // Asks for confirmation first; declining only dismisses the dialog and keeps the session.
        builder = new AlertDialog.Builder(this);
        builder.setMessage("سيتم تسجيل خروجك من حسابك الآن وإغلاق التطبيق!!!" + "\n" + "هل ترغب حقاً في الخروج؟");

        builder.setPositiveButton("خروج وإغلاق", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set session value to false
                session.setLoggedInStatus(false);
                // Closes this activity after the session is marked logged out.
                finish();
            }
        });

        builder.setNegativeButton("تراجع", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    // ********************************************************************************************************************************
    // Initialize Rater alert Message
    // ********************************************************************************************************************************

    public void showStoreRaterAlert() {

        // Uses the framework AlertDialog rather than the support version used elsewhere in this
        // activity. Each button dismisses the dialog and then saves a new reminder date.
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("هل عجبك التطبيق؟");
        builder.setMessage("لو عجبك التطبيق فيسعدنا إنك تقييمنا على متجر جوجل.");
        builder.setPositiveButton("هيا بنا ... أرغب فى التقييم", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String appName = getPackageName();
                try {
                    // Tries the store app's details page for this package first, and falls back to
                    // the store's web page when no app handles that URI.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                }
                // Wait 15 days
                setStoreRaterNextReminderDate(15);
            }
        });
        builder.setNeutralButton("ليس الآن ... ربما لاحقاً",  new DialogInterface.OnClickListener()  {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Choosing later asks again after one day.
                setStoreRaterNextReminderDate(1);
            }
        });
        builder.setNegativeButton("لا أرغب", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // wait 10 days
                setStoreRaterNextReminderDate(10);
            }
        });

        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    public void setStoreRaterNextReminderDate(int i) {
        // Set store alert reminder date
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        // Formatting today and parsing it back removes the time of day, so the reminder lands at
        // midnight of the target day.
        String todayDateString = sdf.format(Calendar.getInstance().getTime());
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(sdf.parse(todayDateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Add days to current time
        cal.add(Calendar.DATE, i);
        // Calendar.add rolls over month and year ends; for example, day 28 of a 30-day month plus
        // 15 days gives day 13 of the next month.
        Date nextReminderDate = cal.getTime();
        // Convert Date type into String type
        String nextReminderDateString = sdf.format(nextReminderDate);
        // Save next reminder date in shared preferences
        vm.saveSharedPreferences("nextRateReminderDate", nextReminderDateString);
        // Shows the saved reminder date string as a long toast, read back from preferences.
        Toast.makeText(this, vm.retrieveSharedPreferences("nextRateReminderDate"), Toast.LENGTH_LONG).show();
    }

    public void compareTodayWithNextReminderDate() {

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String todayDateString = sdf.format(Calendar.getInstance().getTime());
        // Both dates use dd-MM-yyyy, the same pattern setStoreRaterNextReminderDate writes.
        String nextReminderDateString = vm.retrieveSharedPreferences("nextRateReminderDate");

        // compare two string dates

        int x = compareTowDates(todayDateString, nextReminderDateString);
        // It display store rater alert
        if (x > 0) {
            // The prompt shows only when today is strictly after the stored date; on the stored
            // day itself the comparison gives 0 and nothing appears. An empty or unparsable stored
            // date also yields 0 from compareTowDates, so no prompt is shown in that case.
            showStoreRaterAlert();
        } else   {
            compareTowDates(todayDateString, nextReminderDateString);
        }

    }

    /**
     * Parses both strings as dd-MM-yyyy and returns Date.compareTo: negative when the first date
     * is earlier, 0 when equal, positive when later. If either string fails to parse, the
     * exception is printed and 0 is returned.
     */
    public int compareTowDates(String dateOne, String dateTwo) {
        int result = 0;
        // Generate dates
        try {
            Date one = null;
            Date two = null;
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            one = sdf.parse(dateOne);
            two = sdf.parse(dateTwo);
            result =  one.compareTo(two);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;

    }

    // *************************************************************************************************
    // Change Check out layout in One day is selected
    // *************************************************************************************************

    private void toggleCheckOutLayout(View view) {
        // Toggle check out layout
        if(view.getId() == R.id.radio_One_Day_order) {
            //If it is select one day order
            check_out_select_layout.setVisibility(View.INVISIBLE);
        } else {
            check_out_select_layout.setVisibility(View.VISIBLE);
        }
    }

    private void registerFireBaseTokenOnRalvolioServer(String userID, String FCMToken) {
        String  urlSuffix = "?action=update_firebase_token" + "&user_id=" + userID + "&fcm_token=" + FCMToken + "&device_id=" + MyHelper.getDeviceID();
        String url = "https://www.stayhub.example/android/index.php"  + urlSuffix;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);

                    String responseMessage;
                    String success = jsonObject.getString("success");
                    if (success.equals("true")) {
                        responseMessage = "Token Updated";
                        Toast.makeText(MainActivity.this, responseMessage, Toast.LENGTH_SHORT).show();
                    } else {
                        responseMessage = "Token update error";
                        Toast.makeText(MainActivity.this, responseMessage, Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    //=======================================================================================
    // count number of days between two different dates
    //=======================================================================================

    public int numberOfDaysBetweenDates(String DateOne, String secondDate) {
        // Parses both strings as yyyy-MM-dd and returns whole days from the first to the second,
        // negative when the second is earlier, and 0 when either fails to parse.
        int noOfDays = 0;
        String format = "yyyy-MM-dd";

        SimpleDateFormat sdf = new SimpleDateFormat(format);

        try {
            Date d1 = sdf.parse(DateOne);
            Date d2 = sdf.parse(secondDate);

            long diff = d2.getTime() - d1.getTime();

            System.out.println("Days: " + TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));
            // Millisecond difference converted to days with truncation; for example, 604800000 ms
            // gives 7 and 1.5 days' worth gives 1.
            noOfDays = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return noOfDays;

    }

    private void hideNavigationDrawerItems() {
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the activity when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }



    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Toolbar actions come from this menu; their taps reach onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.main_toolbar_menu, menu);
        return true;
    }

    // when any item is pushed in options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Reset search settings is delegated to MyHelper with this intent, after its confirmation.
        if (id == R.id.listing_reset_search_settings) {
            // Clear session from values and reload activity
            MyHelper.confirmClearSearchSettings(MainActivity.this, getIntent());
        }
        // on notification icon item is clicked
        else if (id == R.id.action_notifications) {
            Toast.makeText(this, "لا يوجد لديك تنبيهات حاليا", Toast.LENGTH_SHORT).show();
        }
        // open dates range picker
        else if (id == R.id.listing_action_check_in_out) {
            // Each filter action opens its own picker as a dialog fragment, all shown under the
            // same tag.
            FragmentManager dialogFragment = this.getSupportFragmentManager();
            DialogFragment newFragment = new DatesRangePickerFragment();
            newFragment.show(dialogFragment, "Dialog Fragment");
        }

        else if (id == R.id.listing_action_locations) {
            FragmentManager dialogFragment = this.getSupportFragmentManager();
            DialogFragment newFragment = new LocationPickerFragment();
            newFragment.show(dialogFragment, "Dialog Fragment");
        }
        // when categories icon is clicked
        else if (id == R.id.listing_action_categories) {
            FragmentManager dialogFragment = this.getSupportFragmentManager();
            DialogFragment newFragment = new CategoryPickerFragment();
            newFragment.show(dialogFragment, "Dialog Fragment");
        }

        else if (id == R.id.listing_action_options) {
            FragmentManager dialogFragment = this.getSupportFragmentManager();
            DialogFragment newFragment = new SearchOptionsFragment();
            newFragment.show(dialogFragment, "Dialog Fragment");
        }

        else if (id == R.id.listing_price_range_set) {

            FragmentManager dialogFragment = this.getSupportFragmentManager();
            DialogFragment newFragment = new PricesPickerFragment();
            newFragment.show(dialogFragment, "Dialog Fragment");
        }

        else if (id == R.id.listing_action_currency) {
            FragmentManager dialogFragment = this.getSupportFragmentManager();
            DialogFragment newFragment = new CurrencyPickerFragment();
            newFragment.show(dialogFragment, "Dialog Fragment");
        }

        // Returns true for every item, including ones matched by none of the branches above, so
        // none reach the default handling.
        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_search) {
            Intent i = new Intent(MainActivity.this, FormSearchActivity.class);
            startActivity(i);
        } else if (id == R.id.nav_favorites) {
            // Favorites, cart, settings, owned listings, add-property and booking-request screens
            // open only for logged-in users; otherwise MyHelper shows a login prompt with a
            // screen-specific message.
            if(session.isLoggedIn()) {
                Intent i = new Intent(MainActivity.this, FavoritesActivity.class);
                startActivity(i);
            } else {


                MyHelper.displayLoginMessage(MainActivity.this, "أدخل لحسابك أولاً أو قم بإنشاء حساب جديد لحفظ الاعلانات والعودة اليها مرة اخرى");
            }

        } else if (id == R.id.nav_cart) {

            if(session.isLoggedIn()) {
                Intent i = new Intent(MainActivity.this, CartActivity.class);
                startActivity(i);
            } else {

                MyHelper.displayLoginMessage(MainActivity.this, "أدخل لحسابك أولاً أو قم بإنشاء حساب جديد كي تستطيع مشاهدة قائمة الحجوزات المؤكدة او المعلقة الخاصة بك");
            }

        } else if (id == R.id.nav_settings) {

            if(session.isLoggedIn()) {
                Intent i = new Intent(MainActivity.this, AccountSettingsActivity.class);
                startActivity(i);
            } else {

                MyHelper.displayLoginMessage(MainActivity.this, "أدخل لحسابك أولاً أو قم بإنشاء حساب مجاني جديد إن لم تكن عضو بالفعل");
            }

        } else if (id == R.id.nav_properties_list) {
            if(session.isLoggedIn()) {
                Intent i = new Intent(MainActivity.this, OwnerPropertiesListActivity.class);
                startActivity(i);
            } else {


                MyHelper.displayLoginMessage(MainActivity.this, "أدخل لحسابك أولاً أو قم بإنشاء حساب جديد كي تستطيع مشاهدة قائمة اعلاناتك المعروضة من خلال التطبيق والتعديل عليها");

            }

        }
        else if (id == R.id.nav_add_new_property) {

            if(session.isLoggedIn()) {
                Intent i = new Intent(MainActivity.this, PropertyAddActivity.class);
                startActivity(i);

            } else {

                MyHelper.displayLoginMessage(MainActivity.this, "أدخل لحسابك أولاً أو قم بإنشاء حساب جديد كي تستطيع عرض وحدتك للايجار من خلال التطبيق");

            }

        }
        else if (id == R.id.nav_requests) {

            if(session.isLoggedIn()) {
                Intent i = new Intent(MainActivity.this, BookingRequestsInActivity.class);
                startActivity(i);
            } else {

                MyHelper.displayLoginMessage(MainActivity.this, "على جميع الملاك الدخول لحسابتهم اولاً لمشاهدة طلبات الحجز على وحداتهم والبت فيها");
            }
        }

        else if (id == R.id.nav_about_app) {
            startActivity(new Intent(MainActivity.this, AboutAppActivity.class));
        } else if (id == R.id.nav_contact_us) {
            startActivity(new Intent(MainActivity.this, ContactUsActivity.class));
        } else if (id == R.id.nav_branches) {
            startActivity(new Intent(MainActivity.this, AgentsListActivity.class));
        } else if (id == R.id.nav_share) {
            // Sharing sends plain text containing the app's promo message and store link through
            // the system chooser, so the user picks the receiving app.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");


            String appLinkGoogleStore = "https://play.google.com/store/apps/details?id=com.ralvolio.ralvolio_rental";

            String message = "جرب تطبيق إيجارات HomeStay Portal لتأجير وحجز الوحدات المفروشة والمصايف والاستراحات أو قم بزيارة الموقع الخاص بالبرنامج https://www.homestay-portal.example" + "\n" + "حمل التطبيق من جوجل بلاي ستور من خلال الرابط التالي";
            message = message + "\n"  + appLinkGoogleStore;
            share.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(Intent.createChooser(share, "Share via"));
        }


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer is closed after any item, including when a login prompt was shown instead of
        // opening a screen.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
