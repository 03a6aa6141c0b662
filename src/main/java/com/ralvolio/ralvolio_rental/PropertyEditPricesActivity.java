/*
 * Lets a user edit a property's pricing terms (nightly price, insurance, electricity and cleaning
 * fees, weekly and monthly discounts, booking pre-approval, minimum nights and cancellation
 * policy), starting from a Property passed in the launching Intent under "property". onCreate
 * binds the views and, when that extra exists, fillAllFields copies the Property's values into
 * them. The update button runs startUpdatePropertyProcess: initialize copies the form into string
 * fields, validate checks some of them, and confirmUpdateProcess shows a summary dialog whose
 * positive button calls updatePropertyOnServer. A successful Volley POST writes the copied values
 * back into the Property and returns it as the activity result. An auth error triggers a
 * background re-login and then a resend.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvolio.ralvolio_rental.AddProperty.CurrencySelectOneFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyEditPricesActivity extends AppCompatActivity
{
    Toolbar toolbar;
    IconFontManager iconFontManager;
    ScrollView scrollView;
    ValuesManager vm;

    private Session session;

    /**
     * Assigned only in fillAllFields. The request parameters and goToPreviousActivity dereference
     * it, so the submit path relies on the activity having been started with a "property" extra.
     */
    Property selectedProperty; // will be sent from previous activity
    /**
     * Static, so these belong to the class rather than this screen and any code can reassign them.
     * The summary dialog, the request and the returned Property all use whatever values they hold
     * when they run.
     */
    public static String currency_id, currency_title;

    /**
     * Custom control whose int value is written with setValues in fillAllFields and read with
     * getValues in initialize.
     */
    DynamicValueTextView minimum_nights_control;
    Switch pre_approve_switcher;

    TextView tv_property_currency;
    TextView tv_property_insurance_currency;
    TextView tv_property_electricity_currency;
    TextView tv_property_cleaning_currency;

    private EditText et_day_price;
    private EditText et_insurance;
    private EditText et_electricity_fee;
    private EditText et_cleaning_fee;
    private EditText et_week_discount;
    private EditText et_month_discount;



    LinearLayout currency_layout;

    /**
     * A LinearLayout used as the update button. Its click handler starts the whole initialize,
     * validate and confirm sequence.
     */
    LinearLayout update_btn;
