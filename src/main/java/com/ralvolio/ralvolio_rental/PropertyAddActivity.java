/*
 * Collects a new rental listing from a form and posts it to a web service. onCreate wires the
 * category and location pickers, the currency dialog and the add button. Tapping add runs
 * startAddingNewProperty, which copies the trimmed text into public static fields (initialize),
 * checks the fields in a fixed order (validate) and only then sends them with Volley
 * (sendNewPropertyToServer). Selection ids and entered text live in public static fields, and
 * getParams reads them at the moment the request body is built. A success response hands the new
 * id and message to the owner's listing screen; an auth error triggers a background login and
 * resend, and a network error offers a retry.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.ralvolio.ralvolio_rental.AddProperty.CategorySelectOneFragment;
import com.ralvolio.ralvolio_rental.AddProperty.LocationSelectOneFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyAddActivity extends AppCompatActivity {

    /**
     * Public static, so their values belong to the class rather than to one screen, and code
     * outside this activity can read or set them. Selection ids use "" to mean nothing chosen, and
     * validate relies on that. The entered_* values are null until initialize or
     * resetAllFieldsAndGoEdit first sets them.
     */
    public static String
            entered_title, entered_description, entered_price, entered_area, entered_bedrooms, entered_bathrooms,
            selected_category_id, selected_type_id, selected_location_id, selected_currency_id;
    private EditText et_title, et_description, et_price, et_area;
    LinearLayout category_layout, location_layout, currency_layout, ADD_btn_layout;

    AlertDialog.Builder builder;
    IconFontManager iconFontManager;
    /**
     * Holds saved values; the user token is read from it when each request is built and
     * overwritten after a background re-login.
     */
    ValuesManager vm;
    private Session session;

    ScrollView scrollView;

    /**
     * Filled from a success response and then passed as extras to the listing screen.
     */
    String new_property_id, submit_message;

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_add);

        // The navigation click handler below just finishes, so the up arrow returns to whatever
        // screen opened this form.
        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("إضافة إعلان جديد");
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

        // keep the keyboard hidden when the screen opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must run after setContentView, because it looks up views in the inflated layout.
        setIconsInLayout();
        vm = new ValuesManager(this, getString(R.string.saved_values_file_name));
        session = new Session(this);
        scrollView = ((ScrollView) findViewById(R.id.scrollView));

        // make them empty .. global variables ;)
        selected_currency_id = selected_location_id = selected_type_id = selected_category_id = "";

        et_title = (EditText) findViewById(R.id.txt_new_property_title);
        et_description = (EditText) findViewById(R.id.txt_new_property_description);
        et_price = (EditText) findViewById(R.id.txt_new_property_price_value);
        et_area = (EditText) findViewById(R.id.txt_new_property_area_value);

        category_layout = ((LinearLayout) findViewById(R.id.layout_new_property_categories_select));
        // Each picker opens as a dialog fragment. Whatever it chooses is only seen through the
        // static selection ids that validate checks.
        category_layout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fm = getSupportFragmentManager();
                        CategorySelectOneFragment categorySelectOneFragment = new CategorySelectOneFragment();
                        categorySelectOneFragment.show(fm, "Dialog Fragment");
                    }
                }
        );

        location_layout = ((LinearLayout) findViewById(R.id.layout_new_property_location_select));
        location_layout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fm = getSupportFragmentManager();
                        LocationSelectOneFragment locationSelectOneFragment = new LocationSelectOneFragment();
                        locationSelectOneFragment.show(fm, "Dialog Fragment");
                    }
                }
        );

        currency_layout = ((LinearLayout) findViewById(R.id.layout_new_property_price_currency));
        currency_layout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCurrenciesSelector();
                    }
                }
        );
        ADD_btn_layout = ((LinearLayout) findViewById(R.id.layout_property_add_ptn));
        ADD_btn_layout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startAddingNewProperty();
                    }
                }
        );

        // Shows an introductory alert every time the activity is created, including after it is
        // recreated.
        MyHelper.showAlertMessage(this, getResources().getString(R.string.message_add_new_property));
    }

    /**
     * Applies the same icon typeface to six TextViews so that their text is drawn as icon glyphs.
     * Each call passes the same asset path to IconFontManager.getIcons.
     */
    public void setIconsInLayout() {
        (((TextView) findViewById(R.id.icon_new_property_category))).setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));
        (((TextView) findViewById(R.id.icon_new_property_location))).setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));

        (((TextView) findViewById(R.id.icon_new_property_title))).setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));
        (((TextView) findViewById(R.id.btn_do_add_icon))).setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));
        (((TextView) findViewById(R.id.icon_new_property_price))).setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));
        (((TextView) findViewById(R.id.icon_new_property_area))).setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));
    }

    /**
     * initialize must run before validate, because validate reads the entered_* fields and would
     * fail on null the first time if they were never set.
     */
    public void startAddingNewProperty() {
        initialize();
        if (validate()) {
            sendNewPropertyToServer();
        }
    }

    public void initialize() {
        // Trimming means whitespace-only input counts as empty, and the length limits in validate
        // count only the trimmed characters.
        entered_title = et_title.getText().toString().trim();
        entered_description = et_description.getText().toString().trim();
        entered_price = et_price.getText().toString().trim();
        entered_area = et_area.getText().toString().trim();
    }

    /**
     * Checks run in a fixed order and stop at the first failure: category, location, title,
     * description, price, currency, area. Each failure shows an alert and scrolls that section
     * into view, and most also request focus. Returns true only when every check passes. For
     * example, a 14-character title fails the length check, while a 15-character one passes.
     */
    public boolean validate() {

        Log.d("Cat : ", selected_category_id + " and Type : " + selected_type_id);

        if (selected_category_id.isEmpty()) {
            MyHelper.showAlertMessage(this, "حدد نوع الوحدة");
            MyHelper.scrollToView(scrollView, category_layout);
        } else if (selected_location_id.isEmpty()) {
            MyHelper.showAlertMessage(this, "حدد المكان");
            MyHelper.scrollToView(scrollView, location_layout);
        } else if (entered_title.isEmpty()) {
            MyHelper.showAlertMessage(this, "اكتب وصف مختصر لإعلانك");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_property_title));
            // The keyboard is switched to always visible only when focus was actually taken,
            // reversing the hidden mode set in onCreate.
            if (findViewById(R.id.layout_new_property_title).requestFocus())
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else if (entered_title.length() < 15) {
            MyHelper.showAlertMessage(this, "الوصف المختصر قصير جداً");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_property_title));
            if (findViewById(R.id.layout_new_property_title).requestFocus())
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else if (entered_description.isEmpty()) {
            MyHelper.showAlertMessage(this, "اكتب تفاصيل الاعلان");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_property_description));
            if (findViewById(R.id.layout_new_property_description).requestFocus())
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else if (entered_description.length() < 100) {
            MyHelper.showAlertMessage(this, "تفاصيل الاعلان قصير جداً");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_property_description));
            if (findViewById(R.id.layout_new_property_description).requestFocus())
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else if (entered_price.isEmpty()) {
            MyHelper.showAlertMessage(this, "حدد سعر اليوم أو الليلة الواحدة");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_property_price_set));
            if (findViewById(R.id.layout_new_property_price_set).requestFocus())
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else if (selected_currency_id.isEmpty()) {
            MyHelper.showAlertMessage(this, "اختر العملة");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_property_price_set));
        } else if (entered_area.isEmpty()) {
            MyHelper.showAlertMessage(this, "اكتب المساحة بالمتر المربع");
            MyHelper.scrollToView(scrollView, findViewById(R.id.layout_new_property_area));
            if (findViewById(R.id.layout_new_property_area).requestFocus())
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            return true;
        }
        // Reached from every failing branch. Only the final else returns true.
        return false;
    }

    /**
     * Each call, including the retries below, shows its own progress dialog and queues a fresh
     * request. Both the success and error listeners dismiss that dialog before doing anything
     * else.
     */
    public void sendNewPropertyToServer() {

        final MyProgressDialog progressDialog = MyProgressDialog.show(PropertyAddActivity.this, "title", "message");
        String URL = getString(R.string.web_service_provider);
        Log.d("request-url", URL + "?x=addNewProperty");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Log.d("request-response", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Success is judged by comparing the "success" value as the string
                            // "true". Any other value goes down the error path.
                            if (jsonObject.getString("success").equals("true")) {
                                submit_message = jsonObject.getString("message");
                                new_property_id = jsonObject.getString("new_property_id");
                                resetAllFieldsAndGoEdit();
                            } else {
                                // errors that prevent
                                // adding an item
                                JSONObject errors_object = jsonObject.getJSONObject("errors");
                                // An "auth" error means the token was rejected. After a successful
                                // background login, the new token is saved before calling
                                // sendNewPropertyToServer again. That order matters because
                                // getParams reads the token when the new request is built.
                                if (errors_object.has("auth")) {
                                    Log.d("request-trace", "invalid token ... will re-login in background");
                                    MyHelper myHelper = new MyHelper();
                                    myHelper.doBackgroundLogin(getApplicationContext(), new MyHelper.VolleyCallback() {
                                        @Override
                                        public void onSuccess(String result) {
                                            Log.d("request-re-login-result", "+++++++++++++++++ received " + result.length() + " chars +++++++++++++++++");
                                            try {
                                                JSONObject jsonObject = new JSONObject(result);
                                                if (jsonObject.getString("success").equals("true")) {
                                                    // Login process succeeded
                                                    vm.saveSharedPreferences("user_token", jsonObject.getString("user_token"));
                                                    sendNewPropertyToServer();
                                                } else {
                                                    // If the background login fails, local user data is
                                                    // cleared, this screen closes and the login screen
                                                    // opens, so the form contents are lost.
                                                    MyHelper.logUserOutAndClearData(getApplicationContext());
                                                    finish();
                                                    Intent loginIntent = new Intent(PropertyAddActivity.this, AccountLoginActivity.class);
                                                    startActivity(loginIntent);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                } else {
                                    // show error message as an alert
                                    String alert_message = "";
                                    // Only one message is shown: the first key found in this fixed
                                    // order. If none of the keys is present, an empty alert is
                                    // shown.
                                    if (errors_object.has("category")) {
                                        alert_message = errors_object.getString("category");
                                    } else if (errors_object.has("location")) {
                                        alert_message = errors_object.getString("location");
                                    } else if (errors_object.has("title")) {
                                        alert_message = errors_object.getString("title");
                                    } else if(errors_object.has("details")) {
                                        alert_message = errors_object.getString("details");
                                    } else if(errors_object.has("price")) {
                                        alert_message = errors_object.getString("price");
                                    } else if(errors_object.has("currency")) {
                                        alert_message = errors_object.getString("currency");
                                    } else if(errors_object.has("mesaha")) {
                                        alert_message = errors_object.getString("mesaha");
                                    } else if(errors_object.has("details")) {
                                        alert_message = errors_object.getString("details");
                                    }
                                    MyHelper.showAlertMessage(PropertyAddActivity.this, alert_message);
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
                        Log.d("vERROR : ", error.toString());
                        progressDialog.dismiss();
                        // Reuses the builder field. Tapping the retry button dismisses the alert
                        // and sends the same form again through a new request.
                        builder = new AlertDialog.Builder(PropertyAddActivity.this);
                    builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");
                    builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                sendNewPropertyToServer();
                            }
                        });
                        builder.create().show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "submit_new_property");
                JSONObject data = new JSONObject();
                try {
                    data.put("user_id", session.getUserID());
                    data.put("user_token", vm.retrieveSharedPreferences("user_token"));
                    data.put("category", selected_category_id);
                    // The type is always sent as "4". selected_type_id is never sent.
                    data.put("type", "4"); // fixed type id
                    data.put("location", selected_location_id);
                    data.put("title", entered_title);
                    data.put("details", entered_description);
                    data.put("price", entered_price);
                    data.put("currency", selected_currency_id);
                    data.put("mesaha", entered_area);
                    data.put("platform", "app");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("data", data.toString());
                // Logs only the parameter names, not the token or the form values.
                Log.d("request-params ", params.keySet().toString());
                return params;
            }
        };
        // Sets a 100000 ms timeout per attempt with Volley's default retry count and backoff, so a
        // slow upload is not cut off early.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Clears every static field so a later form does not start with this listing's values. The
     * NO_HISTORY flag keeps the listing screen off the back stack once the user leaves it.
     * finish() removes this form, so Back cannot return to it.
     */
    public void resetAllFieldsAndGoEdit() {
        selected_currency_id = selected_location_id = selected_type_id = selected_category_id = "";
        entered_bathrooms = entered_bedrooms = entered_area = entered_price = entered_description = entered_title = "";

        Intent propertiesIntent = new Intent(PropertyAddActivity.this, OwnerPropertiesListActivity.class);
        propertiesIntent.putExtra("come_from_property_add_activity", "yes");
        propertiesIntent.putExtra("last_added_id", new_property_id);
        propertiesIntent.putExtra("submit_message", submit_message);
        propertiesIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(propertiesIntent);
        finish();
    }

    public void showCurrenciesSelector() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("اختر العملة المناسبة :");
        final String[] titles = new String[]{"دولار أمريكي", "يورو", "جنيه مصـري", "ريال ســـعودي"};
        // Each code is its title's position plus one. Index 2 (the third title) stores code "3".
        final String[] codes = new String[]{"1", "2", "3", "4"};
        // Turns the stored code back into a list position so the earlier choice shows as checked.
        // For example, "3" gives index 2, and "" gives -1, meaning nothing is checked.
        int selected_item = (selected_currency_id.equals("")) ? -1 : Integer.parseInt(selected_currency_id) - 1;

        builder.setSingleChoiceItems(titles, selected_item, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                // The tapped position is kept as a tag on the dialog's list view. The confirm
                // button reads it back from there.
                alertDialog.getListView().setTag(new Integer(which));
            }
        });
        builder.setPositiveButton("اختيار", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alertDialog = ((AlertDialog) dialog);
                Integer val = (Integer) alertDialog.getListView().getTag();
                // The dialog is rebuilt on each open, so the tag is null unless the user tapped an
                // item this time. The earlier choice is then kept.
                if (val == null && selected_item != -1) val = selected_item; // the earlier choice, shown checked
                if (val != null) {
                    ((TextView) findViewById(R.id.txt_new_property_currency)).setText(titles[val.intValue()]);
                    selected_currency_id = "" + codes[val.intValue()];
                } else {
                    // Reached only when nothing was tapped and there was no earlier choice. The
                    // currency stays empty, so validate will still block the submit.
                    Toast.makeText(PropertyAddActivity.this, "اختر العملة المناسبة من القائمة!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Cancelling leaves selected_currency_id and the shown currency text unchanged.
        builder.setNegativeButton("تراجع", null);
        builder.create().show();
    }
}
