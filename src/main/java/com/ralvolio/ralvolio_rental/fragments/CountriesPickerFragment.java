/*
 * Fetches a country list from the web service and builds it as tappable rows inside a dialog, then
 * writes the chosen country back into the host activity. onCreateView widens the dialog, computes
 * a one-dp pixel unit and starts getCountries. The Volley response listener then fills
 * childrenLinearLayout with a row, a separator and a phone-code cell for each country. A row click
 * stores the country id in a static field of AccountCreateActivity or AccountInfoEditActivity,
 * fills the host's name and phone-code fields, clears its phone field and closes the dialog. A
 * progress dialog covers the request and is dismissed on success, on a non-true success flag and
 * on a network error.
 */
package com.ralvolio.ralvolio_rental.fragments;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvolio.ralvolio_rental.AccountCreateActivity;
import com.ralvolio.ralvolio_rental.AccountInfoEditActivity;
import com.ralvolio.ralvolio_rental.MyHelper;
import com.ralvolio.ralvolio_rental.MyProgressDialog;
import com.ralvolio.ralvolio_rental.MySingleton;
import com.ralvolio.ralvolio_rental.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountriesPickerFragment extends DialogFragment {

    String current_parent;
    LinearLayout childrenLinearLayout;
    JSONArray childrenArray;
    View rootView;
    /**
     * Pixel size of one dp, rounded; most margins, paddings and the corner radius below are
     * multiples of it.
     */
    int dpAsPixels;
    float scale;
    LinearLayout.LayoutParams LayoutParamsSeparator;
    /**
     * One LayoutParams object shared by every name and phone-code TextView; each use sets the same
     * rightMargin, so the shared instance keeps a single value.
     */
    LinearLayout.LayoutParams LayoutParamsView;
    LinearLayout.LayoutParams LayoutParamsSon;
    /**
     * Holds the most recent parsed response; json_string keeps its raw text.
     */
    JSONObject jsonobject;
    String json_string;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_countries_picker, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // set dialog width
        Dialog dialog = getDialog();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        // Copies the existing window attributes so only width and height change: the dialog spans
        // the screen width and wraps its content height.
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(params);

        //set view values
        this.scale = getResources().getDisplayMetrics().density;
        // Rounds density to whole pixels: density 1.5 gives 1.5 + 0.5 = 2.0, so 2 px, and density
        // 0.75 gives 1.25, so 1 px.
        this.dpAsPixels = (int) (1 * this.scale + 0.5f);

        LayoutParamsView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        childrenLinearLayout = (LinearLayout) rootView.findViewById(R.id.childrenLinearLayout);
        // Rows are added later from the response callback, so the view is first returned with an
        // empty list container.
        getCountries();

        return rootView;
    }

    private void getCountries() {
        // Shown before the request is queued and closed from the callbacks below.
        final MyProgressDialog pd = MyProgressDialog.show(getActivity(), "title", "message");
        String web_service_provider = getString(R.string.web_service_provider);
        Log.d("request-url", web_service_provider + "?x=getCounties");
        // POSTs to the service base URL; the action travels in the form parameters from getParams,
        // not in the query string logged above.
        StringRequest postRequest = new StringRequest(Request.Method.POST, web_service_provider,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        json_string = response;
                        String success;
                        try {
                            jsonobject = new JSONObject(json_string);
                            Log.d("request-response", jsonobject.toString(4));
                            // getString throws JSONException if success is missing; any value
                            // other than the string true takes the no-results branch.
                            success = jsonobject.getString("success");
                            // If the response was successful
                            if ( "true".equals(success)) {
                                current_parent ="0";
                                childrenArray = jsonobject.getJSONArray("countries");
                                // Clears earlier rows so a repeated response replaces the list
                                // instead of appending a second copy.
                                childrenLinearLayout.removeAllViews();
                                GradientDrawable gd = new GradientDrawable();
                                gd.setColor(getResources().getColor(R.color.location_btn)); // Changes this drawbale to use a single color instead of a gradient
                                gd.setCornerRadius(2 * dpAsPixels);
                                gd.setStroke(1, getResources().getColor(R.color.location_btn_border));
                                //loop for each child location result

                                for (int i = 0; i < childrenArray.length(); i++) {
                                    // Every field is read with getString, so a missing key in any
                                    // entry throws and stops building the rest of the rows.
                                    String location_id = childrenArray.getJSONObject(i).getString("country_id");
                                    final String country_phone_code = childrenArray.getJSONObject(i).getString("phonecode");
                                    String location_name;
                                    // Uses country_name and falls back to country_name_en only
                                    // when country_name is an empty string.
                                    if(!childrenArray.getJSONObject(i).getString("country_name").equals("")){
                                        location_name = childrenArray.getJSONObject(i).getString("country_name");
                                    }
                                    else{
                                        location_name = childrenArray.getJSONObject(i).getString("country_name_en");
                                    }

                                    // Row container: a horizontal layout whose two children split
                                    // the width by weight, 0.8 for flag and name and 0.2 for the
                                    // phone code.
                                    LinearLayout son = new LinearLayout(getActivity());
                                    son.setOrientation(LinearLayout.HORIZONTAL);
                                    LayoutParamsSon = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                    LayoutParamsSon.weight = (float) .7;
                                    LayoutParamsSon.bottomMargin = dpAsPixels * 1;
                                    son.setGravity(Gravity.CENTER_VERTICAL);
                                    son.setLayoutParams(LayoutParamsSon);
                                    childrenLinearLayout.addView(son);


                                    /********* flag and name *************/
                                    LinearLayout flagLayout = new LinearLayout(getActivity());
                                    flagLayout.setOrientation(LinearLayout.HORIZONTAL);
                                    LinearLayout.LayoutParams LayoutParamsflag = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                                    LayoutParamsflag.weight = (float) .8;
                                    flagLayout.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                                    flagLayout.setLayoutParams(LayoutParamsflag);
                                    son.addView(flagLayout);

                                    String image_name = childrenArray.getJSONObject(i).getString("country_flag");
                                    //make imageview and add image to it and add it to son

                                    ImageView img = new ImageView(getActivity());
                                    // Pads 10 dp on the left, top and bottom and nothing on the
                                    // right; at density 2 that is 20 px.
                                    img.setPadding(10 * dpAsPixels, 10 * dpAsPixels, 0 * dpAsPixels, 10 * dpAsPixels);
                                    String mDrawableName = "@drawable/"+image_name;
                                    // The type argument is null, so the drawable type comes from
                                    // the "@drawable/" prefix built above; country_flag must name
                                    // a drawable in this app's package.
                                    int resID = getResources().getIdentifier(mDrawableName , null, getActivity().getPackageName());
                                    Drawable res = getResources().getDrawable(resID);
                                    img.setImageDrawable(res);
                                    flagLayout.addView(img);


                                    // Final copies let the click listener capture this iteration's
                                    // id and name.
                                    final String location_id_f = location_id;
                                    final String location_name_f = location_name;
                                    son.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Only these two host classes receive the id; any
                                            // other host still gets its name, code and phone
                                            // fields updated.
                                            if(getActivity().getClass().getSimpleName().equals("AccountCreateActivity"))
                                                AccountCreateActivity.country_id =location_id_f;
                                            else if(getActivity().getClass().getSimpleName().equals("AccountInfoEditActivity"))
                                                AccountInfoEditActivity.country_id =location_id_f;

                                            ((TextView) getActivity().findViewById(R.id.country_name_field)).setText(location_name_f);
                                            ((TextView) getActivity().findViewById(R.id.country_phone_code_field)).setText("+"+country_phone_code);
                                            ((EditText) getActivity().findViewById(R.id.phone_field)).setText("");
                                            dismiss();
                                        }
                                    });


                                    TextView values = new TextView(getActivity());
                                    values.setText(location_name);
                                    values.setTextSize(15);
                                    values.setPadding(0, dpAsPixels * 4, 0, 0);
                                    values.setTextColor(getResources().getColor(R.color.calendar_day_txt));
                                    LayoutParamsView.rightMargin = 5 * dpAsPixels;
                                    values.setLayoutParams(LayoutParamsView);
                                    flagLayout.addView(values);


                                    /********* line separator *************/
                                    LinearLayout separator = new LinearLayout(getActivity());
                                    separator.setOrientation(LinearLayout.HORIZONTAL);
                                    separator.setBackgroundColor(getResources().getColor(R.color.locationButton));
                                    // A full-width strip 1 px high, added after each row so it
                                    // sits between consecutive countries.
                                    LayoutParamsSeparator = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                                    separator.setGravity(Gravity.CENTER_VERTICAL);
                                    separator.setLayoutParams(LayoutParamsSeparator);
                                    childrenLinearLayout.addView(separator);


                                    /********* phone code *************/
                                    LinearLayout phoneCodeLayout = new LinearLayout(getActivity());
                                    phoneCodeLayout.setOrientation(LinearLayout.HORIZONTAL);
                                    LinearLayout.LayoutParams LayoutParamsPhone = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                                    LayoutParamsPhone.weight = (float) .2;
                                    phoneCodeLayout.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                                    phoneCodeLayout.setLayoutParams(LayoutParamsPhone);
                                    son.addView(phoneCodeLayout);
                                    //add countries code
                                    if(!location_id.equals(location_name)){
                                        TextView country_phone_code_txt = new TextView(getActivity());
                                        country_phone_code_txt.setText("+"+country_phone_code);
                                        country_phone_code_txt.setTextSize(15);
                                        country_phone_code_txt.setPadding(0, dpAsPixels * 4, 0, 0);
                                        country_phone_code_txt.setTextColor(getResources().getColor(R.color.light_gray));
                                        LayoutParamsView.rightMargin = 5 * dpAsPixels;
                                        country_phone_code_txt.setLayoutParams(LayoutParamsView);
                                        phoneCodeLayout.addView(country_phone_code_txt);
                                    }


                                }

                                // Closed only after every row has been built.
                                pd.dismiss();
                            }
                            else {
                                pd.dismiss();
                                // A non-true success flag closes the progress dialog and shows a
                                // short toast instead of rows.
                                Toast.makeText(getActivity(), "لا يوجد مواقع فرعية", Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // On malformed JSON only the stack trace is printed, and any rows
                            // built before the failure stay on screen.
                            e.printStackTrace();
                        }


                    }

                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Error handling
                        pd.dismiss();
                        // Network or server failures close the progress dialog and show a short
                        // error toast, leaving the list as it was.
                        Toast.makeText(getActivity(), "حدث خطأ ما .. نأسف لذلك", Toast.LENGTH_SHORT).show();

                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("action", "get_countries_list");
                params.put("rand", MyHelper.generateRandomNumberForURL());

                return params;
            }

        };



        // Allows 100000 ms per attempt, with Volley's default retry count and backoff multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The application context is passed so the queue lookup is not tied to this fragment's
        // activity.
        MySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(postRequest);

    }

}
