/*
 * Runs at launch: it goes full screen, seeds a rating-reminder date on first run, then asks the
 * server whether this build may still be used. If the versions object marks it "false", a
 * non-cancelable dialog sends the user to a store listing and closes the screen. Otherwise the
 * first page of property search results is requested, using filters read from ValuesManager, and
 * MainActivity is opened with them. A network failure shows a retry dialog that reissues the
 * request. Each step starts only from the previous step's success callback, so the requests run
 * strictly one after another.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivityV5 extends AppCompatActivity{
    JSONObject jsonobject;
    Toolbar toolbar;

    int current_page=1;
    RecyclerView rvItems;

    Button login_btn, register_btn, continue_btn;
    TextView connection_status;
    public String user_id;
    private Session session;
    /**
     * Backed by the preferences file named in the string resource, it supplies the reminder date,
     * the currency and all stored search filters.
     */
    ValuesManager vm;
    /**
     * Reassigned for every dialog shown from the network callbacks.
     */
    public AlertDialog.Builder builder;

    //search params
    public static String user_currently_select, quantity= "1", minimum_price="", maximum_price="", checkInDate="", checkOutDate="", locations="", categories="", moreParams;
    IconFontManager iconFontManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_v5);
        // Hides the status bar while the splash layout is shown.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        TextView v = findViewById(R.id.app_version);
        v.setText("إصدار رقم 2.0.43");


        session = new Session(this);

        vm = new ValuesManager(this, getString(R.string.saved_values_file_name));
        String stored_nextRateReminderDate = vm.retrieveSharedPreferences("nextRateReminderDate");
        // An empty stored value means no reminder date was ever saved, so a date is written on
        // first launch and later launches keep the stored one.
        if(stored_nextRateReminderDate.equals("")){
            setRateReminderDateForFirstTime();
        }

        // Starts the request chain; getDataFromServer is reached only from this request's success
        // callback.
        getSettingsFromServer();
    }

    /**
     * Posts the action get_mobile_app_version_settings with a JSON data payload and decides from
     * the reply whether the app may continue.
     */
    private void getSettingsFromServer() {
        StringRequest myReq;
        String URL = getString(R.string.web_service_provider);

        Log.d("request-url : ", URL + "?x=getAppSettings");
        myReq = new StringRequest(Request.Method.POST,URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("request-response", response);
                        try {
                            jsonobject = new JSONObject(response);

                            JSONObject versionsObj = jsonobject.getJSONObject("versions");
                            // getString throws JSONException when the key is absent, which lands
                            // in the catch below: the error is printed, neither the dialog nor the
                            // data request happens, and the splash screen stays as it is.
                            String stringVal = versionsObj.getString("2.0.43");

                            // Only the exact string "false" blocks the app; any other value,
                            // including "true", goes on to load page 1.
                            if(stringVal.equals("false")){
                                jsonobject.getString("message");

                                builder = new AlertDialog.Builder(SplashActivityV5.this);
                                builder.setMessage("تم إيقاف العمل بهذا التطبيق لأننا قمنا بإطلاق تطبيق جديد بعشرات المميزات الجديدة. اذهب للمتجر لتحميل التطبيق الجديد وقم بحذف النسخة الحالية من جهازك");
                                // Not cancelable, so back or an outside tap cannot dismiss it, and
                                // the only way on is the store button.
                                builder.setCancelable(false);
                                builder.setPositiveButton("حمل التطبيق الجديد",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {


                                                // The store target is this fixed package, unlike
                                                // getSettingsFromServerCopy, which uses
                                                // getPackageName.
                                                final String appPackageName = "com.ralvolio.apprents";
                                                try {
                                                    // The market scheme opens a store app when one
                                                    // handles it; if none does,
                                                    // ActivityNotFoundException triggers the web listing
                                                    // instead.
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                } catch (ActivityNotFoundException anfe) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                }
                                                // Closes the splash after the store is launched,
                                                // whichever URI was used.
                                                finish();
                                            }
                                        });

                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }else{
                                getDataFromServer(1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("request-volley-response : ", error.toString());

                        builder = new AlertDialog.Builder(SplashActivityV5.this);
                        builder.setMessage("حدث خطأ ما ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حالياً.. ");
                        // Retry builds and queues a brand-new settings request. Because cancelable
                        // is left at the builder's default, back can also dismiss this dialog, and
                        // then no further request is made.
                        builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getSettingsFromServer();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }){
            // The server receives two form fields: action, and data holding the JSON text with a
            // rand value from MyHelper, generated each time this method runs.
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("action", "get_mobile_app_version_settings");
                JSONObject jObject = new JSONObject();
                try {
                    // The payload reports app_version as "5", separately from the "2.0.43" key
                    // looked up in the reply.
                    jObject.put("app_version", "5");
                    jObject.put("rand", MyHelper.generateRandomNumberForURL());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("data", jObject.toString());
                Log.d("request-params ", params.toString());
                return params;
            }
        };
        // The initial timeout is 100000 ms (100 seconds), with Volley's default retry count and
        // backoff multiplier.
        myReq.setRetryPolicy(new DefaultRetryPolicy(100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Handed to MySingleton's addToRequestQueue, obtained with the application context rather
        // than the activity.
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(myReq);
    }

    /**
     * Same request and flow as getSettingsFromServer, except that the blocking dialog shows the
     * server's message, links to this app's own package and adds a close button.
     */
    private void getSettingsFromServerCopy() {
        StringRequest myReq;
        String URL = getString(R.string.web_service_provider);

        Log.d("request-url : ", URL + "?x=getAppSettings");
        myReq = new StringRequest(Request.Method.POST,URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("request-response", response);
                        try {
                            jsonobject = new JSONObject(response);

                            JSONObject versionsObj = jsonobject.getJSONObject("versions");
                            String stringVal = versionsObj.getString("2.0.43");

                            if(stringVal.equals("false")){
                                String appUpdateMsg = jsonobject.getString("message");

                                builder = new AlertDialog.Builder(SplashActivityV5.this);
                                builder.setMessage(appUpdateMsg);
                                builder.setCancelable(false);
                                builder.setPositiveButton("افتح المتجر للتحديث",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                final String appPackageName = getPackageName();
                                                try {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                } catch (ActivityNotFoundException anfe) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                }
                                                finish();
                                            }
                                        });
                                // Finishes the splash without opening the store.
                                builder.setNegativeButton("اغلاق", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });

                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }else{
                                getDataFromServer(1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("request-volley-response : ", error.toString());

                        builder = new AlertDialog.Builder(SplashActivityV5.this);
                        builder.setMessage("حدث خطأ ما ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حالياً.. ");
                        builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Retry here calls getSettingsFromServer rather than this method,
                                // so a retried request uses the fixed-package dialog above.
                                getSettingsFromServer();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                    }
                }){
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("action", "get_mobile_app_version_settings");
                JSONObject jObject = new JSONObject();
                try {
                    jObject.put("app_version", "5");
                    jObject.put("rand", MyHelper.generateRandomNumberForURL());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("data", jObject.toString());
                Log.d("request-params ", params.toString());
                return params;
            }
        };
        myReq.setRetryPolicy(new DefaultRetryPolicy(100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(myReq);
    }

    /**
     * Stores tomorrow's date as dd-MM-yyyy under nextRateReminderDate. Today is formatted and
     * parsed back to drop the time of day, then one day is added. Calendar.add carries into the
     * next month or year, so the 31st of a 31-day month becomes the 1st of the next.
     */
    private void setRateReminderDateForFirstTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        String strDate = dateFormat.format(Calendar.getInstance().getTime());

        // If the parse below fails, c keeps the current time of day; only the date is formatted
        // afterwards, so the saved string comes out the same.
        Calendar c = Calendar.getInstance();
        try {
            //Today's date without the time part
            c.setTime(dateFormat.parse(strDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        //Number of Days to add
        c.add(Calendar.DAY_OF_MONTH, 1);
        //Date after adding the days to the start date
        String date_after_calculation = dateFormat.format(c.getTime());

        // Uses ValuesManager's asynchronous apply, so the call returns before the write reaches
        // disk.
        vm.saveSharedPreferences("nextRateReminderDate", date_after_calculation);
    }


    /**
     * Requests one page of ten property search results, built from the filters stored in
     * ValuesManager. On success it opens MainActivity and closes the splash.
     */
    private void getDataFromServer(final int page_tobe_loaded) {
        /** Call server and open MainActivity with the returned properties list **/
        StringRequest myReq;
        String URL = getString(R.string.web_service_provider);

        Log.d("request-url : ", URL + "?x=getADsListing");
        myReq = new StringRequest(Request.Method.POST,URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("request-response", response);
                        try {
                            jsonobject = new JSONObject(response);
                            String success = jsonobject.getString("success");
                            // success is compared as the string "true"; a missing key throws
                            // JSONException and nothing further happens.
                            if(success.equals("true")){
                                JSONArray arr = jsonobject.getJSONArray("properties");
                                Log.d("request-properties", arr.toString());

                                JsonConverter<Property> converter = new JsonConverter<>();
                                // JsonConverter maps each element of the properties array onto a
                                // Property instance.
                                ArrayList<Property> contentListArray = converter.toArrayList(arr.toString(), Property.class);

                                Intent i = new Intent(SplashActivityV5.this, MainActivity.class);
                                Bundle args = new Bundle();
                                // MainActivity receives the list inside a Bundle: the ArrayList is
                                // stored as serializable under ARRAYLIST, and that Bundle goes
                                // under the extra BUNDLE, so both keys must match on the reading
                                // side.
                                args.putSerializable("ARRAYLIST",contentListArray);
                                i.putExtra("BUNDLE",args);
                                startActivity(i);
                                // finish takes the splash off the back stack, so back from
                                // MainActivity does not return here.
                                finish();
                            }else{
                                JSONObject errorObj = jsonobject.getJSONObject("errors");
                                String errorCode = errorObj.getString("code");

                                // Code 1 opens MainActivity with no list extra, and code 2 does
                                // the same after a toast. Any other code, or a missing errors
                                // object, opens nothing and the splash stays visible.
                                if(errorCode.equals("1")){
                                    // no results: MainActivity queries page 1 itself and says so
                                    startActivity(new Intent(SplashActivityV5.this, MainActivity.class));
                                    finish();
                                }else if(errorCode.equals("2")){
                                    Toast.makeText(getApplicationContext(),"لا يوجد عروض اخرى مناسبة لبحثك", Toast.LENGTH_SHORT).show();
                                    startActivity(new Intent(SplashActivityV5.this, MainActivity.class));
                                    finish();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("request-volley-error", error.toString());

                        builder = new AlertDialog.Builder(SplashActivityV5.this);
                        builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");
                        builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Retries with the same page number, captured by the final
                                // parameter.
                                getDataFromServer(page_tobe_loaded);
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                    }
                }){
            // Everything goes in one JSON string under data, next to the action properties_search.
            // Filter values are read fresh from preferences on each call, so changes saved
            // elsewhere apply to the next request.
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("action", "properties_search");
                JSONObject jObject = new JSONObject();
                try {
                    // A value not stored yet is sent as "", since retrieveSharedPreferences
                    // defaults to the empty string.
                    jObject.put("user_currency", vm.retrieveSharedPreferences("default_currency_code"));
                    jObject.put("platform", "app");
                    jObject.put("items_per_page", "10");
                    jObject.put("page", String.valueOf(page_tobe_loaded));
                    // session.getUserID returns "" when no user is stored, so the user_id field is
                    // always present.
                    jObject.put("user_id", session.getUserID());
                    jObject.put("rand", MyHelper.generateRandomNumberForURL());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //search only params
                try {
                    // Kept in its own try, so a JSONException here does not remove the base fields
                    // added above, and the JSON text is still sent.
                    jObject.put("Normal_Search", "YES");

                    jObject.put("check_in_date", vm.retrieveSharedPreferences("check_in_date"));
                    jObject.put("check_out_date", vm.retrieveSharedPreferences("check_out_date"));

                    jObject.put("categories", vm.retrieveSharedPreferences("search_categories_ids"));

                    String stored_locations_names = vm.retrieveSharedPreferences("stored_search_locations_names");
                    String stored_locations_ids = vm.retrieveSharedPreferences("stored_search_locations_families_ids");
                    String locations;
                    // Locations are sent only when both the names and the ids are stored. The ids
                    // are underscore-joined in storage and sent comma-joined, so "4_9" becomes
                    // "4,9".
                    if( (!stored_locations_names.equals(""))  &  (!stored_locations_ids.equals("") )  ){
                        locations = stored_locations_ids.replace("_",",");
                    }else{
                        locations="";
                    }
                    jObject.put("locations", locations);



                    //prices
                    minimum_price = vm.retrieveSharedPreferences("min_price");
                    // minimum_price and maximum_price are static fields, so each request
                    // overwrites values shared by every instance of this activity.
                    maximum_price = vm.retrieveSharedPreferences("max_price");
                    String set_price_range = vm.retrieveSharedPreferences("set_price_range");
                    // The price bounds are sent only when set_price_range holds "true"; otherwise
                    // neither key appears, even if bounds are stored.
                    if (set_price_range.equals("true")) {
                        jObject.put("minprice", minimum_price);
                        jObject.put("maxprice", maximum_price);
                    }

                    String storedOptionsIDs = vm.retrieveSharedPreferences("search_options_IDs");
                    if(!storedOptionsIDs.equals("")){
                        // Each option id becomes its own JSON key with the value "true", so "3,7"
                        // adds "3":"true" and "7":"true". An id equal to an existing key such as
                        // page replaces that key's value.
                        String[] optionsIDsList =  storedOptionsIDs.split(",");
                        for(String id : optionsIDsList){
                            jObject.put(id,"true");
                        }
                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("data", jObject.toString());
                Log.d("request-params ", params.toString());
                return params;
            }
        };
        // Same 100-second timeout and default retry settings as the settings request.
        myReq.setRetryPolicy(new DefaultRetryPolicy(100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(myReq);
    }

}
