/*
 * Shows a dialog of category check boxes and lets at most one stay ticked. On OK it writes the
 * chosen id into PropertyAddActivity's static selected_category_id and the chosen label into the
 * host activity's txt_selected_category view. onCreateView collects the check boxes under
 * lo_categories and ticks the one matching the stored id. It then attaches listeners that keep the
 * local selected_category_id and selected_category_name in step with the ticked box.
 * saveSelectedCategory refuses an empty selection with a toast and leaves the dialog open.
 */
package com.ralvolio.ralvolio_rental.AddProperty;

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

import com.ralvolio.ralvolio_rental.PropertyAddActivity;
import com.ralvolio.ralvolio_rental.R;
import com.ralvolio.ralvolio_rental.fragments.CategoryPickerFragment;

import java.util.ArrayList;

// pick exactly one category for the new property (no search prefs involved)
public class CategorySelectOneFragment extends DialogFragment {
    View rootView;
    TextView ok_btn;
    TextView cancel_btn;
    ArrayList<View> allViewsWithinMyTopView;
    ArrayList<CheckBox> categoriesCheckBoxes;
    /**
     * An empty string means nothing is ticked, and saveSelectedCategory tests for exactly that
     * value.
     */
    String selected_category_id;
    String selected_category_name;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_category_picker, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        selected_category_id = "";
        selected_category_name = "";
        categoriesCheckBoxes = new ArrayList<CheckBox>();

        LinearLayout ll_categories = (LinearLayout) rootView.findViewById(R.id.lo_categories);
        allViewsWithinMyTopView = CategoryPickerFragment.getAllChildren(ll_categories);
        for (View child : allViewsWithinMyTopView) {
            // The contains test drops a box that getAllChildren returns more than once, so each
            // box gets one listener.
            if (child instanceof CheckBox && !categoriesCheckBoxes.contains(child)) {
                categoriesCheckBoxes.add((CheckBox) child);
            }
        }

        // tick the category already chosen on the add screen
        for (CheckBox chkBox : categoriesCheckBoxes) {
            // The category id is the view's resource entry name minus its first four characters;
            // for an entry named chk_12 it would be 12.
            String cat_id = chkBox.getResources().getResourceEntryName(chkBox.getId()).substring(4);
            if (cat_id.equals(PropertyAddActivity.selected_category_id)) {
                chkBox.setChecked(true);
                selected_category_id = cat_id;
                selected_category_name = chkBox.getText().toString();
            } else {
                // These setChecked calls run before any listener below is attached, so they change
                // no selection state beyond what this loop sets itself.
                chkBox.setChecked(false);
            }
        }

        for (final CheckBox chkBox : categoriesCheckBoxes) {
            chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    String cat_id = chkBox.getResources().getResourceEntryName(chkBox.getId()).substring(4);
                    if (chkBox.isChecked()) {
                        // The new id is stored first, so when the unticking below re-enters this
                        // listener for the old box, its id no longer matches and neither branch
                        // changes the new choice.
                        selected_category_id = cat_id;
                        selected_category_name = chkBox.getText().toString();
                        // only one category: untick the others
                        for (CheckBox other : categoriesCheckBoxes) {
                            if (other != chkBox) {
                                other.setChecked(false);
                            }
                        }
                    } else if (cat_id.equals(selected_category_id)) {
                        selected_category_id = "";
                        selected_category_name = "";
                    }
                }
            });
        }

        ok_btn = (TextView) rootView.findViewById(R.id.select_cat_ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSelectedCategory();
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

    private void saveSelectedCategory() {
        if (selected_category_id.equals("")) {
            Toast.makeText(getActivity(), "اختر نوع الوحدة من القائمة", Toast.LENGTH_LONG).show();
            return;
        }
        // The static field carries the choice back to PropertyAddActivity, and the label is
        // written straight into the host's view, so the host layout must contain
        // txt_selected_category.
        PropertyAddActivity.selected_category_id = selected_category_id;
        TextView catTXT = (TextView) getActivity().findViewById(R.id.txt_selected_category);
        catTXT.setText(selected_category_name);
        dismiss();
    }
}
