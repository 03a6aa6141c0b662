/*
 * Shows a radio list of currencies, preselected from PropertyEditPricesActivity.currency_id. On OK
 * it stores the picked id and its code in that activity's static currency_id and currency_title,
 * writes the code into four price labels of the host activity and closes. Cancel closes without
 * changing anything.
 */
package com.ralvolio.ralvolio_rental.AddProperty;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvolio.ralvolio_rental.PropertyEditPricesActivity;
import com.ralvolio.ralvolio_rental.R;

// pick the currency of the property prices (ids as in PropertyAddActivity.showCurrenciesSelector)
public class CurrencySelectOneFragment extends DialogFragment {
    View rootView;
    RadioGroup rg_currencies;
    TextView ok_btn;
    TextView cancel_btn;

    // the tag of each RadioButton is the currency id: "1" .. "4"
    final String[] codes = new String[]{"USD", "EUR", "EGP", "SAR"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_currency_select_one, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        rg_currencies = (RadioGroup) rootView.findViewById(R.id.rg_currencies);
        // tick the currency already set on the prices screen
        View current = rg_currencies.findViewWithTag(PropertyEditPricesActivity.currency_id);
        // findViewWithTag returns null when no button carries the stored id, so the instanceof
        // test leaves every button unticked in that case.
        if (current instanceof RadioButton) {
            ((RadioButton) current).setChecked(true);
        }

        ok_btn = (TextView) rootView.findViewById(R.id.select_currency_ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSelectedCurrency();
            }
        });

        cancel_btn = (TextView) rootView.findViewById(R.id.select_currency_cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return rootView;
    }

    private void saveSelectedCurrency() {
        // RadioGroup reports -1 when no button is checked, so OK only shows the toast until one is
        // picked.
        if (rg_currencies.getCheckedRadioButtonId() == -1) {
            Toast.makeText(getActivity(), "اختر العملة المناسبة من القائمة!!!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The button is found by its view id, then its tag, not its label, supplies the currency
        // id.
        RadioButton r = (RadioButton) rootView.findViewById(rg_currencies.getCheckedRadioButtonId());
        String id = r.getTag().toString();
        // The four setText calls below assume the host activity's layout holds all four currency
        // labels.
        PropertyEditPricesActivity.currency_id = id;
        // Integer.parseInt throws on a non-numeric tag, and an id outside 1..4 indexes past the
        // end of codes.
        PropertyEditPricesActivity.currency_title = codes[Integer.parseInt(id) - 1];

        ((TextView) getActivity().findViewById(R.id.txt_edit_property_currency)).setText(PropertyEditPricesActivity.currency_title);
        ((TextView) getActivity().findViewById(R.id.txt_edit_property_insurance_currency)).setText(PropertyEditPricesActivity.currency_title);
        ((TextView) getActivity().findViewById(R.id.txt_edit_property_electricity_currency)).setText(PropertyEditPricesActivity.currency_title);
        ((TextView) getActivity().findViewById(R.id.txt_edit_property_cleaning_currency)).setText(PropertyEditPricesActivity.currency_title);
        dismiss();
    }
}
