/*
 * Shows a dialog for browsing a tree of locations one level at a time and ticking locations to
 * search in, then saves the choice to shared preferences. Each level comes from a POST request
 * whose JSON reply lists the children of a parent and that parent's ancestry; the reply redraws a
 * breadcrumb row and one row per child. Ticking a box updates three parallel lists of ids, names
 * and family values, and the collect button joins and stores them together with the parent whose
 * level is on screen. Reopening the dialog starts from that stored parent and re-ticks the stored
 * ids.
 */
package com.ralvolio.ralvolio_rental.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvolio.ralvolio_rental.MainActivity;
import com.ralvolio.ralvolio_rental.MyHelper;
import com.ralvolio.ralvolio_rental.MyProgressDialog;
import com.ralvolio.ralvolio_rental.MySingleton;
import com.ralvolio.ralvolio_rental.R;
import com.ralvolio.ralvolio_rental.ValuesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Non-cancelable dialog fragment whose views are built in code from each server reply; the loading
 * flag gates only the close and collect buttons.
 */
public class LocationPickerFragment extends DialogFragment {

    /**
     * Builder for the retry alert shown when a request fails; it is replaced on every failure.
     */
    AlertDialog.Builder builder;
    /**
     * Reads and writes the stored search values in the preferences file named by a string
     * resource.
     */
    ValuesManager vm;
    /**
     * Pixels in one dp, rounded to the nearest whole pixel and used as a multiplier for all
     * paddings and margins: density 2.0 gives 2, density 1.5 gives 2, density 0.75 gives 1.
     */
    int dpAsPixels;
    float scale;

    View rootView;

    /**
     * Id of the parent whose children are drawn now, kept as a string and saved as the starting
     * level for the next opening.
     */
    String current_parent;
    /**
     * The son and separator params are replaced for every child row; LayoutParamsView is one
     * object shared by every name label.
     */
    LinearLayout.LayoutParams LayoutParamsSon, LayoutParamsSeparator, LayoutParamsView;

    LinearLayout treeLinearLayout, childrenLinearLayout;

    /**
     * Joined forms of the three lists, each with a leading separator: comma for ids and names,
     * underscore for family values.
     */
    String selected_locations_IDs_String, selected_locations_names_String, selected_locations_families_IDs_String;
    /**
     * Parallel lists: index i in all three belongs to the same ticked location, so every add and
     * remove touches all three.
     */
    ArrayList<String> selected_locations_IDs_Array, selected_locations_names_Array, selected_locations_families_IDs_Array;

    /**
     * Scratch state for collectSelectedLocationsIDs; selected_locations_ids holds its comma-joined
     * result for validate.
     */
    ArrayList<View> allViewsWithinMyTopView;
    String str, moreParams, selected_locations_ids;

    /**
     * Last parsed reply: treeArray holds the ancestry shown as breadcrumbs, childrenArray the rows
     * of the current level.
     */
    JSONArray treeArray, childrenArray;
    JSONObject jsonobject;
    String json_string;
    /**
     * True from the start of a request until its response or error arrives; while it is set, the
     * close and collect buttons do nothing.
     */
    boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The last argument is false so the inflater does not attach the view itself; the dialog
        // attaches the returned rootView.
        rootView = inflater.inflate(R.layout.fragment_location_picker, container, false);
        // Removes the dialog title bar; window features have to be requested before the window
        // gets its content, which happens after this method returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest instead of truncating.
        dpAsPixels = (int) (scale + 0.5f);

        LinearLayout.LayoutParams LayoutParamsGlobal = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LayoutParamsView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Selection state starts empty on every opening and is refilled from preferences as rows
        // are drawn.
        selected_locations_IDs_String = "";
        selected_locations_names_String = "";
        selected_locations_families_IDs_String = "";
        selected_locations_IDs_Array = new ArrayList<String>();
        selected_locations_names_Array = new ArrayList<String>();
        selected_locations_families_IDs_Array = new ArrayList<String>();

