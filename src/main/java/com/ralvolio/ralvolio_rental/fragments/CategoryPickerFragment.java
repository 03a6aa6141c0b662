/*
 * Shows a dialog of category checkboxes, restores the last saved choice, tracks checks in two
 * parallel lists, and on OK writes the choice to shared preferences and refreshes the host screen.
 * onCreateView inflates the layout, restores stored selections first and attaches listeners
 * afterwards. collectSelectedCategories joins the lists into comma strings and
 * saveSelectedCategories saves or deletes them. The host's class name then decides whether the
 * label and MainActivity.categories are updated or MainActivity is relaunched. The ID and name
 * lists must stay index-aligned, since the joins read both by the same index.
 */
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
import android.widget.Toast;

import com.ralvolio.ralvolio_rental.MainActivity;
import com.ralvolio.ralvolio_rental.R;
import com.ralvolio.ralvolio_rental.ValuesManager;

import java.util.ArrayList;

public class CategoryPickerFragment extends DialogFragment {
    View rootView;
    TextView ok_btn;
    TextView cancel_btn;
    TextView catTXT;
    ArrayList<View> allViewsWithinMyTopView;
    String IDs;
    String Names;
    /**
     * Parallel to selected_categories_names: entry i of each list belongs to the same checkbox,
     * and IDs are checkbox resource names with the "cat_" prefix stripped.
     */
    ArrayList<String> selected_categories_IDs;
    ArrayList<String> selected_categories_names;
    ValuesManager vm;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_category_picker, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        vm = new ValuesManager(getActivity(),getString(R.string.saved_values_file_name));
        // Reset here so a recreated view starts from empty joined strings; both lists are created
        // before displayStoredSearchData, which fills them.
        Names = "";
        IDs = "";
        selected_categories_IDs = new ArrayList<String>();
        selected_categories_names = new ArrayList<String>();
        // Runs before any listener is attached, so its setChecked(true) calls fire no
        // onCheckedChanged and each stored entry is added to the lists only once, by that method
        // itself.
        displayStoredSearchData();
        LinearLayout ll_categories = (LinearLayout) rootView.findViewById(R.id.lo_categories);
                // The flattened list can also hold container groups; only CheckBox entries get a
                // listener below.
                allViewsWithinMyTopView = getAllChildren(ll_categories);
        for (View child : allViewsWithinMyTopView) {
            if (child instanceof CheckBox) {
                final CheckBox chkBox = (CheckBox) child ;
                chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        int checkBoxID = chkBox.getId();
                        String resourceName = chkBox.getResources().getResourceEntryName(checkBoxID);
                        String cat_name = chkBox.getText().toString();
                        if(chkBox.isChecked()){
                            // Drops the four-character "cat_" prefix, e.g. cat_12 becomes 12, the
                            // same key form displayStoredSearchData turns back into "cat_" + id.
                            selected_categories_IDs.add(resourceName.substring(4));
                            selected_categories_names.add(cat_name);
                        }else{
                            // remove(Object) drops the first equal string from each list, so
                            // unchecking keeps them aligned as long as names are unique.
                            selected_categories_IDs.remove(resourceName.substring(4));
                            selected_categories_names.remove(cat_name);
                        }
                    }
                });
            }
        }

        ok_btn = (TextView) rootView.findViewById(R.id.select_cat_ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collectSelectedCategories();
                dismiss();
            }
        });

        cancel_btn = (TextView) rootView.findViewById(R.id.select_cat_cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return rootView;
    }

    private void collectSelectedCategories() {
        // Each pass prefixes a comma, so IDs 3 and 7 give ",3,7"; the leading comma is removed
        // with substring(1) when saving or displaying.
        IDs = "";
        Names = "";
        for(int i=0;i<selected_categories_IDs.size();i++){
            IDs = IDs + "," + selected_categories_IDs.get(i);
            Names = Names + "," + selected_categories_names.get(i);
        }
        saveSelectedCategories();
        // The host is matched by simple class name: a search form only relabels its field, while
        // MainActivity is finished and started again with its own intent.
        if(getActivity().getClass().getSimpleName().equals("FormSearchActivity")){
            displaySelectedCategories();
        }else if(getActivity().getClass().getSimpleName().equals("MainActivity")){
            getActivity().finish();
            getActivity().startActivity(getActivity().getIntent());
        }
        this.dismiss();
    }

    private void saveSelectedCategories() {
            // Both strings grow in the same loop, so they are empty or non-empty together; with
            // nothing selected the stored keys are deleted rather than saved empty.
            if(!Names.equals("") & !IDs.equals("")){
            vm.saveSharedPreferences("search_categories_names",Names.substring(1));
            vm.saveSharedPreferences("search_categories_ids",IDs.substring(1));
        }
        else{
            vm.deleteSharedPreferences("search_categories_names");
            vm.deleteSharedPreferences("search_categories_ids");
        }
    }

    private void displaySelectedCategories() {
        // The label lives in the host activity's layout, not in the dialog's view.
        catTXT = (TextView) getActivity().findViewById(R.id.txt_selected_categories);
        if(!IDs.equals("")){
            // E.g. ",Villa,Flat" is shown as "Villa , Flat", and the IDs without their leading
            // comma become the shared category filter.
            catTXT.setText(Names.substring(1).replace(",", " , "));
            //update MainActivity static variables
            MainActivity.categories =  IDs.substring(1);
        }
        else
        {
            // With no selection, a long toast is shown, the label text is reset and the shared
            // category filter is cleared.
            Toast.makeText(getActivity(),"لبحث أكثر دقة يفضل تحديد أحد الانواع أو اكثر",Toast.LENGTH_LONG ).show();
            catTXT.setText("عن أي عقار سوف تبحث؟");
            MainActivity.categories = "";
        }

    }



    /**
     * Recursively flattens a view tree: a non-group view yields a one-element list, and for a
     * group each child contributes the group itself followed by that child's flattened list, so a
     * childless group yields an empty list.
     */
    public static ArrayList<View> getAllChildren(View v) {

        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();

        ViewGroup viewGroup = (ViewGroup) v;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View child = viewGroup.getChildAt(i);

            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            viewArrayList.addAll(getAllChildren(child));

            result.addAll(viewArrayList);
        }
        return result;
    }

    private void displayStoredSearchData(){
        String stored_cats_ids;
        String stored_cats_names;
        stored_cats_ids = vm.retrieveSharedPreferences("search_categories_ids");
        stored_cats_names = vm.retrieveSharedPreferences("search_categories_names");
        //check if theres stored data
        if(!stored_cats_ids.equals("")){

            String[] cats_ids_array = stored_cats_ids.split(",");
            String[] cats_names_array = stored_cats_names.split(",");
            // Reads names at the same index as IDs, so both saved strings need the same number of
            // comma-separated entries; each id is turned back into the checkbox id "cat_<id>"
            // through getIdentifier.
            for(int i=0;i<cats_ids_array.length;i++) {
                String cat_id = "cat_"+cats_ids_array[i];
                CheckBox catCheckBox = (CheckBox) rootView.findViewById(getResources().getIdentifier(cat_id, "id", getActivity().getPackageName()));
                catCheckBox.setChecked(true);
                selected_categories_IDs.add(cats_ids_array[i]);
                selected_categories_names.add(cats_names_array[i]);
            }
        }

    }

}
