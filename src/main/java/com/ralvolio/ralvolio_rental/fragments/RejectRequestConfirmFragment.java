/*
 * Shows a confirmation dialog for rejecting a booking request and builds its views in code: a
 * title, a warning, a spinner of reasons and two buttons. onAttach requires the host to implement
 * OwnerListener. The confirm button refuses the placeholder reason; otherwise it passes
 * request_id, the chosen reason's text and position to the host, then dismisses. request_id and
 * position come from the arguments bundle. onStart finally sizes the window to full width with
 * wrapped height.
 */
package com.ralvolio.ralvolio_rental.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvolio.ralvolio_rental.R;

public class RejectRequestConfirmFragment extends DialogFragment {

    View rootView;
    /**
     * Set in onAttach from the host context and used only by the confirm button.
     */
    private OwnerListener mOwnerListener;
    LinearLayout childrenLinearLayout;
    LinearLayout.LayoutParams LayoutParamsSeparator, LayoutParamsSon, LayoutParamsView;
    /**
     * Pixel size of 1dp, used to scale every padding, margin and radius in showAlert.
     */
    int dpAsPixels;
    float scale;
    String request_id, position;


    public RejectRequestConfirmFragment() { }


    //  The caller will implement this interface to retrieve the callbacks
    public interface OwnerListener {
        /**
         * reason is the selected spinner label itself, and position is passed through as the
         * string received in the arguments.
         */
        void onOwnerReject(View view, String request_id, String reason, String position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_empty_dynamic_layout, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Dialog dialog = getDialog();
        // Copies the current window attributes and asks for full width and height; onStart later
        // replaces the size with full width and wrapped height.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.horizontalMargin = 50 * dpAsPixels;
        dialog.getWindow().setAttributes(layoutParams);



        // ++++++++++++++++++++++++++++++ Here we'll build the screen dynamically ------------------------------

        // Converting DP into PX
        scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: density 2.0 gives (int)(2.5) = 2, and density 1.5 gives
        // (int)(2.0) = 2.
        dpAsPixels = (int) (1 * scale + 0.5f);

        LayoutParamsView = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );

        childrenLinearLayout = (LinearLayout) rootView.findViewById(R.id.childrenLinearLayout);

        // Needs dpAsPixels and childrenLinearLayout, so it must run after both are set above.
        showAlert();

        // get fragment arguments
        Bundle b = this.getArguments();
        // The bundle must be present. These are read after the views are built, which is fine
        // because the click listener reads the fields only when clicked.
        request_id = b.getString("request_id");
        position = b.getString("position");

        return rootView;
    }

    /**
     * Runs once the dialog is shown, so this window size overrides the attributes set in
     * onCreateView.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }




    private void showAlert(){
        // Clearing the container first stops a repeat call from stacking a second copy of the
        // views.
        childrenLinearLayout.removeAllViews();

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(getResources().getColor(R.color.location_btn));
        shape.setCornerRadius(2 * dpAsPixels);
        shape.setStroke(1, getResources().getColor(R.color.location_btn_border));


        TextView title = new TextView(getActivity());
        // One params object with weight 1 is shared by the title, the warning and the spinner.
        LinearLayout.LayoutParams lLparam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1
        );
        title.setLayoutParams(lLparam);
        title.setText("هل حقاً ترغب في رفض هذا الحجز؟");
        title.setTextSize(18);
        title.setTextColor(getActivity().getResources().getColor(R.color.black));
        title.setPadding(0, 0, 0, (10 * dpAsPixels) );
        childrenLinearLayout.addView(title);


        TextView desc = new TextView(getActivity());
        desc.setLayoutParams(lLparam);
        desc.setText("رفض الحجز سيحذفه بشكل نهائي من النظام ولن تستطيع التراجع عن هذا الإجراء!!!");
        desc.setTextSize(14);
        desc.setTextColor(getActivity().getResources().getColor(R.color.black));
        desc.setPadding(0, 0, 0, (20 * dpAsPixels) );
        childrenLinearLayout.addView(desc);


        // ++++++++++++++++++ Reason Spinner +++++++++++++++++++++
        final Spinner spinner = new Spinner(getActivity());
        spinner.setLayoutParams(lLparam);
        spinner.setBackground(getActivity().getDrawable(R.drawable.search_form_field));
        spinner.setPadding(
                (5 * dpAsPixels), (10 * dpAsPixels),
                (5 * dpAsPixels), (10 * dpAsPixels)
        );

        // Index 0 is a prompt, not a reason; the confirm button treats position 0 as no choice
        // made.
        String[] reasons = new String[]{
                "حدد سبب الرفض",
                "الوحدة محجوزة بالفعل خلال الفترة المطلوبة",
                "الفترة المطلوبة قصيرة",
                "لدي حجز أفضل للأسف",
                "الفترة المطلوبة محتاجة تترحل لأنها تهدر لدي بعض الايام"
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, reasons);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        childrenLinearLayout.addView(spinner);


        // +++++++++++++++++++++++++ Buttons +++++++++++++++++++++++++++++++++
        LinearLayout buttonsLayout = new LinearLayout(getActivity());
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParamsSon = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        // The buttons row takes weight 0.7 in the parent column.
        LayoutParamsSon.weight = 0.7f;
        buttonsLayout.setGravity(Gravity.CENTER_VERTICAL);
        buttonsLayout.setLayoutParams(LayoutParamsSon);
        childrenLinearLayout.addView(buttonsLayout);
        buttonsLayout.setPadding(
                (0 * dpAsPixels),
                (20 * dpAsPixels),
                (0 * dpAsPixels),
                (0 * dpAsPixels)
        );


        LinearLayout.LayoutParams lLparamBTN = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1
        );
        // Only the confirm button gets these params, so the 10dp left margin spaces it from the
        // row's edge.
        lLparamBTN.leftMargin = 10 * dpAsPixels;

        Button confirmBTN = new Button(getActivity());
        confirmBTN.setLayoutParams(lLparamBTN);
        confirmBTN.setBackground(getActivity().getDrawable(R.drawable.button_alert_cancel));
        confirmBTN.setTextColor(getActivity().getResources().getColor(R.color.white));
        confirmBTN.setText("تأكيد الرفض");
        confirmBTN.setTextSize(14);
        buttonsLayout.addView(confirmBTN);

        Button goBackBTN = new Button(getActivity());
        goBackBTN.setBackground(getActivity().getDrawable(R.drawable.search_form_field));
        goBackBTN.setText("تراجع");
        goBackBTN.setTextSize(14);
        buttonsLayout.addView(goBackBTN);


        // -------------------- Buttons listeners
        confirmBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejection is blocked until a real reason, index 1 or higher, is selected.
                if (spinner.getSelectedItemPosition() == 0){
                    Toast.makeText(getActivity(), "يرجى تحديد سبب الرفض", Toast.LENGTH_SHORT).show();
                }else {
                    // The host is called before the dialog dismisses itself; it receives the label
                    // text rather than the index.
                    mOwnerListener.onOwnerReject(v, request_id, spinner.getSelectedItem().toString(), position);
                    RejectRequestConfirmFragment.this.dismiss();
                }
            }
        });
        goBackBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RejectRequestConfirmFragment.this.dismiss();
            }
        });
    }



    // Override the Fragment.onAttach() method to instantiate the OwnerListener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming it, instead of later on click.
            mOwnerListener = (OwnerListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ownerListener");
        }
    }

}