        treeLinearLayout = (LinearLayout) rootView.findViewById(R.id.treeLinearLayout);
        childrenLinearLayout = (LinearLayout) rootView.findViewById(R.id.childrenLinearLayout);

        vm = new ValuesManager(getActivity(), getString(R.string.saved_values_file_name));
        // A stored parent id resumes the level chosen last time; with none stored, the top level,
        // parent 0, is loaded. Integer.valueOf throws NumberFormatException if the stored text is
        // not a whole number.
        String stored_search_parentLocation_id = vm.retrieveSharedPreferences("stored_search_parentLocation_id");
        if (!stored_search_parentLocation_id.equals("")) {
            getChildrenLocations(Integer.valueOf(stored_search_parentLocation_id));
        } else {
            getChildrenLocations(0);
        }

        LinearLayout closerID = (LinearLayout) rootView.findViewById(R.id.lo_locations_dialog_closer);
        closerID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignoring clicks while a request runs keeps the dialog open until the progress
                // dialog has been dismissed by a response or an error.
                if (!loading) {
                    dismiss();
                }
            }
        });

        LinearLayout collectorID = (LinearLayout) rootView.findViewById(R.id.lo_location_dialog_collector);
        collectorID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collecting mid-request would read a level that may be about to be replaced.
                if (!loading) {
                    collectSelectedLocations();
                }
            }
        });

        // With cancel disabled, back and outside touches do not close the dialog; it closes only
        // through dismiss() in the close or collect handlers.
        this.setCancelable(false);
        return rootView;
    }

    /**
     * Requests the children of parentID and, on a non-empty reply, replaces the breadcrumb row,
     * the child rows and the ticked lists. It calls itself again from breadcrumb clicks, row
     * clicks and the retry button, so each call is one navigation step.
     */
    private void getChildrenLocations(final int parentID) {

        loading = true;
        // One progress dialog per request; both the success and the error listener dismiss it.
        final MyProgressDialog progressDialog = MyProgressDialog.show(getActivity(), "title", "message");

        String url = getString(R.string.web_service_provider);

        Log.d("request-url", url + "?x=getLocationsList");

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loading = false;
                        progressDialog.dismiss();
                        json_string = response;
                        try {
                            // Any malformed reply or missing key throws JSONException into the
                            // catch below, after loading has been cleared and the progress dialog
                            // closed.
                            jsonobject = new JSONObject(json_string);
                            Log.d("request-response", jsonobject.toString(4));
                            childrenArray = jsonobject.getJSONArray("children_locations");
                            // Both arrays are required: a reply without parents_locations fails
                            // even when it has children.
                            treeArray = jsonobject.getJSONArray("parents_locations");

                            // Only a reply with children changes the screen; an empty one leaves
                            // the previous level, its ticks and current_parent as they were.
                            if (childrenArray.length() > 0) {
                                current_parent = "" + parentID;
                                // The lists are cleared together with the rows because their
                                // entries must match the checkboxes now drawn; pre-ticked rows
                                // refill them below.
                                childrenLinearLayout.removeAllViews();
                                selected_locations_IDs_Array.clear();
                                selected_locations_names_Array.clear();
                                selected_locations_families_IDs_Array.clear();

                                //drawing the tree
                                GradientDrawable tree_shape = new GradientDrawable();
                                tree_shape.setColor(getResources().getColor(R.color.location_btn));
                                tree_shape.setCornerRadius(2 * dpAsPixels);
                                tree_shape.setStroke(1, getResources().getColor(R.color.location_btn_border));

                                // Breadcrumbs are drawn in reply order. With parents 0 root, 5 A,
                                // 17 B the row reads: root, arrow, A, arrow, B, since an arrow is
                                // added only before entries whose id is not "0".
                                treeLinearLayout.removeAllViews();
                                for (int counter = 0; counter < treeArray.length(); counter++) {
                                    final String location_id_tree = treeArray.getJSONObject(counter).getString("location_id");
                                    final String location_name_tree = treeArray.getJSONObject(counter).getString("location_name");
                                    if (!location_id_tree.equals("0")) {
                                        //tree set devision arrow
                                        ImageView arrow = new ImageView(getActivity());
                                        arrow.setPadding(5 * dpAsPixels, 3 * dpAsPixels, 5 * dpAsPixels, 0);
                                        arrow.setImageResource(R.drawable.double_arrow_left);
                                        treeLinearLayout.addView(arrow);
                                    }

                                    //tree set buttons
                                    TextView location_btn = new TextView(getActivity());
                                    location_btn.setText(location_name_tree);
                                    location_btn.setTextSize(15);
                                    location_btn.setTextColor(getResources().getColor(R.color.colorAccent));
                                    treeLinearLayout.addView(location_btn);

                                    // Clicking a breadcrumb reloads that ancestor's children,
                                    // which is how the user moves back up the tree.
                                    location_btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            selected_locations_IDs_String = selected_locations_families_IDs_String = selected_locations_names_String = "";
                                            // the selection is cleared when the level is drawn, so a failed request keeps it
                                            getChildrenLocations(Integer.valueOf(location_id_tree));
                                        }
                                    });
                                }

                                // Each child becomes a horizontal row followed by a one-pixel
                                // separator; a row holds a flag or checkbox area on the right and
                                // an arrow area on the left.
                                for (int counter = 0; counter < childrenArray.length(); counter++) {
                                    final String location_id = childrenArray.getJSONObject(counter).getString("location_id");
                                    final String location_name = childrenArray.getJSONObject(counter).getString("location_name");
                                    // The location_childs value is stored as the family value for
                                    // a ticked row and is compared with location_id to decide
                                    // whether the arrow is drawn.
                                    final String location_children = childrenArray.getJSONObject(counter).getString("location_childs");

                                    final LinearLayout LinearLayoutSon = new LinearLayout(getActivity());
                                    LinearLayoutSon.setOrientation(LinearLayout.HORIZONTAL);
                                    // Each row gets its own params object; the field only keeps
                                    // the most recent one.
                                    LayoutParamsSon = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                    LayoutParamsSon.weight = 0.7f;
                                    LayoutParamsSon.bottomMargin = 1 * dpAsPixels;
                                    LinearLayoutSon.setGravity(Gravity.CENTER_VERTICAL);
                                    LinearLayoutSon.setLayoutParams(LayoutParamsSon);
                                    childrenLinearLayout.addView(LinearLayoutSon);

                                    LinearLayout LineSeparator = new LinearLayout(getActivity());
                                    LineSeparator.setOrientation(LinearLayout.HORIZONTAL);
                                    LineSeparator.setBackgroundColor(getResources().getColor(R.color.locationButton));
                                    LayoutParamsSeparator = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                                    LineSeparator.setGravity(Gravity.CENTER_VERTICAL);
                                    LineSeparator.setLayoutParams(LayoutParamsSeparator);
                                    childrenLinearLayout.addView(LineSeparator);

                                    LinearLayout LinearLayoutFlag = new LinearLayout(getActivity());
                                    LinearLayoutFlag.setOrientation(LinearLayout.HORIZONTAL);
                                    // Zero width with weight 0.8 next to the arrow area's 0.2
                                    // splits the row width 80/20 between the two areas.
                                    LinearLayout.LayoutParams LayoutParamsFlag = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                                    LayoutParamsFlag.weight = 0.8f;
                                    LinearLayoutFlag.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                    LinearLayoutFlag.setLayoutParams(LayoutParamsFlag);
                                    LinearLayoutSon.addView(LinearLayoutFlag);

                                    if (parentID == 0) { //main country
                                        // Top-level rows show a flag image instead of a checkbox,
                                        // so nothing on the top level can be ticked and collect
                                        // needs a deeper level.
                                        String flag = "zflag_" + childrenArray.getJSONObject(counter).getString("location_flag");

                                        ImageView se_value_image = new ImageView(getActivity());
                                        se_value_image.setPadding(10 * dpAsPixels, 10 * dpAsPixels, 20 * dpAsPixels, 10 * dpAsPixels);

                                        flag = "@drawable/" + flag;
                                        // The drawable is looked up by name built from
                                        // location_flag, so the reply's value must match a
                                        // drawable packaged with the app; getIdentifier returns 0
                                        // when no resource has that name.
                                        int imageResourceID = getResources().getIdentifier(flag, null, getActivity().getPackageName());
                                        se_value_image.setImageDrawable(getResources().getDrawable(imageResourceID));
                                        LinearLayoutFlag.addView(se_value_image);

                                    } else { //others
                                        CheckBox checkBoxButton = new CheckBox(getActivity());
                                        checkBoxButton.setPadding(15 * dpAsPixels, 15 * dpAsPixels, 1 * dpAsPixels, 15 * dpAsPixels);
                                        LinearLayout.LayoutParams checkboxLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        checkboxLayoutParams.gravity = Gravity.RIGHT;
                                        checkBoxButton.setLayoutParams(checkboxLayoutParams);
                                        // The id tag is what collectSelectedLocationsIDs reads
                                        // back; the name tag is set alongside it.
                                        checkBoxButton.setTag(R.id.location_id, location_id);
                                        checkBoxButton.setTag(R.id.location_name, location_name);
                                        LinearLayoutFlag.addView(checkBoxButton);

                                        // Preferences are read again for every row; the saved ids
                                        // are a comma-joined string.
                                        final String stored_locations = vm.retrieveSharedPreferences("stored_search_locations_ids");
                                        // Matching is on whole items: stored "12,15" splits into
                                        // "12" and "15", so a location with id "1" is not ticked.
                                        final List<String> stored_locations_array = new ArrayList<String>(Arrays.asList(stored_locations.split(",")));
                                        // The empty check is needed because splitting "" yields
                                        // one empty item.
                                        if (!stored_locations.equals("") && stored_locations_array.contains(location_id)) {

                                            // setChecked runs before the listener is attached, so
                                            // no change event fires and the three lists are filled
                                            // here instead.
                                            checkBoxButton.setChecked(true);
                                            selected_locations_IDs_Array.add(location_id);
                                            selected_locations_names_Array.add(location_name);
                                            selected_locations_families_IDs_Array.add(location_children);
                                        }

                                        // Copied into a final local so the anonymous listener
                                        // below can capture it.
                                        final String finalLocation_children = location_children;
                                        checkBoxButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                // The joined strings are rebuilt from scratch on
                                                // every change instead of being patched.
                                                selected_locations_IDs_String = "";
                                                selected_locations_names_String = "";
                                                selected_locations_families_IDs_String = "";

                                                if (isChecked) {
                                                    selected_locations_IDs_Array.add(location_id);
                                                    selected_locations_names_Array.add(location_name);
                                                    selected_locations_families_IDs_Array.add(finalLocation_children);
                                                } else {
                                                    // remove(Object) drops the first equal entry of each
                                                    // list, matching by value rather than by position.
                                                    selected_locations_IDs_Array.remove(location_id);
                                                    selected_locations_names_Array.remove(location_name);
                                                    selected_locations_families_IDs_Array.remove(finalLocation_children);
                                                }
                                                // Lists ids [12, 15], names [A, B] and families [x,
                                                // y] give ",12,15", ",A,B" and "_x_y".
                                                for (int i = 0; i < selected_locations_IDs_Array.size(); i++) {
                                                    selected_locations_IDs_String = selected_locations_IDs_String + "," + selected_locations_IDs_Array.get(i);
                                                    selected_locations_names_String = selected_locations_names_String + "," + selected_locations_names_Array.get(i);
                                                    selected_locations_families_IDs_String = selected_locations_families_IDs_String + "_" + selected_locations_families_IDs_Array.get(i);
                                                }
                                                // An empty family string means the last box was just
                                                // unticked, so a short toast is shown.
                                                if (selected_locations_families_IDs_String.equals("")) {
                                                    Toast.makeText(getActivity(), "لابد من اختيار مكان واحد على الأقل للبحث فيه", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }

                                    TextView location_name_txt = new TextView(getActivity());
                                    location_name_txt.setText(location_name);
                                    location_name_txt.setTextSize(15);
                                    location_name_txt.setPadding(0, 4 * dpAsPixels, 0, 0);
                                    location_name_txt.setTextColor(getResources().getColor(R.color.calendar_day_txt));
                                    // Setting the margin on the shared params object gives every
                                    // label the same value.
                                    LayoutParamsView.rightMargin = 5 * dpAsPixels;
                                    location_name_txt.setLayoutParams(LayoutParamsView);
                                    LinearLayoutFlag.addView(location_name_txt);

                                    LinearLayout DevisionLayout = new LinearLayout(getActivity());
                                    DevisionLayout.setOrientation(LinearLayout.HORIZONTAL);
                                    LinearLayout.LayoutParams DevisionLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                                    DevisionLayoutParams.weight = 0.2f;
                                    DevisionLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                    DevisionLayout.setLayoutParams(DevisionLayoutParams);
                                    LinearLayoutSon.addView(DevisionLayout);

                                    // The arrow is drawn only when the two values differ, but the
                                    // row click below loads children either way.
                                    if (!location_id.equals(location_children)) {

                                        ImageView arrow = new ImageView(getActivity());
                                        arrow.setPadding(10 * dpAsPixels, 10 * dpAsPixels, 20 * dpAsPixels, 10 * dpAsPixels);
                                        arrow.setImageResource(R.drawable.double_arrow_left);
                                        DevisionLayout.addView(arrow);
                                    }

                                    LinearLayoutSon.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // the selection is cleared when the next level is drawn: a place without
                                            // places below it draws nothing and keeps the ticked boxes
                                            getChildrenLocations(Integer.valueOf(location_id));
                                        }
                                    });
                                }

                                // After each redraw the dialog window is set to full screen width
                                // and to the height of its content.
                                final Dialog dialog = getDialog();
                                WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                                wmlp.copyFrom(dialog.getWindow().getAttributes());
                                wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                dialog.getWindow().setAttributes(wmlp);
                            } else if (parentID < 300) {
                                Toast.makeText(getActivity(), "هذه الدولة لم يتم تفعيلها بعد", Toast.LENGTH_LONG).show();

                            } else {
                                Toast.makeText(getActivity(), "لا يوجد مواقع فرعية", Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            // A parse failure is only printed; if it happens after the clearing
                            // above, the level stays partly drawn.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading = false;
                        Log.d("vERROR : ", error.toString());
                        progressDialog.dismiss();
                        // The retry alert re-requests the same parentID; the dialog behind it
                        // stays as it was before the request.
                        builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");
                        builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getChildrenLocations(parentID);
                            }
                        });
                        builder.create().show();

                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "get_active_locations_list");
                // A new value is generated each time the body is built.
                params.put("rand", MyHelper.generateRandomNumberForURL());
                params.put("parent_id", "" + parentID);
                Log.d("request-params ", params.toString());
                return params;
            }
        };
        // Timeout of 100000 ms, that is 100 seconds per attempt, with Volley's default retry count
        // and backoff multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The shared queue is fetched with the application context rather than the activity.
        MySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(jsonObjReq);
    }

    /**
     * Saves the ticked locations and the current level, then updates the host activity and closes
     * the dialog. Nothing is saved or closed when no box is ticked.
     */
    private void collectSelectedLocations() {
        // initialize must run before validate, which reads the ids it collects from the checkboxes
        // on screen.
        initialize();
        if (validate()) {
            // rebuild the joined strings, since pre-checked boxes never trigger the change listener
            selected_locations_IDs_String = "";
            selected_locations_names_String = "";
            selected_locations_families_IDs_String = "";
            for (int i = 0; i < selected_locations_IDs_Array.size(); i++) {
                selected_locations_IDs_String = selected_locations_IDs_String + "," + selected_locations_IDs_Array.get(i);
                selected_locations_names_String = selected_locations_names_String + "," + selected_locations_names_Array.get(i);
                selected_locations_families_IDs_String = selected_locations_families_IDs_String + "_" + selected_locations_families_IDs_Array.get(i);
            }
            // substring(1) drops the leading separator, so ",12,15" is saved as "12,15".
            vm.saveSharedPreferences("stored_search_locations_names", selected_locations_names_String.substring(1));
            vm.saveSharedPreferences("stored_search_locations_ids", selected_locations_IDs_String.substring(1));
            vm.saveSharedPreferences("stored_search_locations_families_ids", selected_locations_families_IDs_String.substring(1));
            // Saving the current parent makes the next opening start on this same level.
            vm.saveSharedPreferences("stored_search_parentLocation_id", current_parent);

            final TextView selected_locations_txt = (TextView) getActivity().findViewById(R.id.txt_selected_locations);
            // The host is identified by its simple class name; any other host gets only the saved
            // preferences and the dismiss below.
            if (getActivity().getClass().getSimpleName().equals("FormSearchActivity")) {
                selected_locations_txt.setText(selected_locations_names_String.substring(1).replace(",", " , "));
                // Family values are joined with commas for the static field: families ["3,4", "5"]
                // give "_3,4_5", then "3,4_5", then "3,4,5".
                MainActivity.locations = selected_locations_families_IDs_String.substring(1).replace("_", ",");
            } else if (getActivity().getClass().getSimpleName().equals("MainActivity")) {


                // finish followed by startActivity with the same intent relaunches the activity.
                getActivity().finish();

                getActivity().startActivity(getActivity().getIntent());


            }


            dismiss();
        } else {
            // On empty input validate has already shown its alert, so this toast appears on top of
            // it.
            Toast.makeText(getActivity(), "اختر على الاقل مكان واحد للبحث به", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the comma-joined ids of the checked boxes for validate; it must run first.
     */
    public void initialize() {
        selected_locations_ids = collectSelectedLocationsIDs(childrenLinearLayout);
    }

    // method to validate user inputs
    // return true if all inputs are valid
    public boolean validate() {
        boolean valid = true;
        // Valid means at least one checked box on the level now drawn; ticks on other levels are
        // not counted.
        if (selected_locations_ids.isEmpty()) {
            MyHelper.showAlertMessage(getActivity(), "فضلا قم باختيار واحد على الأقل من الاختيارات المتاحة !!!");
            valid = false;
        }
        return valid;
    }

    /**
     * Walks every view under topView and joins the id tags of checked checkboxes with commas, for
     * example "12,15," trimmed to "12,15". It returns "" when none are checked. It also overwrites
     * moreParams and allViewsWithinMyTopView.
     */
    public String collectSelectedLocationsIDs(LinearLayout topView) {
        moreParams = "";
        allViewsWithinMyTopView = getAllChildren(topView);
        str = "";
        for (View currentView : allViewsWithinMyTopView) {
            // CheckBox is not a ViewGroup, so each one appears once in the walk, while parent
            // groups can repeat.
            if (currentView instanceof CheckBox) {
                CheckBox mCheckBox = (CheckBox) currentView;
                if (mCheckBox.isChecked())
                    moreParams = moreParams + mCheckBox.getTag(R.id.location_id) + ",";
            }
        }
        // Removes the trailing comma; the emptiness check avoids a negative end index when nothing
        // was added.
        if (!moreParams.isEmpty())
            moreParams = moreParams.substring(0, moreParams.length() - 1);
        return moreParams;
    }

    /**
     * Returns a view alone as a one-item list, or the leaf views of a group, each once. The group
     * itself is added once per child: a group with two leaf children gives [group, leaf1, group,
     * leaf2], and a group with no children gives an empty list, without itself.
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
            // v is added again for every child, which is what makes a group repeat in the result.
            viewArrayList.add(v);
            viewArrayList.addAll(getAllChildren(child));
            result.addAll(viewArrayList);
        }
        return result;
    }
}
