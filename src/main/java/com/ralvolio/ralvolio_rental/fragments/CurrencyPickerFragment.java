/*
 * Shows a dialog that loads the list of currencies from the web service and lets the user pick one
 * as the default. onCreateView hides the list, reads the stored default code and starts
 * getCurrenciesList, which fills a RadioGroup when the response arrives. The `loading` flag is
 * true from the start of the request until its response or error. While it is true, Cancel and OK
 * do nothing. setDefaultCurrency later reads the checked button's text and tag back into the
 * shared preferences.
 */
package com.ralvolio.ralvolio_rental.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvolio.ralvolio_rental.MyHelper;
import com.ralvolio.ralvolio_rental.MyProgressDialog;
import com.ralvolio.ralvolio_rental.MySingleton;
import com.ralvolio.ralvolio_rental.R;
import com.ralvolio.ralvolio_rental.ValuesManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyPickerFragment extends DialogFragment {


    View rootView;
    LinearLayout layout_loader;
    LinearLayout ll;
    ScrollView layout_currencies;
    /**
     * Set true when the request starts and false in both the response and error listeners. The two
     * button listeners check it.
     */
    boolean loading=false;
    String json_string;
    JSONObject jsonobject;
    JSONArray currenciesArray;
    /**
     * Stays null until a successful response builds it. setDefaultCurrency checks for null before
     * reading it.
     */
    RadioGroup rg;
    ValuesManager vm;
    String default_currency_title;
    String default_currency_code;
    int dpAsPixels;
    float scale;

    public CurrencyPickerFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_currency_picker, container, false);

        // A window feature has to be requested before the dialog's content is set, so this runs
        // here rather than after the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);



        //get display density
        scale = getResources().getDisplayMetrics().density;
        // Converts 1dp to pixels, rounded to nearest. For example, density 1.5 gives 1.5 + 0.5 =
        // 2, and density 2.0 gives 2.5, which truncates to 2.
        dpAsPixels = (int) (1 * scale + 0.5f);
        // get views
        ll=(LinearLayout)rootView.findViewById(R.id.currenciesLinearLayout);
        layout_loader=(LinearLayout)rootView.findViewById(R.id.lo_loader);
        layout_currencies=(ScrollView)rootView.findViewById(R.id.lo_currency_select);

        // The list stays hidden and the loader layout stays visible until a response arrives.
        // After an error, this state remains.
        layout_currencies.setVisibility(View.GONE);

        vm=new ValuesManager(getActivity(),getActivity().getString(R.string.saved_values_file_name));
        default_currency_title=vm.retrieveSharedPreferences("default_currency_title");
        // The code is compared with each currency's code when the radio buttons are built, so the
        // current default is pre-checked.
        default_currency_code=vm.retrieveSharedPreferences("default_currency_code");

        getCurrenciesList();

        TextView tv_cancel=(TextView)rootView.findViewById(R.id.select_currency_cancel_btn);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because setCancelable(false) blocks back and outside touches, this button is the
                // dialog's only way out. It does nothing while the request is in flight.
                if (!loading)
                dismiss();

            }
        });

        TextView tv_ok=(TextView)rootView.findViewById(R.id.select_currency_ok_btn);
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading)
                    setDefaultCurrency();
            }
        });


        // Stops back presses and outside touches from dismissing the dialog, so it closes only
        // through Cancel or through OK's path.
        setCancelable(false);


        return rootView;
    }

    /**
     * Saves the checked currency and then reloads the host screen or closes the dialog. Without a
     * group, or with nothing checked, it shows a toast and returns without saving.
     */
    private void setDefaultCurrency()
    {
        if (rg == null || rg.getCheckedRadioButtonId() == -1) {
            Toast.makeText(getActivity(), "اختر العملة المناسبة من القائمة!!!", Toast.LENGTH_SHORT).show();
            return;
        }
        int checked_radio=rg.getCheckedRadioButtonId();
        // The title is taken from the button text and the code from its tag. getCurrenciesList
        // sets both for each button.
        RadioButton rb=(RadioButton) rootView.findViewById(checked_radio);

        vm.saveSharedPreferences("default_currency_title",rb.getText().toString());
        vm.saveSharedPreferences("default_currency_code",rb.getTag().toString());
        Toast.makeText(getActivity(),"تم تغيير العملة الي "+rb.getText(),Toast.LENGTH_SHORT).show();
        // Any host other than FormSearchActivity is finished and started again with its own
        // intent, so it is rebuilt and picks up the new saved values. FormSearchActivity only has
        // the dialog dismissed.
        if (!getActivity().getClass().getSimpleName().equals("FormSearchActivity")) {

        getActivity().finish();
        getActivity().startActivity(getActivity().getIntent());
        }
        else
        {
            dismiss();
        }


    }
    /**
     * Sends a POST through the shared Volley queue and builds the radio list on the main thread
     * when the response arrives. The progress dialog is dismissed in both outcomes.
     */
    private void getCurrenciesList()
    {
        loading=true;


        final MyProgressDialog progressDialog =MyProgressDialog.show(getActivity(), "title", "message");
        String url = getString(R.string.web_service_provider);
        Log.d("request-url", url+"?x=getCurrenciesList");
        StringRequest myReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("request-response", response);
                        loading=false;
                        progressDialog.dismiss();
                        // The loader is swapped for the list before parsing. If `success` is not
                        // "true", the list is shown empty, rg stays null, and OK then only shows
                        // the selection toast.
                        layout_loader.setVisibility(View.GONE);
                        layout_currencies.setVisibility(View.VISIBLE);
                        json_string = response;
                        try {
                            jsonobject = new JSONObject(json_string);

                            if (jsonobject.getString("success").equals("true")) {


                                currenciesArray=jsonobject.getJSONArray("currencies");

                                RadioButton[] rb = new RadioButton[currenciesArray.length()];
                                rg = new RadioGroup(getActivity());
                                rg.setOrientation(RadioGroup.VERTICAL);
                                rg.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                                ll.addView(rg);




                                // Each entry supplies `currency_title` and `currency_code`. The
                                // code is stored as both hint and tag, and the tag is what
                                // setDefaultCurrency saves. A missing key throws JSONException,
                                // which stops the loop, so buttons added before that point stay in
                                // the group.
                                for (int i = 0;i < currenciesArray.length();i++)

                                {
                                    String temp_name=currenciesArray.getJSONObject(i).getString("currency_title");
                                    String temp_code=currenciesArray.getJSONObject(i).getString("currency_code");
                                    rb[i]  = new RadioButton(getActivity());
                                    rg.addView(rb[i]); //the RadioButtons are added to the radioGroup instead of the layout
                                    rb[i].setText(temp_name);
                                    rb[i].setHint(temp_code);
                                    rb[i].setTag(temp_code);
                                    // Only a button whose code equals the stored default is
                                    // checked. If nothing matches, for example when no default is
                                    // stored, no button starts checked.
                                    if(temp_code.equals(default_currency_code)){
                                        rb[i].setChecked(true);
                                    }

                                }


                            }
                            else
                            {
                                Toast.makeText(getActivity(),"حدث خطأ غير مقصود... نرجو المحاولة لاحقاً",Toast.LENGTH_SHORT).show();
                            }



                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The loader stays visible and the list stays hidden, but clearing the
                        // flag lets Cancel close the dialog.
                        loading=false;
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(),"حدث خطأ ما .. نأسف لذلك",Toast.LENGTH_SHORT).show();
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> map = new HashMap<String, String>();
                map.put("action", "get_currencies_list");
                JSONObject user_data=new JSONObject();
                try {
                    user_data.put("rand",MyHelper.generateRandomNumberForURL());}
                catch (JSONException e){e.printStackTrace();}
                map.put("data", user_data.toString());
                Log.d("request-params ", String.valueOf(map.toString()));
                return map;
            }
        };

        // Each attempt may wait 100000 ms (100 s) before timing out. Volley's default retry count
        // and backoff multiplier apply.
        myReq.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(getActivity()).addToRequestQueue(myReq);
    }

}
