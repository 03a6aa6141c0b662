/*
 * Shows a dialog that lets the user walk down a location hierarchy fetched from a web service and
 * tick one location, then stores that choice in shared preferences and hands it to the hosting
 * activity. onCreateView opens at the parent level saved by an earlier choice, or at level 0, by
 * calling getChildrenLocations. That method posts the parent id through Volley and, on a
 * successful reply, rebuilds both the ancestor breadcrumb and the list of children, and each of
 * those can call it again to move up or down. Ticking a checkbox fills the stored_adding_* fields,
 * which saveSelectedLocation later reads together with current_parent and current_parent_name. The
 * loading flag is raised for the length of each request so the close and choose buttons ignore
 * taps meanwhile.
 */
package com.ralvolio.ralvolio_rental.AddProperty;

import android.app.Dialog;
import android.content.res.Resources;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvolio.ralvolio_rental.MyHelper;
import com.ralvolio.ralvolio_rental.MyProgressDialog;
import com.ralvolio.ralvolio_rental.MySingleton;
import com.ralvolio.ralvolio_rental.PropertyAddActivity;
import com.ralvolio.ralvolio_rental.PropertyEditDescriptionActivity;
import com.ralvolio.ralvolio_rental.R;
import com.ralvolio.ralvolio_rental.ValuesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSelectOneFragment extends DialogFragment {

    /**
     * Screen density, read once in onCreateView and used to turn dp values into pixels.
     */
    private float scale;
    /**
     * One dp in whole pixels, rounded to nearest; every padding and margin below is a multiple of
     * it, e.g. density 2.75 gives (int)(2.75 + 0.5) = 3, so dpAsPixels * 5 is 15 px.
     */
    private int dpAsPixels;
    /**
     * The location being picked: its id and name, filled by a checkbox tick or by pre-ticking the
     * saved choice, and emptied when the user moves to another level or unticks.
     */
    String json_string, stored_adding_location_id, stored_adding_location_name;
    JSONObject jsonobject;
    JSONArray dataArray, treeArray;
    ValuesManager vm;
    LinearLayout lo;
    LinearLayout.LayoutParams LayoutParamsSon, LayoutParamsView, LayoutParamsSeparator;
    /**
     * current_parent and current_parent_name hold the level whose children are on screen; they
     * change only when a reply succeeds, so a failed drill-down leaves the previous level in
     * place.
     */
    String saved_id, current_parent, current_parent_name;
    LinearLayout treeLinearLayout, childrenLinearLayout;

    /**
     * True from the start of a request until its success or error callback, so the close and
     * choose buttons do nothing while a list is loading.
     */
    boolean loading = false;

    /**
     * The three lists gain the saved location when it is pre-ticked during rendering and are
     * emptied when a breadcrumb entry is tapped.
     */
    ArrayList<String> selected_locations_IDs_Array;
    ArrayList<String> selected_locations_names_Array;
    ArrayList<String> selected_locations_families_IDs_Array;
    /**
     * Flattened view list under mainLinearLayout, rebuilt on each tick and scanned for CheckBox
     * instances.
     */
    ArrayList<View> allViewsWithinMyTopView;
    View rootView;
    /**
     * The location_childs value of the picked location, saved as stored_add_locations_families_ids
     * when the choice is confirmed.
     */
    String stored_adding_location_sons_ids;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_location_picker, container, false);
        // The title feature must be requested here, before the dialog window gets its content, or
        // the request throws.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Resources r = getResources();
        scale = r.getDisplayMetrics().density;
        dpAsPixels = (int) (1 * scale + 0.5f);

        LinearLayout.LayoutParams LayoutParamsMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LayoutParamsView = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Start with no picked location; saveSelectedLocation refuses to close while the id or
        // name is still empty.
        stored_adding_location_id = "";
        stored_adding_location_name = "";
        stored_adding_location_sons_ids = "";

        selected_locations_IDs_Array = new ArrayList<>();
        selected_locations_names_Array = new ArrayList<>();
        selected_locations_families_IDs_Array = new ArrayList<>();

        treeLinearLayout = (LinearLayout) rootView.findViewById(R.id.treeLinearLayout);
        childrenLinearLayout = (LinearLayout) rootView.findViewById(R.id.childrenLinearLayout);
        vm = new ValuesManager(getActivity(), getString(R.string.saved_values_file_name));
        // The parent level saved by the last confirmed choice lets the dialog reopen on the same
        // list; an empty value means nothing was saved yet.
        String stored_adding_parentLocation_id= vm.retrieveSharedPreferences("stored_add_parentLocation_id");
        String stored_adding_parentLocation_name= vm.retrieveSharedPreferences("stored_add_parentLocation_name");
        if(!stored_adding_parentLocation_id.equals("")) {
            // The saved id is parsed with Integer.valueOf, so the stored string has to be a plain
            // integer.
            getChildrenLocations(Integer.valueOf(stored_adding_parentLocation_id),stored_adding_parentLocation_name);
        }else{
            // Parent id 0 loads the top level, which renders flags instead of checkboxes.
            getChildrenLocations(0,"");
        }


        LinearLayout btn_locations_dialog_closer = (LinearLayout) rootView.findViewById(R.id.lo_locations_dialog_closer);
        btn_locations_dialog_closer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignoring the tap while loading keeps the dialog open until the pending callback
                // has run, because the callback touches the fragment's views and activity.
                if (!loading) {
                    dismiss();
                }
            }
        });
        LinearLayout btn_locations_dialog_collector = (LinearLayout) rootView.findViewById(R.id.lo_location_dialog_collector);
        btn_locations_dialog_collector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    // Confirming goes through saveSelectedLocation, which only dismisses when a
                    // location is picked.
                    saveSelectedLocation();
                }
            }
        });
