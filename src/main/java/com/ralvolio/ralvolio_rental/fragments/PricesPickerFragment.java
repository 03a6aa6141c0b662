/*
 * Shows a dialog for picking a price range on a range seek bar whose upper bound depends on the
 * stored default currency. The bar's listener keeps the static price_string, minimum_price and
 * maximum_price in step with the thumbs. OK writes them to the shared preferences and then updates
 * the host: it relabels a checkbox on FormSearchActivity or restarts MainActivity. Cancel unchecks
 * that checkbox on FormSearchActivity. Because the three fields are static, they outlive the
 * dialog and are shared by every instance.
 */
package com.ralvolio.ralvolio_rental.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralvolio.ralvolio_rental.R;
import com.ralvolio.ralvolio_rental.ValuesManager;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

public class PricesPickerFragment extends DialogFragment {

    View rootView;
    TextView ok_btn, cancel_btn;
    CrystalRangeSeekbar priceRangeSeekBar;
    ValuesManager vm;
    public String stord_currency_code, stord_currency_title;
    /**
     * Static, so values picked in one dialog remain visible to later instances and to other
     * classes until the listener overwrites them.
     */
    public static String price_string, minimum_price = "", maximum_price = "";

    public PricesPickerFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_prices_picker, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog do not close it, so the user leaves through OK or Cancel and
        // their host updates run.
        getDialog().setCanceledOnTouchOutside(false);

        vm = new ValuesManager(getActivity(), getString(R.string.saved_values_file_name));
        stord_currency_title = vm.retrieveSharedPreferences("default_currency_title");
        stord_currency_code = vm.retrieveSharedPreferences("default_currency_code");
        // An empty stored code means no currency was saved; both the title and the code then fall
        // back to US dollars, whatever title was stored.
        if(stord_currency_code.equals("")){
            stord_currency_title = "دولار أمريكي";
            stord_currency_code = "USD";
        }

        priceRangeSeekBar = (CrystalRangeSeekbar) rootView.findViewById(R.id.priceRangeSeekBar);
        // Must run after the bar is found and after the currency is resolved, since the bounds
        // depend on the code.
        setMaxMinChoices();
        final TextView prices =  (TextView) rootView.findViewById(R.id.txt_price_indicator);
        priceRangeSeekBar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {

            // The bar's range is set reversed, so the lower price comes in as maxValue
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                // With the reversal, thumbs reported as maxValue 100 and minValue 300 give
                // minimum_price "100" and maximum_price "300".
                price_string = "السعر من : " + maxValue + " ولا يتخطى : " + minValue + " " + stord_currency_title;
                prices.setText(price_string);
                minimum_price = "" + maxValue;
                maximum_price = "" + minValue;
            }
        });


        ok_btn = (TextView) rootView.findViewById(R.id.select_cat_ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves to preferences first, so the MainActivity restart below reads the new
                // range.
                savePricesValues();
                // The host is chosen by its simple class name. For any other host, the values are
                // only saved and the dialog is closed.
                if(getActivity().getClass().getSimpleName().equals("FormSearchActivity") ){
                    CheckBox cb_set_prices = (CheckBox) getActivity().findViewById(R.id.cb_set_prices);
                    // The host layout must contain cb_set_prices; its label becomes the latest
                    // range text.
                    cb_set_prices.setText(price_string);
                } else if (getActivity().getClass().getSimpleName().equals("MainActivity")) {
                    getActivity().finish();
                    getActivity().startActivity(getActivity().getIntent());
                }
                PricesPickerFragment.this.dismiss();
            }
        });


        cancel_btn = (TextView) rootView.findViewById(R.id.select_cat_cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the preferences untouched and unchecks the box, so the search form
                // does not claim a range that was never saved.
                if(getActivity().getClass().getSimpleName().equals("FormSearchActivity")){
                    CheckBox cb_set_prices = (CheckBox) getActivity().findViewById(R.id.cb_set_prices);
                    cb_set_prices.setChecked(false);
                }
                PricesPickerFragment.this.dismiss();
            }
        });


        return rootView;
    }

    /**
     * Sets the upper bound through setMinValue and 0 through setMaxValue, which produces the
     * reversed bar: 500 for USD and EUR, 5000 for SAR, 9990 for EGP. Any other code leaves the
     * bar's own defaults.
     */
    public void setMaxMinChoices(){
        if(stord_currency_code.equals("USD")){
            priceRangeSeekBar.setMaxValue(0f);
            priceRangeSeekBar.setMinValue(500f);
        } else if(stord_currency_code.equals("SAR")){
            priceRangeSeekBar.setMaxValue(0f);
            priceRangeSeekBar.setMinValue(5000f);
        }else if(stord_currency_code.equals("EGP")){
            priceRangeSeekBar.setMaxValue(0f);
            priceRangeSeekBar.setMinValue(9990f);
        }else if(stord_currency_code.equals("EUR")){
            priceRangeSeekBar.setMaxValue(0f);
            priceRangeSeekBar.setMinValue(500f);
        }
    }

    /**
     * Stores the bounds as strings, plus a set_price_range flag of "true" that marks a range as
     * chosen for readers of these preferences.
     */
    public void savePricesValues(){
        vm.saveSharedPreferences("max_price", maximum_price);
        vm.saveSharedPreferences("min_price", minimum_price);
        vm.saveSharedPreferences("set_price_range", "true");
    }
}
