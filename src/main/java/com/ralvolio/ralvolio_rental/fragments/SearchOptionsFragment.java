package com.ralvolio.ralvolio_rental.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvolio.ralvolio_rental.R;
import com.ralvolio.ralvolio_rental.ValuesManager;

import java.util.ArrayList;

/**
 * Checkbox dialog for search options. Checked options are saved under "search_options_IDs" as
 * comma-separated resource entry names, and OK restarts the host activity.
 */
public class SearchOptionsFragment extends DialogFragment {

    View rootView;
    TextView ok_btn, cancel_btn, catTXT;
    String IDs, Names, moreParams;
    ArrayList<String> selected_options_IDs;
    ArrayList<String> selected_options_names;
    ArrayList<View> allViewsWithinMyTopView;

    ValuesManager vm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_search_options, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        vm = new ValuesManager(getActivity(), getString(R.string.saved_values_file_name));

        Names = "";
        IDs = "";
        selected_options_IDs = new ArrayList<>();
        selected_options_names = new ArrayList<>();

        // check if there is stored property options
        displayStoredSearchData();

        final LinearLayout optionsLayout = (LinearLayout) rootView.findViewById(R.id.lo_search_options);

        // collect all the layout views in my top view
        allViewsWithinMyTopView = getAllChildren(optionsLayout);

        for(View v: allViewsWithinMyTopView){

            // getAllChildren also returns layouts, some repeated, so only CheckBox views get a
            // listener. Each CheckBox appears once.
            if(v instanceof CheckBox) {

                final CheckBox chkBox = (CheckBox) v;
                chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                        // retrieve resource name of the selected item and add it to selected_options_IDs
                        int resId = chkBox.getId();
                        // The resource entry name of the view id is what gets stored. Renaming a
                        // checkbox id in the layout drops it from saved selections.
                        String resName = chkBox.getResources().getResourceEntryName(resId);

                        // retrieve item text and add it to selected_options_names
                        String txt = chkBox.getText().toString();

                        if (chkBox.isChecked()) {
                            // add id to list
                            selected_options_IDs.add(resName);

                            // add name to list
                            selected_options_names.add(txt);

                        } else {
                            // remove id from list
                            selected_options_IDs.remove(resName);

                            // remove name from list
                            selected_options_names.remove(txt);
                        }

                    }
                });
            }

        }

        // OK button
        ok_btn = (TextView) rootView.findViewById(R.id.select_cat_ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                collectSelectedOptions(optionsLayout);
                dismiss();

            }
        });

        // Cancel button
        cancel_btn = (TextView) rootView.findViewById(R.id.select_cat_cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        return rootView;
    }

    /**
     * Only direct CheckBox children of the layout are read here, unlike the listener setup, which
     * walks nested views.
     */
    public void collectSelectedOptions(LinearLayout mLinearLayout) {

        IDs = "";
        Names = "";

        // add base values
        for (int i = 0; i < selected_options_IDs.size(); i++) {
            IDs += "," + selected_options_IDs.get(i);
        }

        // add more params
        moreParams = "";
        for (int i = 0; i < mLinearLayout.getChildCount(); i++) {

            View childView = mLinearLayout.getChildAt(i);

            if (childView instanceof CheckBox) {

                CheckBox checkBox = (CheckBox) childView;
                if (checkBox.isChecked()) {

                    int resId = checkBox.getId();
                    String resName = checkBox.getResources().getResourceEntryName(resId);

                    // Each name gets a leading comma. For example, checked boxes opt_a and opt_b
                    // give ",opt_a,opt_b", which is saved as "opt_a,opt_b".
                    moreParams += "," + resName;
                }
            }
        }

        // store moreParams to shared preference file
        saveSelectedOptions();

        // restart the activity so the search runs with the selected options
        getActivity().finish();
        // Restarts with the same intent so the extras the activity was opened with carry over.
        getActivity().startActivity(getActivity().getIntent());
        dismiss();

    }

    /**
     * store moreParams to shared preference file
     */
    private void saveSelectedOptions(){

        // clear old value if there is
        if(!moreParams.equals("")) {
            // substring(1) drops the leading comma added in the loop.
            vm.saveSharedPreferences("search_options_IDs", moreParams.substring(1));
        }else{
            // With nothing checked the key is removed; displayStoredSearchData treats an empty
            // stored value as no selection.
            vm.deleteSharedPreferences("search_options_IDs");
        }

    }

    /**
     * Leaves come back once each. A layout is added once for every child it has, and a layout with
     * no children not at all. For example, a layout holding three checkboxes gives [layout, cb1,
     * layout, cb2, layout, cb3].
     */
    private ArrayList<View> getAllChildren(View v) {

        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();

        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {

            View child = vg.getChildAt(i);

            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            viewArrayList.addAll(getAllChildren(child));

            result.addAll(viewArrayList);
        }
        return result;
    }

    /**
     * if search parameters is saved as shared preference, we will display it once the user open the search params fragment
     */
    private void displayStoredSearchData(){

        // check if there is saved search data
        String optionsIDsSearchParams = vm.retrieveSharedPreferences("search_options_IDs");

        // Every stored name must still be a CheckBox id in this layout; an unknown name resolves
        // to id 0 and finds no view.
        if(!optionsIDsSearchParams.equals("")) {
            // put it inside array
            String[] optionsIDsStoredList = optionsIDsSearchParams.split(",");

            for (int i = 0; i < optionsIDsStoredList.length; i++) {

                // find the check box which has id equal to the value of optionsIDsStoredList[i]
                String searchParam = optionsIDsStoredList[i];
                int resID = getResources().getIdentifier(searchParam, "id", getActivity().getPackageName());
                CheckBox tempCheckBox = (CheckBox) rootView.findViewById(resID);

                // check this check box
                tempCheckBox.setChecked(true);

                // add selected option to the correct list
                selected_options_IDs.add(optionsIDsStoredList[i]);

            }
        }

    }
}
