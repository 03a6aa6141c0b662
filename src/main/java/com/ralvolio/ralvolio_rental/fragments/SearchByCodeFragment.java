/*
 * Asks for a unit code in a dialog and, when the code is not blank, opens MainActivity with a
 * "searchByCode" flag and the trimmed code as "property_id" extras.
 */
package com.ralvolio.ralvolio_rental.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvolio.ralvolio_rental.MainActivity;
import com.ralvolio.ralvolio_rental.R;

public class SearchByCodeFragment extends DialogFragment {

    View rootView;
    EditText unit_code;
    Button search_by_code_btn;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_search_by_code, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        unit_code = (EditText) rootView.findViewById(R.id.et_property_code);

        search_by_code_btn = (Button) rootView.findViewById(R.id.btn_search_by_code);
        search_by_code_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSearchByCode();
            }
        });

        return rootView;
    }

    public void doSearchByCode(){

        // Because of the trim, a field holding only spaces is rejected with a toast, and no
        // activity is started.
        if(unit_code.getText().toString().trim().equals("")){
            Toast.makeText(getActivity(), "ادخل كود الوحدة", Toast.LENGTH_LONG).show();
        }else {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("searchByCode", "yes");
            // The same trimmed text is passed, so " A12 " arrives as "A12". The dialog itself is
            // not dismissed here.
            intent.putExtra("property_id", unit_code.getText().toString().trim());
            startActivity(intent);
        }
    }
}
