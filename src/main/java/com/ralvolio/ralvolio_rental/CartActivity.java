package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvolio.ralvolio_rental.fragments.CurrencyPickerFragment;
import com.kosalgeek.android.json.JsonConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the logged-in user's cart loaded from the server. A long click enters a selection mode
 * used for bulk cancellation, and the checkout button leads to payment method selection. Action
 * mode is kept by is_in_action_mode, selectedItems and the counter view together.
 */
public class CartActivity extends AppCompatActivity implements View.OnLongClickListener{

    RecyclerView rvItems;
    CartAdapter cartAdapter;
    RecyclerView.Adapter adapter;
    RecyclerView.LayoutManager layoutManager;
    ArrayList<BookingRequest> cartItemsList;
    JSONObject jsonobject;
    JSONArray requestsArray;
    ValuesManager vm;

    TextView connection_status;
    Session session;

    String default_currency_code;
    String default_currency_title;

    boolean is_in_action_mode = false;
    TextView counter_text;
    ArrayList<BookingRequest> selectedItems = new ArrayList<>();

    RelativeLayout checkoutButtonLayout;
    TextView payment_btn_icon;

    Toolbar toolbar;
    public AlertDialog.Builder builder;

    TextView tv_total_order;
    TextView tv_total_order_USD;
    String cart_total;

    IconFontManager iconFontManager;

    String user_id;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        // Toolbar section starts here
        toolbar=(Toolbar)findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Toolbar section ends


        // halt workflow and Direct to Login Activity if user is logged out
        session = new Session(this);
        // A logged-out user is sent to the login screen.
        if (!session.isLoggedIn()) {
            // user is not logged in
            session.setLoggedInStatus(false);
            finish();
            startActivity(new Intent(CartActivity.this, AccountLoginActivity.class));
        }
        user_id = session.getUserID();

        getSupportActionBar().setTitle("سلة حجوزاتك");

        //initiate Counter Text View
        counter_text = (TextView) findViewById(R.id.counter_text);
        counter_text.setVisibility(View.GONE); //Hide it when activity is starting

        checkoutButtonLayout = (RelativeLayout) findViewById(R.id.checkoutButtonLinearLayout);
        // INVISIBLE keeps the button's space in the layout while no cart is loaded.
        checkoutButtonLayout.setVisibility(View.INVISIBLE);

        checkoutButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPaymentCheckoutActivity();
            }
        });

        //Retrieve current chosen currency
        vm = new ValuesManager(this, getString(R.string.saved_values_file_name));
        default_currency_title = vm.retrieveSharedPreferences("default_currency_title");
        default_currency_code = vm.retrieveSharedPreferences("default_currency_code");


        rvItems = (RecyclerView) findViewById(R.id.rvItems);
        rvItems.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        rvItems.setLayoutManager(layoutManager);
        rvItems.setHasFixedSize(true);


        //connection status text view, hidden once we can fetch data from the server
        connection_status = (TextView) findViewById(R.id.connection_status_text);

        // check network connection and user logged in status
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // isLoggedIn is checked again here because onCreate keeps running after the finish()
        // above. When offline or logged out, no request is sent, the list stays empty and checkout
        // stays hidden.
        if (networkInfo != null && networkInfo.isConnected() && session.isLoggedIn()) {
            connection_status.setVisibility(View.INVISIBLE);
            //get cart items from the server
            getCartItemsFromServer(user_id);
        }



        //get payment icon check out
        payment_btn_icon = (TextView) findViewById(R.id.ico_payment_checkout_btn);
        Typeface iconFont = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        payment_btn_icon.setTypeface(iconFont);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.cart_toolbar_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //check if any action item was clicked
        if (id == R.id.cart_action_currency_change) {
            FragmentManager manager = getSupportFragmentManager();
            CurrencyPickerFragment dialogFragment = new CurrencyPickerFragment();
            dialogFragment.show(manager, "Dialog Fragment");
        } else if (id == R.id.cart_item_action_cancel) {
            if(selectedItems.size()>0) {
                String IDs = "";
                // this is when the user request to delete bulk of items
                for (int i = 0; i < selectedItems.size(); i++) {
                    IDs += "," + selectedItems.get(i).request_id; // the leading comma is stripped below
                }
                // The loop above prefixes every ID with a comma, so substring(1) drops only the
                // first one. For example, IDs 14 and 25 build ",14,25", which becomes "14,25". The
                // size check above keeps the string from being empty when substring runs.
                confirmDeletingCartItems(selectedItems.size(),IDs.substring(1));
            }else{
                //no items was selected
                Toast.makeText(this,"حدد حجز على الأقل لتعديله او حذفه",Toast.LENGTH_SHORT).show();
            }

        }else if (id == android.R.id.home){
            // The Up arrow leaves action mode first, the same way the back key does, and closes
            // the screen only when not in action mode.
            if(is_in_action_mode) {
                clearActionMode();
                // The rows are rebound after clearActionMode has reset the flag and the selection.
                cartAdapter.notifyDataSetChanged();
            }else{
                finish();
            }
        }
        return true;
    }

    /*
        Catch the event of long click on listing item
     */
    @Override
    public boolean onLongClick(View v) {
        // The normal menu is replaced with the action-mode menu. clearActionMode restores it.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.cart_toolbar_menu_action_mode);
        counter_text.setVisibility(View.VISIBLE); //show the counter text view
        is_in_action_mode = true;
        // The flag is set before notifying, so rebound rows see that action mode is on.
        cartAdapter.notifyDataSetChanged();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        return true;
    }


    @Override
    public void onBackPressed() {
        if(is_in_action_mode) {
            clearActionMode();
            cartAdapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    /*
        this method will load all user's cart items from the server and fill the list with them
     */
    public void getCartItemsFromServer(final String user) {

        final MyProgressDialog progressDialog = MyProgressDialog.show(this, "title", "message");

        String web_service_provider_URL = getString(R.string.web_service_provider); // from strings.xml file
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, web_service_provider_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String ServerResponse) {
                // The dialog is dismissed before parsing. If the response is not valid JSON, or
                // "success" is missing, the exception is only logged and the screen is not left
                // blocked.
                progressDialog.dismiss();
                Log.d("request-response ", ServerResponse);

                try {
                    jsonobject = new JSONObject(ServerResponse);
                    String success_status = jsonobject.getString("success");

                    if(success_status.equals("true")) {

                        //WE have (true) status , the server accepted our values
                        checkoutButtonLayout.setVisibility(View.VISIBLE);

                        requestsArray = jsonobject.getJSONArray("requests");
                        JsonConverter<BookingRequest> bookingRequestJsonConverter = new JsonConverter<BookingRequest>();
                        // The array is turned back into a string because JsonConverter parses from
                        // JSON text.
                        cartItemsList = bookingRequestJsonConverter.toArrayList(requestsArray.toString(), BookingRequest.class);

                        //load items to recycler view
                        // Create adapter passing in the sample user data
                        cartAdapter = new CartAdapter(CartActivity.this, cartItemsList, jsonobject);
                        rvItems.setAdapter(cartAdapter);

                        // This runs after the adapter is set. If "total_user_currency" is missing,
                        // the list still shows, but the toast below is skipped and cart_total
                        // keeps its previous value.
                        cart_total = jsonobject.getString("total_user_currency");
                        Toast.makeText(CartActivity.this,"لديك "+requestsArray.length()+" حجز جاهز على الدفع",Toast.LENGTH_SHORT).show();

                    }
                    else{
                        // We don't have ("true") status .. so their must be a problem
                        JSONObject errors = jsonobject.getJSONObject("errors");

                        // check for unauthorized errors and if found do background login and re-call again
                        if(errors.has("auth")){
                            Log.d("request-trace","invalid token ... will re-login in background");
                            // in case of a problem with the authentication ,
                            //trigger RE-LOGIN in the background
                            MyHelper myNewHelper = new MyHelper();
                            myNewHelper.doBackgroundLogin(getApplicationContext(), new MyHelper.VolleyCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    Log.d("request-re-login-result", "re-login response received");
                                    try{
                                        JSONObject jsonobject_inner = new JSONObject(result);
                                        String success = jsonobject_inner.getString("success");
                                        if(success.equals("true")){
                                            //re-attempt the previous failed request
                                            // save the user_token that is coming with the login response
                                            vm.saveSharedPreferences("user_token", jsonobject_inner.getString("user_token"));
                                            // The user argument is only passed on to later
                                            // retries. The request body always takes the id from
                                            // the session.
                                            getCartItemsFromServer(user); // now the user_token is set correctly
                                        }
                                        else{
                                            //There is a problem with re-login, we must
                                            // close user session and redirect him to login page again
                                            MyHelper.logUserOutAndClearData(getApplicationContext());
                                            finish();
                                            startActivity(new Intent(CartActivity.this, AccountLoginActivity.class));
                                        }
                                    }catch (JSONException e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }else {
                            String msg = errors.getString("message");
                            // The server's message is shown in the status view, which was hidden
                            // when the request was started.
                            connection_status.setVisibility(View.VISIBLE);
                            connection_status.setText(msg);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("request-volley-response : ",volleyError.toString());
                progressDialog.dismiss();

                //Show Alert Dialog Message for the user
                builder = new AlertDialog.Builder(CartActivity.this);
                builder.setMessage("التطبيق غير قادر على تحميل سلة حجوازاتك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حالياً..");

                builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //re-attempt the previous failed request
                        getCartItemsFromServer(user_id);
                    }
                });

                builder.setNegativeButton("تراجع", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining a retry closes the screen, since there is no cart to show.
                        finish();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> stringMap = new HashMap<>();

                stringMap.put("action", "get_cart_contents");

                JSONObject objectToSend = new JSONObject();
                try {
                    objectToSend.put("user_id", session.getUserID());
                    // Volley calls getParams when it builds the body, so the token is read at send
                    // time. This is why a token saved after a background re-login is used by the
                    // repeated call.
                    objectToSend.put("user_token", vm.retrieveSharedPreferences("user_token"));
                    objectToSend.put("user_currency",default_currency_code);
                    objectToSend.put("rand", MyHelper.generateRandomNumberForURL());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                stringMap.put("data", objectToSend.toString());
                Log.d("request-params ", "action=" + stringMap.get("action"));
                return stringMap;
            }

        };

        // The initial timeout is 100000 ms (100 s). With Volley's default of one retry and a
        // backoff multiplier of 1, the retry waits 100 s + 100 s × 1 = 200 s. The error listener
        // can therefore fire up to about 300 s after the request is queued.
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(MyStringRequest);

    }

    // helper method ot clear current activity layout to its default status
    public void clearActionMode(){
        is_in_action_mode = false;
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.cart_toolbar_menu);
        counter_text.setVisibility(View.GONE); //Hide the counter text view
        // The counter text is reset now, so the next long click shows zero rather than the last
        // count.
        counter_text.setText("تم تحديد 0 حجز");
        // Clearing the selection here means later deletes cannot include rows picked before action
        // mode was left. Callers then call notifyDataSetChanged so the rows redraw.
        selectedItems.clear();// empty the array list
    }

    /**
     * Called with the checkbox view of a row. It keeps selectedItems and the counter in step with
     * the checkbox state.
     */
    public void updateUserSelection(View view, int position){
        if( ((CheckBox) view).isChecked() ){
            // position indexes cartItemsList, so this relies on the adapter rows being in the same
            // order as that list.
            selectedItems.add(cartItemsList.get(position));
            updateCounter(selectedItems.size());
        }else{
            // List.remove(Object) drops the first element equal to this item. If it is not in the
            // list, nothing changes.
            selectedItems.remove(cartItemsList.get(position));
            updateCounter(selectedItems.size());
        }
    }

    public void updateCounter(int counter){
        if(counter==0){
            counter_text.setText("تم تحديد 0 حجز");
        }else{
            counter_text.setText("تم تحديد "+counter+" حجز");
        }
    }

    /**
     * Opens payment selection without passing the selection or the total.
     */
    public void startPaymentCheckoutActivity(){
        startActivity(new Intent(CartActivity.this, CartSelectPaymentMethodActivity.class));
    }

    /*
    this method will prompt the user to confirm deleting the selected bookings from the cart
     */
    private void confirmDeletingCartItems(int counter, final String IDs){
        // Use the Builder class for convenient dialog construction
        builder = new AlertDialog.Builder(CartActivity.this);
        builder.setTitle("فضلاً أكد العملية...");
        // counter is used only for the message. The IDs string decides what gets deleted.
        builder.setMessage("سيتم حذف عدد "+counter+" حجز !!!ً");

        builder.setPositiveButton("تأكيد الحذف", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // DELETE ITEMS CHOSEN FROM THE SERVER
                deleteCartItems(IDs);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("تراجع", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Create the AlertDialog object and show it
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /*
    this method will SEND CANCEL requests to deleting items from the cart
      we have IDs variable ... as a string .. separated by commas as "14,25,43,92"
     */
    private void deleteCartItems(final String IDs) {
        final MyProgressDialog progressDialog = MyProgressDialog.show(this, "title", "message");

        String web_service_provider_URL = getString(R.string.web_service_provider); // from strings.xml file
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, web_service_provider_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String ServerResponse) {
                progressDialog.dismiss();
                Log.d("request-response ", ServerResponse);

                try {
                    JSONObject jsonobject = new JSONObject(ServerResponse);
                    String success_status = jsonobject.getString("success");

                    if(success_status.equals("true")) {
                        // finish and restart the current activity to reload the cart
                        finish();
                        startActivity(getIntent());
                    }
                    else{
                        // We don't have ("true") status .. so their must be a problem
                        JSONObject errors = jsonobject.getJSONObject("errors");
                        // check for unauthorized errors and if found do background login and re-call again
                        if(errors.has("auth")){
                            Log.d("request-trace","invalid token ... will re-login in background");
                            // in case of a problem with the authentication ,
                            //trigger RE-LOGIN in the background
                            MyHelper myNewHelper = new MyHelper();
                            myNewHelper.doBackgroundLogin(getApplicationContext(), new MyHelper.VolleyCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    Log.d("request-re-login-result", "re-login response received");
                                    try{
                                        JSONObject jsonobject_inner = new JSONObject(result);
                                        String success = jsonobject_inner.getString("success");
                                        if(success.equals("true")){
                                            //re-attempt the previous failed request
                                            // save the user_token that is coming with the login response
                                            vm.saveSharedPreferences("user_token", jsonobject_inner.getString("user_token"));
                                            deleteCartItems(IDs); // now the user_token is set correctly
                                        }
                                        else{
                                            //There is a problem with re-login, we must
                                            // close user session and redirect him to login page again
                                            MyHelper.logUserOutAndClearData(getApplicationContext());
                                            finish();
                                            startActivity(new Intent(CartActivity.this, AccountLoginActivity.class));
                                        }
                                    }catch (JSONException e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }else {
                            // Non-auth errors from a delete are read from "errors.edit". If that
                            // key is missing, getString throws, the exception is only logged, and
                            // no message reaches the user.
                            String reason_message = errors.getString("edit");
                            // show reason by creating alert dialog
                            MyHelper.showAlertMessage(CartActivity.this, reason_message);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("request-volley-response : ",volleyError.toString());
                progressDialog.dismiss();

                //Show Alert Dialog Message for the user
                builder = new AlertDialog.Builder(CartActivity.this);
                builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حالياً..");

                // This dialog has only a retry button. Leaving it relies on the builder's default
                // of being cancelable.
                builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        //re-attempt the previous failed request
                        deleteCartItems(IDs);
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> stringMap = new HashMap<>();

                stringMap.put("action", "delete_cart_items");

                JSONObject objectToSend = new JSONObject();
                try {
                    objectToSend.put("user_id", session.getUserID());
                    objectToSend.put("user_token", vm.retrieveSharedPreferences("user_token"));
                    // IDs are sent as one comma-separated string, not as a JSON array.
                    objectToSend.put("reservations_ids",IDs);
                    objectToSend.put("rand", MyHelper.generateRandomNumberForURL());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                stringMap.put("data", objectToSend.toString());
                Log.d("request-params ", "action=" + stringMap.get("action"));
                return stringMap;
            }

        };

        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.getInstance(this).addToRequestQueue(MyStringRequest);


    }

}