// This will prevent it from being cancelled by clicking outside
        setCancelable(false);
        // Cancelling by outside tap or back is turned off above, so this close button is the only
        // way out besides a confirmed choice.
        return rootView;
    }


    /**
     * Collects a view together with its descendants by recursion: a plain view returns a
     * one-element list with itself; for a ViewGroup, each child contributes the group followed by
     * the child's own subtree.
     */
    private ArrayList<View> getAllChildren(View v) {

        // Base case: a leaf such as a CheckBox or TextView ends the recursion.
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
            // The group is added once per child, so a group with children A and B (both leaves)
            // yields [group, A, group, B]; callers here only look for CheckBox entries, and an
            // empty group yields an empty list.
            viewArrayList.add(v);
            viewArrayList.addAll(getAllChildren(child));

            result.addAll(viewArrayList);
        }
        return result;
    }

    /**
     * Persists the picked location and the level it came from, updates the hosting activity by its
     * class name, then dismisses; with no pick it only shows a toast and stays open.
     */
    private void saveSelectedLocation() {
        // Looked up in the activity rather than in this dialog; it is used only in the two
        // branches that set its text.
        final TextView selected_location_txt = (TextView) getActivity().findViewById(R.id.txt_new_property_selected_location);

        // Both the id and the name must be non-empty; the single & evaluates both sides, which
        // does not change the result here.
        if (!stored_adding_location_id.equals("") & !stored_adding_location_name.equals("")) {

            vm.saveSharedPreferences("stored_add_location_name", stored_adding_location_name);
            vm.saveSharedPreferences("stored_add_location_id", stored_adding_location_id);
            vm.saveSharedPreferences("stored_add_locations_families_ids", stored_adding_location_sons_ids);
            // Saving the current parent lets the next opening of the dialog start on this same
            // list.
            vm.saveSharedPreferences("stored_add_parentLocation_id", current_parent);
            vm.saveSharedPreferences("stored_add_parentLocation_name", current_parent_name);

            // The host is recognised by its simple class name string, so renaming either activity
            // class changes which branch runs.
            if (getActivity().getClass().getSimpleName().equals("PropertyAddActivity")) {
                //IS PROPERTY ADD ACTIVITY
                selected_location_txt.setText(current_parent_name+" - "+stored_adding_location_name);
                // The id goes into a static field of PropertyAddActivity, where that activity can
                // read it after the dialog closes.
                PropertyAddActivity.selected_location_id = stored_adding_location_id;
            }else if (getActivity().getClass().getSimpleName().equals("PropertyEditDescriptionActivity")) {
                //IS PROPERTY EDIT ACTIVITY
                selected_location_txt.setText(current_parent_name+" - "+stored_adding_location_name);
                // The edit screen receives id, name and parent name through its static fields.
                PropertyEditDescriptionActivity.property_location_id=stored_adding_location_id;
                PropertyEditDescriptionActivity.property_location_name=stored_adding_location_name;
                PropertyEditDescriptionActivity.property_location_parent_name=current_parent_name;
            }else if(getActivity().getClass().getSimpleName().equals("MainActivity")){
                //STILL IN MAIN ACTIVITY
                getActivity().finish();
                // Finishing and restarting with the same intent reloads the main screen so it
                // picks up the new preferences.
                getActivity().startActivity(getActivity().getIntent());
            }

            dismiss();
        } else {
            // Nothing is picked: logs the current fields and keeps the dialog open with a long
            // toast prompt.
            Log.d("Location ", saved_id+"-"+stored_adding_location_id + "-" + stored_adding_location_name+"-"+stored_adding_location_sons_ids);
            Toast.makeText(getActivity(), "حدد أحد الاحياء لاختياره", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the children of parent_id and rebuilds the breadcrumb and child list; parent_name is
     * kept for current_parent_name only when the reply succeeds.
     */
    private void getChildrenLocations(final int parent_id, String parent_name) {
        // Raised before the request is queued and lowered in both callbacks, whichever runs.
        loading = true;

        // Set up progress before call
        final MyProgressDialog progressDialog = MyProgressDialog.show(getActivity(), "title", "message");
        String web_service_provider_url = getString(R.string.web_service_provider);

        // Only logs a label; the request below posts to the bare provider URL and names the
        // operation in the action parameter.
        Log.d("request-url", web_service_provider_url+"?x=getAllChildrenLocations");
        StringRequest request = new StringRequest(Request.Method.POST,
                web_service_provider_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Lowered before parsing, so a malformed reply still re-enables the
                        // buttons.
                        loading = false;
                        // Hiding the progress dialog after all task complete.
                        progressDialog.dismiss();
                        // Reveals the selection area once a reply of any kind has arrived.
                        rootView.findViewById(R.id.lo_select_one_location).setVisibility(View.VISIBLE);
                        json_string = response;
                        Log.d("request-response", response);
                        try {
                            jsonobject = new JSONObject(json_string);
                            // The success field is compared as the string "true"; any other value
                            // goes to the else branch below, which leaves the views from the
                            // previous level unchanged.
                            if (jsonobject.getString("success").equals("true")) {
                                current_parent=parent_id+"";
                                current_parent_name=parent_name;
                                dataArray=jsonobject.getJSONArray("children_locations");
                                treeArray=jsonobject.getJSONArray("parents_locations");

                                // Old children are cleared only on success, so the list always
                                // matches current_parent.
                                childrenLinearLayout.removeAllViews();

                                // Built for every reply, with corners of 2 dp and a 1 px border.
                                final GradientDrawable gradientDrawable = new GradientDrawable();
                                gradientDrawable.setColor(getResources().getColor(R.color.location_btn));
                                gradientDrawable.setCornerRadius(dpAsPixels*2);
                                gradientDrawable.setStroke(1,getResources().getColor(R.color.location_btn_border));

                                // The breadcrumb is rebuilt in the order the server sends
                                // parents_locations.
                                treeLinearLayout.removeAllViews();
                                int treeArrayLength=treeArray.length();
                                //PARENTS TREE
                                for(int i=0; i<treeArrayLength; i++ ) {
                                    final String current_location_id = treeArray.getJSONObject(i).getString("location_id");
                                    final String current_location_name = treeArray.getJSONObject(i).getString("location_name");

                                    // An arrow separates entries; the entry with id "0" gets none,
                                    // so a breadcrumb starting at the root begins with plain text.
                                    if(!current_location_id.equals("0")) {
                                        ImageView img = new ImageView(getActivity());
                                        img.setPadding(dpAsPixels * 5, dpAsPixels * 3, dpAsPixels * 5, 0);
                                        img.setImageResource(R.drawable.double_arrow_left);
                                        treeLinearLayout.addView(img);
                                    }
                                    TextView src_txt_value = new TextView(getActivity());
                                    src_txt_value.setText(current_location_name);
                                    src_txt_value.setTextSize(15);
                                    src_txt_value.setTextColor(getResources().getColor(R.color.colorAccent));
                                    treeLinearLayout.addView(src_txt_value);
                                    //CALLING TO NEXT CHILDRENS
                                    src_txt_value.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Moving to another level empties the picked id, name
                                            // and location_childs in one chained assignment, so a
                                            // tick from the old level cannot be confirmed from the
                                            // new one.
                                            stored_adding_location_sons_ids=stored_adding_location_id = stored_adding_location_name="";
                                            selected_locations_IDs_Array.clear();
                                            selected_locations_names_Array.clear();
                                            selected_locations_families_IDs_Array.clear();

                                            // Tapping an ancestor reloads that ancestor's
                                            // children; the ids come from the reply and are parsed
                                            // with Integer.valueOf.
                                            getChildrenLocations(Integer.valueOf(current_location_id), current_location_name);
                                        }
                                    });
                                }
                                //CHILDRENS
                                int children_count=dataArray.length();
                                for(int i=0; i<children_count; i++) {
                                    final String current_location_id= dataArray.getJSONObject(i).getString("location_id");
                                    final String current_location_name=dataArray.getJSONObject(i).getString("location_name");
                                    // location_childs is compared with the row's own id further
                                    // down; when the two are equal the row gets no arrow and a
                                    // shorter toast.
                                    final String current_location_children=dataArray.getJSONObject(i).getString("location_childs");

                                    // Each child row is a horizontal layout split by weight into
                                    // lo2 (0.8, flag or checkbox plus name) and lo3 (0.2, arrow).
                                    final LinearLayout lo = new LinearLayout(getActivity());
                                    lo.setOrientation(LinearLayout.HORIZONTAL);
                                    LayoutParamsSon = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    LayoutParamsSon.weight=0.7f;
                                    LayoutParamsSon.bottomMargin=dpAsPixels*1;
                                    lo.setGravity(Gravity.CENTER_VERTICAL);
                                    lo.setLayoutParams(LayoutParamsSon);
                                    childrenLinearLayout.addView(lo);

                                    final LinearLayout lo2 = new LinearLayout(getActivity());
                                    lo2.setOrientation(LinearLayout.HORIZONTAL);
                                    LinearLayout.LayoutParams LayoutParamsSon2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                                    LayoutParamsSon2.weight=0.8f;
                                    lo2.setGravity(Gravity.CENTER | Gravity.RIGHT);
                                    lo2.setLayoutParams(LayoutParamsSon2);
                                    lo.addView(lo2);

                                    // At parent 0 the rows show country flags and cannot be
                                    // ticked, so a choice is only possible from the first
                                    // sub-level on.
                                    if(parent_id==0) {
                                        //TOP LEVEL: SHOW FLAG
                                        String current_flag_name = "zflag_" + dataArray.getJSONObject(i).getString("location_flag");
                                        ImageView img = new ImageView(getActivity());
                                        img.setPadding(dpAsPixels * 10, dpAsPixels * 10, dpAsPixels * 20, dpAsPixels * 10);
                                        String src = "@drawable/" + current_flag_name;
                                        // getIdentifier resolves "@drawable/name" in this app's
                                        // package and returns 0 when no drawable has that name.
                                        int imageResource = getResources().getIdentifier(src, null, getActivity().getPackageName());
                                        img.setImageDrawable(getResources().getDrawable(imageResource));
                                        lo2.addView(img);
                                    }else {
                                        //SUB LEVEL: SHOW CHECKBOX

                                        CheckBox myCheckBox = new CheckBox(getActivity());
                                        myCheckBox.setPadding(dpAsPixels*15,dpAsPixels*15,dpAsPixels*1,dpAsPixels*15);
                                        LinearLayout.LayoutParams locationRadioBtnLOLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        locationRadioBtnLOLayoutParams.gravity=Gravity.RIGHT;
                                        myCheckBox.setLayoutParams(locationRadioBtnLOLayoutParams);
                                        // The location id is stored as the tag so the tick handler
                                        // can find this box again by id.
                                        myCheckBox.setTag(current_location_id);

                                        lo2.addView(myCheckBox);
                                        // Re-read from preferences for each sub-level row, so
                                        // after a render the field holds the saved id even if a
                                        // level change had emptied it.
                                        stored_adding_location_id=vm.retrieveSharedPreferences("stored_add_location_id");
                                        // The row matching the saved choice is pre-ticked before
                                        // its listener is attached, so that setChecked call does
                                        // not run the listener.
                                        if(stored_adding_location_id.equals(current_location_id)){
                                            myCheckBox.setChecked(true);
                                            stored_adding_location_name = current_location_name; // so the ticked one can be chosen as it is
                                            // Filling name and location_childs too lets the user
                                            // confirm the saved choice without ticking it again.
                                            stored_adding_location_sons_ids = current_location_children;
                                            selected_locations_IDs_Array.add(current_location_id);
                                            selected_locations_names_Array.add(current_location_name);
                                            selected_locations_families_IDs_Array.add(current_location_children);
                                        }

                                        myCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                // A tick clears every checkbox in the dialog,
                                                // records this row as the pick, shows a toast and
                                                // ticks the matching box back.
                                                if (isChecked) {
                                                    //UNCHECK ALL VIEWS
                                                    LocationSelectOneFragment.this.lo = (LinearLayout)rootView.findViewById(R.id.mainLinearLayout);
                                                    // The scan starts at mainLinearLayout, so boxes
                                                    // anywhere under it are unticked, not only those in
                                                    // this list.
                                                    allViewsWithinMyTopView = getAllChildren(LocationSelectOneFragment.this.lo);
                                                    for(View child : allViewsWithinMyTopView) {
                                                        if(child instanceof CheckBox){
                                                            ((CheckBox) child).setChecked(false);
                                                        }
                                                    }

                                                    saved_id=current_location_id;
                                                    stored_adding_location_id=current_location_id;
                                                    stored_adding_location_name=current_location_name;
                                                    stored_adding_location_sons_ids=current_location_children;

                                                    Log.d("Location ", saved_id+"-"+stored_adding_location_id + "-" + stored_adding_location_name+"-"+stored_adding_location_sons_ids);

                                                    String storedValuesAreSelectedAndHasChildrenOrAreSelectedAndSelectedOnlyOne = "سيتم إضافة اعلانك في "+current_location_name+". اضغط زر الاختيار للاستمرار";

                                                    // A location with its own sub-locations gets an
                                                    // extra sentence telling the user its name can be
                                                    // tapped to pick a more precise place.
                                                    if(!current_location_id.equals(current_location_children)) {
                                                        storedValuesAreSelectedAndHasChildrenOrAreSelectedAndSelectedOnlyOne=storedValuesAreSelectedAndHasChildrenOrAreSelectedAndSelectedOnlyOne+". يمكننك الضغط على كلمة "+current_location_name+" واختيار مكان فرعي اكثر دقة من الاماكن التي ستظهر لك.";
                                                    }
                                                    Toast toast =Toast.makeText(getActivity(), storedValuesAreSelectedAndHasChildrenOrAreSelectedAndSelectedOnlyOne, Toast.LENGTH_LONG);
                                                    toast.show();


                                                    if(!current_location_id.equals(current_location_children)) {
                                                        Toast toast2 =Toast.makeText(getActivity(), storedValuesAreSelectedAndHasChildrenOrAreSelectedAndSelectedOnlyOne, Toast.LENGTH_LONG);
                                                        toast2.show();
                                                    }

                                                    //CHECK ALL SELECTED VIEWS
                                                    for(View child : allViewsWithinMyTopView) {
                                                        if(child instanceof CheckBox){
                                                            CheckBox child_chk= ((CheckBox) child);
                                                            Log.d("dodo : ", saved_id + "-" + child_chk.getTag().toString());
                                                            // Tags are compared as strings with saved_id, so the
                                                            // box the loop above unticked is ticked again.
                                                            if(child_chk.getTag().toString().equals(saved_id)) {
                                                                ((CheckBox) child).setChecked(true);
                                                            }
                                                        }
                                                    }
                                                }else{
                                                    // Unticking empties the pick, so the choose button
                                                    // will refuse until another box is ticked.
                                                    saved_id=stored_adding_location_id=stored_adding_location_name=stored_adding_location_sons_ids="";
                                                }
                                                Log.d("dodo : ", stored_adding_location_id+"-");
                                            }
                                        });
                                    }

                                    TextView location_name = new TextView(getActivity());
                                    location_name.setText(current_location_name);
                                    location_name.setTextSize(15);
                                    location_name.setPadding(0,dpAsPixels*4,0,0);
                                    location_name.setTextColor(getResources().getColor(R.color.calendar_day_txt));
                                    // LayoutParamsView is one shared instance, so every name label
                                    // gets the same 5 dp right margin.
                                    LayoutParamsView.rightMargin=dpAsPixels*5;
                                    location_name.setLayoutParams(LayoutParamsView);
                                    lo2.addView(location_name);



                                    LinearLayout lo_separator = new LinearLayout(getActivity());
                                    lo_separator.setOrientation(LinearLayout.HORIZONTAL);
                                    lo_separator.setBackgroundColor(getResources().getColor(R.color.locationButton));
                                    // A 1 px line in locationButton colour is added below each
                                    // row.
                                    LayoutParamsSeparator = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                                    lo_separator.setGravity(Gravity.CENTER_VERTICAL);
                                    lo_separator.setLayoutParams(LayoutParamsSeparator);
                                    childrenLinearLayout.addView(lo_separator);

                                    final LinearLayout lo3 = new LinearLayout(getActivity());
                                    lo3.setOrientation(LinearLayout.HORIZONTAL);
                                    LinearLayout.LayoutParams LayoutParamsSon3 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                                    LayoutParamsSon3.weight=0.2f;
                                    lo3.setGravity(Gravity.CENTER_VERTICAL| Gravity.LEFT);
                                    lo3.setLayoutParams(LayoutParamsSon3);
                                    lo.addView(lo3);
                                    // The arrow hints that this row has sub-locations; rows whose
                                    // location_childs equals their own id get an empty lo3.
                                    if(!current_location_id.equals(current_location_children)) {
                                        ImageView img = new ImageView(getActivity());
                                        img.setPadding(dpAsPixels * 10, dpAsPixels * 10, dpAsPixels * 20, dpAsPixels * 10);
                                        img.setImageResource(R.drawable.double_arrow_left);
                                        lo3.addView(img);
                                    }
                                    // Tapping the row outside the checkbox drills into that
                                    // location; unlike the breadcrumb handler, it empties only the
                                    // stored_adding_* fields and not the three lists.
                                    lo.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            stored_adding_location_sons_ids=stored_adding_location_id = stored_adding_location_name="";

                                            getChildrenLocations(Integer.valueOf(current_location_id), current_location_name);
                                        }
                                    });
                                }


                                // After the rows are built the dialog window is widened to full
                                // width and sized to its content.
                                Dialog dialog = getDialog();
                                int width = WindowManager.LayoutParams.MATCH_PARENT;
                                int height = WindowManager.LayoutParams.WRAP_CONTENT;
                                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                                // Copying the current attributes first keeps every other window
                                // setting and changes only width and height.
                                params.copyFrom(dialog.getWindow().getAttributes());
                                params.width = width;
                                params.height = height;
                                dialog.getWindow().setAttributes(params);
                            } else {
                                // When success is not "true", parent ids below 300 and the rest
                                // get different long toasts.
                                if(parent_id<300) {
                                    Toast.makeText(getActivity(), "هذه الدولة لم يتم تفعيلها بعد", Toast.LENGTH_LONG).show();
                                }else{
                                    Toast.makeText(getActivity(), "لا يوجد مواقع فرعية", Toast.LENGTH_LONG).show();
                                }
                            }

                        } catch (JSONException e) {
                            // A parse failure only prints the trace; loading is already false and
                            // the progress dialog is already gone.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A network or server error ends loading and shows a short toast, leaving
                        // the current list as it was.
                        loading = false;

                        // Hiding the progress dialog after all task complete.
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(), "حدث خطأ ما .. نأسف لذلك", Toast.LENGTH_SHORT).show();
                    }
                }) {
            // Volley sends these as form parameters in the POST body.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Creating Map String Params.
                Map<String, String> params = new HashMap<String, String>();
                // Adding All values to Params.
                params.put("action", "get_All_cheldren_locations_by_parent_id");
                // rand comes from MyHelper on every request.
                params.put("rand", MyHelper.generateRandomNumberForURL());
                // The parent id goes out as a decimal string, e.g. 0 becomes "0".
                params.put("parent_id", parent_id+"");

                Log.d("request-params ", params.toString());
                return params;
            }
        };
        //SENDING THE REQUEST
        int socketTimeOutIn_Millseconds = 100000;
        // Timeout of 100000 ms, that is 100 seconds per attempt, with Volley's default retry count
        // and backoff multiplier.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeOutIn_Millseconds,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        // Adding the request to the queue.
        MySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(request);
    }
}