// end of properties

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_edit_prices);

        // initialization
        toolbar= (Toolbar) findViewById(R.id.listing_toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//to display back button in toolbar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("تعديل الأسعار والخصومات");

        // Finishing here sets no result, so the caller gets Android's default RESULT_CANCELED and
        // no updated Property.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // keep the soft keyboard hidden when the screen opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must run after setContentView, because it looks up the icon views in the inflated
        // layout.
        setIconsInLayout();
        scrollView= (ScrollView)findViewById(R.id.scrollView);
        // vm holds the saved "user_token". getParams reads it every time a request body is built,
        // and a successful background re-login overwrites it.
        vm=new ValuesManager(this, getString(R.string.saved_values_file_name));

        session=new Session(this);

        pre_approve_switcher= (Switch)findViewById(R.id.property_instant_approve_switcher);
        minimum_nights_control= (DynamicValueTextView)findViewById(R.id.dtv_edit_property_minimum_nights);

        this.tv_property_currency = (TextView)findViewById(R.id.txt_edit_property_currency);
        this.tv_property_insurance_currency = (TextView)findViewById(R.id.txt_edit_property_insurance_currency);
        this.tv_property_electricity_currency = (TextView)findViewById(R.id.txt_edit_property_electricity_currency);
        this.tv_property_cleaning_currency = (TextView)findViewById(R.id.txt_edit_property_cleaning_currency);

        this.et_day_price= (EditText)findViewById(R.id.txt_edit_property_day_price);
        this.et_insurance=(EditText)findViewById(R.id.txt_edit_property_insurance);
        this.et_electricity_fee=(EditText)findViewById(R.id.txt_edit_property_electricity_fee);
        this.et_cleaning_fee=(EditText)findViewById(R.id.txt_edit_property_cleaning_fee);
        this.et_week_discount=(EditText)findViewById(R.id.txt_edit_property_week_discount);
        this.et_month_discount=(EditText)findViewById(R.id.txt_edit_property_month_discount);
        // Bound before any click can happen, because validate, confirmUpdateProcess and
        // getCancellationPolicyCode all read this field.
        cancellation_policy_radio_group=(RadioGroup)findViewById(R.id.property_cancellation_policy);



        // Without the extra, the controls keep their layout defaults and selectedProperty stays
        // null.
        if(this.getIntent().getSerializableExtra("property")!=null)
        {
            fillAllFields();
        }

        // listener to currency btn
        currency_layout= (LinearLayout)findViewById(R.id.layout_edit_property_price_currency);
        currency_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only opens the currency picker dialog; nothing in this method reads a choice
                // back from it.
                FragmentManager fm= getSupportFragmentManager();
                CurrencySelectOneFragment dialogFragment = new CurrencySelectOneFragment();
                dialogFragment.show(fm,"Dialog Fragment");
            }
        });

        // register click event for the update button
        update_btn= (LinearLayout)findViewById(R.id.Layout_btn_update_basic_info);
        update_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does not send anything directly; sending happens only after
                // validation passes and the user confirms in the dialog.
                startUpdatePropertyProcess();
            }
        });
    }

    /**
     * Gives six icon TextViews the icon font so their text renders as glyphs. The typeface is
     * requested from IconFontManager.getIcons once for each view.
     */
    public void setIconsInLayout()
    {
        TextView day_price_icon, insurance_icon, electricity_fee_icon, cleaning_fee_icon,
                week_discount_icon, month_discount_icon;
        day_price_icon= (TextView)findViewById(R.id.icon_edit_property_day_price);
        insurance_icon=(TextView)findViewById(R.id.icon_edit_property_insurance);
        electricity_fee_icon=(TextView)findViewById(R.id.icon_edit_property_electricity_fee);
        cleaning_fee_icon=(TextView)findViewById(R.id.icon_edit_property_cleaning_fee);
        week_discount_icon=(TextView)findViewById(R.id.icon_property_week_discount);
        month_discount_icon=(TextView)findViewById(R.id.icon_property_month_discount);

        day_price_icon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf",this));
        insurance_icon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf",this));
        electricity_fee_icon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf",this));
        cleaning_fee_icon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf",this));
        week_discount_icon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf",this));
        month_discount_icon.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf",this));
    }

    public void fillAllFields()
    {
        // Reads the Property from the Intent again rather than receiving it from onCreate. It also
        // copies the currency into the static fields, so the request sends this currency unless
        // something else reassigns it.
        this.selectedProperty = (Property)this.getIntent().getSerializableExtra("property");
        currency_id = this.selectedProperty.property_currency_id;
        currency_title = this.selectedProperty.property_currency_title;

        // Only the value 1 turns the switch on; any other value, such as 0 or 2, leaves it off.
        if(this.selectedProperty.property_booking_pre_approve == 1)
        {
            pre_approve_switcher.setChecked(true);
        }
        else
        {
            pre_approve_switcher.setChecked(false);
        }

        // The same currency title labels the price, insurance, electricity and cleaning amounts.
        tv_property_currency.setText(this.selectedProperty.property_currency_title);
        tv_property_insurance_currency.setText(this.selectedProperty.property_currency_title);
        tv_property_electricity_currency.setText(this.selectedProperty.property_currency_title);
        tv_property_cleaning_currency.setText(this.selectedProperty.property_currency_title);

        // intValue truncates toward zero, so a stored 32.75 shows as 32. A later save then sends
        // the whole-number text the user sees.
        et_day_price.setText(""+this.selectedProperty.property_price.intValue()); //32.0 will be 32
        et_insurance.setText(""+this.selectedProperty.property_insurance.intValue());
        et_electricity_fee.setText(""+this.selectedProperty.property_electricity_fee.intValue());
        et_cleaning_fee.setText(""+this.selectedProperty.property_cleaning_fee.intValue());
        // Discounts are written as stored, with no conversion; goToPreviousActivity later parses
        // them back with Integer.valueOf.
        et_week_discount.setText("" + this.selectedProperty.property_week_discount);
        et_month_discount.setText(""+this.selectedProperty.property_month_discount);
        // The int policy becomes a string so it can be compared with "1", "2" and "3". For
        // example, a stored 2 becomes "2" and checks the second radio.
        setPropertyCancellationPolicy(""+this.selectedProperty.property_cancellation_policy);

        // Minimum nights is passed to the custom control unchanged.
        minimum_nights_control.setValues(this.selectedProperty.property_minimum_nights);
    }

    public void startUpdatePropertyProcess()
    {
        // initialize must run first, because validate and confirmUpdateProcess read the copied
        // fields rather than the views.
        initialize();
        if(validate())
        {
            confirmUpdateProcess();
        }
    }

    //region initialization
    String my_approve_status;
    /**
     * These fields are written only by initialize and are read by validate, the summary, getParams
     * and goToPreviousActivity. A resend from the error dialog or after re-login therefore sends
     * the same values without reading the views again.
     */
    int minimum_nights;
    String day_price_value;
    String insurance_value;
    RadioGroup cancellation_policy_radio_group;
    String cancellation_policy_id;
    String electricity_fee_value;
    String cleaning_fee_value;
    String week_discount_value;
    String month_discount_value;

    /**
     * Copies the current state of every control into the fields above, converting the switch to
     * "1" or "0". The text is taken exactly as typed, with no trimming, so a value of only spaces
     * is not empty for validate.
     */
    public void initialize()
    {
        if(pre_approve_switcher.isChecked())
        {
            my_approve_status="1";
        }
        else
        {
            my_approve_status="0";
        }

        day_price_value = et_day_price.getText().toString();
        insurance_value = et_insurance.getText().toString();
        electricity_fee_value = et_electricity_fee.getText().toString();
        cleaning_fee_value = et_cleaning_fee.getText().toString();
        week_discount_value = et_week_discount.getText().toString();
        month_discount_value  =et_month_discount.getText().toString();

        // Holds the checked radio's tag text, or "0" when none is checked.
        cancellation_policy_id = getCancellationPolicyCode();
        // Read here so validate can compare it as an int.
        this.minimum_nights = minimum_nights_control.getValues();
    }

    //endregion

    public boolean validate()
    {
        // The checks form an else-if chain, so at most one alert appears per attempt. The order
        // sets priority: an empty day price is reported first, then an unchecked policy, then
        // minimum nights below 1.
        String error_message="";
        boolean validation_result=true;

        if(day_price_value.isEmpty())
        {
            validation_result=false;
            error_message="فضلا حدد القيمة الايجارية لليلة الواحدة";
            // Besides the alert, the screen scrolls to the day price title so the user sees the
            // field being reported.
            MyHelper.showAlertMessage(PropertyEditPricesActivity.this, error_message);

            // move to this view
            MyHelper.scrollToView(scrollView, findViewById(R.id.title_property_day_price));

            // to always show keyboard when moving to view
            if(findViewById(R.id.txt_edit_property_day_price).requestFocus())
            {
                // requestFocus returns true when the field takes focus, and only then is the
                // keyboard mode switched to always visible. This replaces the hidden mode set in
                // onCreate for the rest of this screen's life.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
        else if (cancellation_policy_radio_group.getCheckedRadioButtonId()==-1)
        {
            // Checked on the live radio group, which matches the "0" code initialize stores when
            // nothing is selected.
            validation_result=false;
            error_message="قم باختيار أحد سياسات الالغاء لتطبيقها على اعلانك. يرجى مراجعة تفاصيل سياسات الالغاء جيداً قبل الاختيار";
            MyHelper.showAlertMessage(this,error_message);
            // move the scrollable view to the radio group
            MyHelper.scrollToView(scrollView, findViewById(R.id.title_property_cancellation_policy));
        }

        else if (this.minimum_nights < 1)
        {
            // For example, a control value of 0 fails here and scrolls to the minimum nights
            // title.
            validation_result=false;
            error_message="حدد أقل عدد من الليالي يمكن قبولها للحجز الواحد";
            MyHelper.showAlertMessage(this,error_message);
            // move the scrollable view to the minimum nights title
            MyHelper.scrollToView(scrollView, findViewById(R.id.title_property_minimum_nights));
        }
        // false means an alert has already been shown and confirmUpdateProcess will not run.
        return validation_result;
    }

    /**
     * Shared by confirmUpdateProcess and the network error handler; each assigns a new builder
     * before using it.
     */
    AlertDialog.Builder builder;
    public void confirmUpdateProcess()
    {
        // Builds a plain-text summary with one line per value. Amounts get currency_title
        // appended, and discounts get a percent sign.
        String property_data = "";
        if(my_approve_status.equals("1"))
        {
            property_data = property_data + " موافقتي ضرورية قبل اى حجز : نعم" + "\n";
        }
        else
        {
            property_data = property_data + " موافقتي ضرورية قبل اى حجز : لا" + "\n";
        }

        property_data = property_data + " أقل عدد ليالي : " +  this.minimum_nights + "\n";

        // On the submit path validate has already required a checked radio, so this line is always
        // present there.
        if(cancellation_policy_radio_group.getCheckedRadioButtonId()!=-1)
        {
            // get selected radio button from radioGroup
            int selected_radio_button_index=cancellation_policy_radio_group.getCheckedRadioButtonId();
            // find the radio button by returned id
            View r = cancellation_policy_radio_group.findViewById(selected_radio_button_index);
            // indexOfChild followed by getChildAt returns the same view r; the cast to RadioButton
            // needs that child to be a RadioButton.
            int policy_index=cancellation_policy_radio_group.indexOfChild(r);
            RadioButton temp= (RadioButton)cancellation_policy_radio_group.getChildAt(policy_index);

            // Shows the radio's visible label rather than the tag code that is actually sent.
            property_data = property_data + " سياسة الالغاء : " +  temp.getText() + "\n";
        }

        property_data = property_data + " سعر الليلة : " +  day_price_value + " " + currency_title + "\n";
        property_data = property_data + " التأمين المسترد : " +  insurance_value + " " + currency_title +"\n";
        property_data = property_data + " تكلفة الكهرباء لليوم : " +  electricity_fee_value +  " " + currency_title + "\n";
        property_data = property_data + " تكلفة النظافة للمرة : " +  cleaning_fee_value +  " " + currency_title + "\n";
        property_data = property_data + " خصم الاسبوع : " +  week_discount_value +  " % " + "\n";
        property_data = property_data + " خصم الشهر : " +  month_discount_value +  " % " + "\n";

        // build and show the alertDialog
        builder = new AlertDialog.Builder(this);
        builder.setTitle("فضلاً أكد العملية. جميع البيانات التالية سيتم تطبيقها على أى حجز جديد!");
        builder.setMessage(property_data);

        // Only this button sends the request. The negative button just closes the dialog and
        // leaves the form as it is.
        builder.setPositiveButton("نفذ التحديث", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                updatePropertyOnServer();
            }
        });
        builder.setNegativeButton("تراجع", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void updatePropertyOnServer()
    {
        // Both the success and error listeners dismiss this dialog before doing anything else, so
        // it is closed on every outcome Volley reports.
        final MyProgressDialog progressDialog = MyProgressDialog.show(this, "title", "message");
        // The endpoint comes from a string resource; the operation on the server is selected by
        // the "action" parameter in getParams.
        final String WebServiceUrl= this.getString(R.string.web_service_provider);

        StringRequest request = new StringRequest(Request.Method.POST, WebServiceUrl, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                progressDialog.dismiss();
                Log.d("request-response ", response);

                try
                {
                    JSONObject myJSON = new JSONObject(response);
                    // Success is the string "true" under "success". A missing key makes getString
                    // throw JSONException, which is caught below and only logged.
                    if(myJSON.getString("success").equals("true"))
                    {
                        String success_message = myJSON.getString("message");
                        Toast.makeText(PropertyEditPricesActivity.this, success_message, Toast.LENGTH_LONG).show();
                        goToPreviousActivity();
                    }
                    else
                    {
                        // on an auth error re-login in background and retry, otherwise show the error
                        JSONObject errorsObj = myJSON.getJSONObject("errors");
                        // An "auth" entry in the errors object starts a background re-login
                        // instead of showing a message.
                        if(errorsObj.has("auth"))
                        {
                            Log.d("request-trace", "invalid token ... will re-login in background");
                            MyHelper myHelper = new MyHelper();
                            // Uses the application context, so the re-login callback does not
                            // depend on this activity's context.
                            myHelper.doBackgroundLogin(getApplicationContext(), new MyHelper.VolleyCallback()
                            {
                                @Override
                                public void onSuccess(String response)
                                {
                                    Log.d("request-re-login-result", "+++++++++++++++++"+response+"+++++++++++++++++");
                                    try
                                    {
                                        JSONObject myJSON = new JSONObject(response);
                                        // if re-login succeeded, store the new user_token and retry
                                        if(myJSON.getString("success").equals("true"))
                                        {
                                            // The new token is saved before the resend because
                                            // getParams reads the token from vm when the new
                                            // request body is built. The resend opens a new
                                            // progress dialog and a new request.
                                            vm.saveSharedPreferences("user_token", myJSON.getString("user_token"));
                                            updatePropertyOnServer();
                                        }
                                        // if re-login failed => user doesnt exist ... logout and redirect to login
                                        else
                                        {
                                            // A failed re-login clears the stored user data,
                                            // closes this screen and opens the login screen.
                                            MyHelper.logUserOutAndClearData(getApplicationContext());
                                            finish();
                                            startActivity(new Intent(PropertyEditPricesActivity.this, AccountLoginActivity.class));
                                        }
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        else
                        {
                            String error_message="";
                            // Takes the first matching key in this fixed order. For example,
                            // errors containing both "price" and "insurance" show only the price
                            // message, and if no key matches an empty message is shown.
                            if(errorsObj.has("the_unit"))
                                error_message = errorsObj.getString("the_unit");
                            else if(errorsObj.has("price"))
                                error_message = errorsObj.getString("price");
                            else if(errorsObj.has("insurance"))
                                error_message = errorsObj.getString("insurance");
                            else if(errorsObj.has("electricity_fee"))
                                error_message = errorsObj.getString("electricity_fee");
                            else if(errorsObj.has("cleaning_fee"))
                                error_message = errorsObj.getString("cleaning_fee");
                            else if(errorsObj.has("week_discount"))
                                error_message = errorsObj.getString("week_discount");
                            else if(errorsObj.has("month_discount"))
                                error_message = errorsObj.getString("month_discount");
                            else if(errorsObj.has("booking_pre_approve"))
                                error_message = errorsObj.getString("booking_pre_approve");
                            else if(errorsObj.has("minimum_nights"))
                                error_message = errorsObj.getString("minimum_nights");
                            else if(errorsObj.has("cancellation_policy"))
                                error_message = errorsObj.getString("cancellation_policy");
                            else if(errorsObj.has("message"))
                                error_message = errorsObj.getString("message");

                            MyHelper.showAlertMessage(PropertyEditPricesActivity.this, error_message);
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Volley calls this on failures such as timeouts, no connection or a non-2xx
                // status. The single button resends with the same copied values; there is no
                // cancel button.
                Log.d("request-volley-response : ", error.toString());
                progressDialog.dismiss();
                builder = new AlertDialog.Builder(PropertyEditPricesActivity.this);
                builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");
                builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        updatePropertyOnServer();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                // Volley calls getParams when it builds the POST body, so the values come from the
                // fields at send time. The body has two form keys: "action" and "data", which
                // holds a JSON string.
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "property_update_prices_group");

                JSONObject data= new JSONObject();
                try
                {
                    // A fresh random value is generated each time the body is built, so two
                    // otherwise identical requests carry different data.
                    data.put("rand", MyHelper.generateRandomNumberForURL());
                    data.put("user_id", session.getUserID());
                    // Read from saved preferences on every build, which lets a resend after
                    // re-login pick up the newly stored token.
                    data.put("user_token", vm.retrieveSharedPreferences("user_token"));
                    // Concatenated to a string like the other numeric values, so every entry in
                    // data is sent as a JSON string.
                    data.put("property_id", ""+selectedProperty.property_id);

                    data.put("booking_pre_approve", my_approve_status);
                    data.put("cancellation_policy", cancellation_policy_id);
                    data.put("minimum_nights", ""+minimum_nights);

                    // Taken from the static field, not from selectedProperty.
                    data.put("currency", currency_id);
                    data.put("price", day_price_value);
                    data.put("insurance", insurance_value);
                    data.put("electricity_fee", electricity_fee_value);
                    data.put("cleaning_fee",cleaning_fee_value);
                    data.put("week_discount", week_discount_value);
                    data.put("month_discount",month_discount_value);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                params.put("data", data.toString());
                Log.d("request-params ", params.toString());
                return params;
            }

        };

        // Sets the initial timeout to 100000 ms (100 s) and keeps Volley's default retry count and
        // backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy( 100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The shared queue is obtained with the application context.
        MySingleton.getInstance(this.getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Copies the submitted values into selectedProperty so the caller gets the saved state back
     * without fetching it again. For example, a price of "32" becomes 32.0, and a discount of "10"
     * becomes 10.
     */
    public void goToPreviousActivity()
    {
        this.selectedProperty.property_currency_id = currency_id;
        this.selectedProperty.property_currency_title = currency_title;
        this.selectedProperty.property_price = Double.parseDouble(day_price_value);
        this.selectedProperty.property_insurance = Double.parseDouble(insurance_value);
        this.selectedProperty.property_electricity_fee = Double.parseDouble(electricity_fee_value);
        this.selectedProperty.property_cleaning_fee = Double.parseDouble(cleaning_fee_value);
        // Integer.valueOf accepts only whole-number text; "7.5" or an empty string throws
        // NumberFormatException.
        this.selectedProperty.property_week_discount = Integer.valueOf(week_discount_value);
        this.selectedProperty.property_month_discount = Integer.valueOf(month_discount_value);

        // Turns the "1" or "0" from initialize back into the int that fillAllFields compares with
        // 1.
        this.selectedProperty.property_booking_pre_approve = Integer.valueOf(my_approve_status);
        this.selectedProperty.property_minimum_nights = this.minimum_nights;
        // Parses the radio tag text. For example, a tag of "2" stores 2, which
        // setPropertyCancellationPolicy later maps back to the second radio.
        this.selectedProperty.property_cancellation_policy = Integer.valueOf(cancellation_policy_id);

        Intent returnIntent = new Intent();
        returnIntent.putExtra("property", this.selectedProperty);
        // Returns the updated Property under the same "property" key the screen was started with,
        // with RESULT_OK.
        setResult(RESULT_OK, returnIntent);
        finish();
    }
    // this will return "0" if no radio is selected.
    public String getCancellationPolicyCode()
    {
        if(cancellation_policy_radio_group.getCheckedRadioButtonId()!=-1)
        {
            // The code comes from the checked radio's tag in the layout.
            // setPropertyCancellationPolicy instead chooses a radio by view id, so a tag and its
            // id must describe the same policy for a loaded policy to be sent back unchanged.
            RadioButton r = (RadioButton)findViewById(cancellation_policy_radio_group.getCheckedRadioButtonId());

// get associated code
            return r.getTag().toString();
        }
        else
        {
            return "0";
        }
    }

    /**
     * Maps "1", "2" and "3" to three specific radios. Any other value, such as "0", clears the
     * group, so validate will block the update until a policy is chosen.
     */
    public void setPropertyCancellationPolicy(String policyId)
    {
        if(policyId.equals("1"))
        {
            RadioButton r1 = (RadioButton) findViewById(R.id.radio_policy_id_1);
            r1.setChecked(true);
        }
        else if(policyId.equals("2"))
        {
            RadioButton r1 = (RadioButton) findViewById(R.id.radio_policy_id_2);
            r1.setChecked(true);
        }
        else if(policyId.equals("3"))
        {
            RadioButton r1 = (RadioButton) findViewById(R.id.radio_policy_id_3);
            r1.setChecked(true);
        }
        else
        {
            // Looks the group up again by id; this is the same view held in
            // cancellation_policy_radio_group.
            RadioGroup rg = (RadioGroup) findViewById(R.id.property_cancellation_policy);
            rg.clearCheck();
        }

    }
}
