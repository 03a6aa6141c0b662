/*
 * Shows a dialog for setting a custom price on a chosen date or date range of one property, then
 * sends that price to the web service. onCreateView reads the property, user and date arguments,
 * fills the date labels, and wires the button so that a non-empty price calls
 * updatePricesOnServer. That method posts a Volley request whose body is built from the fields and
 * the saved token each time the request is sent. On success it closes the dialog and recreates the
 * host; on an auth error it logs in again in the background, saves the new token and resends; on a
 * network error it offers a retry that resends.
 */
package com.ralvolio.ralvolio_rental.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvolio.ralvolio_rental.AccountLoginActivity;
import com.ralvolio.ralvolio_rental.IconFontManager;
import com.ralvolio.ralvolio_rental.MyHelper;
import com.ralvolio.ralvolio_rental.MyProgressDialog;
import com.ralvolio.ralvolio_rental.MySingleton;
import com.ralvolio.ralvolio_rental.R;
import com.ralvolio.ralvolio_rental.ValuesManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be created with an arguments bundle holding property_id, user_id, user_token,
 * dates_as_string, start_date and end_date, because onCreateView reads all six without a null
 * check on the bundle.
 */
public class PriceSetterFragment extends DialogFragment {

    View rootView;
    IconFontManager iconFontManager;
    ValuesManager vm;
    EditText et_custom_price;
    Button set_custom_price_btn;
    public AlertDialog.Builder builder;
    /**
     * Copied from the arguments in onCreateView; getParams reads them again each time a request
     * body is built.
     */
    String user_id, user_token, property_id, dates_str, range_start_date, range_end_date;


    public PriceSetterFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_price_setter, container, false);

        // requestFeature only works before the window content is set, and the DialogFragment sets
        // that content after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        vm = new ValuesManager(getActivity(), getString(R.string.saved_values_file_name));
        iconFontManager = new IconFontManager();
        TextView ico_date_a = (TextView) rootView.findViewById(R.id.ico_date_a);
        // The date icon label needs the icon font, or its glyph will not render.
        Typeface date_icon = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", getActivity());
        ico_date_a.setTypeface(date_icon);

        property_id = getArguments().getString("property_id");
        user_id = getArguments().getString("user_id");
        user_token = getArguments().getString("user_token");
        dates_str = getArguments().getString("dates_as_string");
        range_start_date = getArguments().getString("start_date");
        range_end_date = getArguments().getString("end_date");

        TextView tv_date_a = (TextView) rootView.findViewById(R.id.tv_date_a);
        TextView tv_date_b = (TextView) rootView.findViewById(R.id.tv_date_b);

        // end_date must not be null. An empty end_date marks a single day: the prefixed text is
        // replaced by the bare date, and the second label is hidden while keeping its space.
        tv_date_a.setText("من " + range_start_date);
        if (range_end_date.equals("")){
            tv_date_b.setVisibility(View.INVISIBLE);
            tv_date_a.setText(range_start_date);
        } else {
            tv_date_b.setText("الي " + range_end_date);
        }


        et_custom_price = (EditText) rootView.findViewById(R.id.et_custom_price);
        set_custom_price_btn = (Button) rootView.findViewById(R.id.btn_set_custom_price);
        set_custom_price_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected here; any other text is sent as typed, and the
                // server's errors decide whether it is valid.
                if(!et_custom_price.getText().toString().equals("")){
                    updatePricesOnServer();
                } else {
                    Toast.makeText(getActivity(), "فضلاً أدخل السعر المرغوب", Toast.LENGTH_SHORT).show();
                }
            }
        });


        return rootView;
    }


    // Method to update the custom price of the selected dates on the server ------------------------------------
    public void updatePricesOnServer(){
        // Both listeners dismiss this progress dialog, and each resend shows a new one.
        final MyProgressDialog dialog = MyProgressDialog.show(getActivity(),  "title", "message");
        String url = getString(R.string.web_service_provider);
        // Sends a POST to the web service URL; the form body comes from getParams below.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url
                , new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                if (getActivity() == null) return; // the owner left the screen before the reply
                Log.d("request-response", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                        // getString also turns a JSON boolean into the text "true", so the flag
                        // passes whether the server sends a string or a boolean.
                        if(jsonObject.getString("success").equals("true")){
                            String message = jsonObject.getString("message");
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            // The dialog is closed before the host is recreated, so the host
                            // reloads and shows the new prices.
                            PriceSetterFragment.this.dismiss();
                            getActivity().recreate();

                        }else {
                            // A failure reply must carry an errors object. Without one, the
                            // JSONException is only logged; the progress dialog is already gone,
                            // so nothing is shown.
                            JSONObject errors = jsonObject.getJSONObject("errors");
                            // An auth key means the token was refused. The background login's
                            // result decides whether to resend or to log the user out.
                            if(errors.has("auth")){
                                Log.d("request-trace", "invalid token ... will re-login in background");
                                MyHelper helper = new MyHelper();
                                helper.doBackgroundLogin(getActivity(), new MyHelper.VolleyCallback() {
                                    @Override
                                    public void onSuccess(String result) {
                                        Log.d("request-re-login-result", "+++++++++++++++++" +result+ "+++++++++++++++++");
                                        // The re-login answers asynchronously, so the host may be
                                        // gone by now even though the first reply found it.
                                        if (getActivity() == null) return;
                                        try {
                                            JSONObject jsonObject = new JSONObject(result);
                                            if(jsonObject.getString("success").equals("true")){
                                                // The new token is saved before resending because
                                                // getParams reads the token from preferences, not
                                                // from the field.
                                                vm.saveSharedPreferences("user_token", jsonObject.getString("user_token"));
                                                updatePricesOnServer();
                                            } else {
                                                // If re-login fails, the stored session is cleared,
                                                // the current screen is closed and the login screen
                                                // is opened.
                                                MyHelper.logUserOutAndClearData(getActivity());
                                                getActivity().finish();
                                                startActivity(new Intent(getActivity(), AccountLoginActivity.class));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                // The first key found, in the order the_unit, custom_price, edit,
                                // supplies the text. If none of them is present, the alert is
                                // shown with an empty message.
                                String msg = "";
                                if (errors.has("the_unit")){
                                    msg = errors.getString("the_unit");
                                }else if(errors.has("custom_price")){
                                    msg = errors.getString("custom_price");
                                }else if(errors.has("custom_price")){
                                    msg = errors.getString("custom_price");
                                } else if(errors.has("edit")){
                                    msg = errors.getString("edit");
                                }
                                MyHelper.showAlertMessage(getActivity(), msg);
                            }
                        }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Called after the retry policy's attempts are used up or on a network failure.
                Log.d("request-volley-error", error.toString());
                dialog.dismiss();
                if (getActivity() == null) return;
                // Volley Error
                builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");
                builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Retrying builds a fresh request, so it picks up the current price text
                        // and the currently saved token.
                        updatePricesOnServer();
                    }
                });
                builder.create().show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The server reads the endpoint from action and all values from one JSON string
                // under data. Any null value, such as a missing argument, is left out of that JSON
                // by put.
                Map<String, String>  params = new HashMap<>();
                params.put("action", "property_set_custom_price");
                JSONObject Data = new JSONObject();
                try {
                    Data.put("user_id", user_id);
                    Data.put("user_token", vm.retrieveSharedPreferences("user_token")); // the saved one: a re-login renews it
                    Data.put("property_id", property_id);
                    Data.put("custom_price", et_custom_price.getText().toString());
                    Data.put("dates", dates_str);
                    Data.put("start", range_start_date);
                    Data.put("end", range_end_date);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("data", Data.toString());
                Log.d("request-params ", params.toString());
                return params;
            }
        };
        // Add the request to the Volley RequestQueue.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        // The request is queued on the shared queue. Its initial timeout of 100000 ms, about 100
        // seconds, gives a slow server time to answer before the error listener's retry dialog
        // appears.
        MySingleton.getInstance(getActivity()).addToRequestQueue(postRequest);
    }


}
