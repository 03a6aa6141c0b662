/*
 * Shows a list of booking requests as cards and lets the owner accept or refuse each one through
 * the web service. onBindViewHolder fills each card and wires two buttons. Accept asks for
 * confirmation in an AlertDialog and then calls acceptBookingRequest. Refuse opens
 * RejectRequestConfirmFragment with the request id and position as string arguments, and
 * rejectingBookingRequest is public for sending the refusal. Both network methods share one flow:
 * POST, then on success a toast and removeRequestAt. On an invalid token they log in again in the
 * background, save the new token and call themselves again. If that login fails, the user is
 * logged out and sent to the login screen.
 */
package com.ralvolio.ralvolio_rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvolio.ralvolio_rental.fragments.RejectRequestConfirmFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingRequestsAdapter extends RecyclerView.Adapter<BookingRequestsAdapter.BookingRequestViewHolder>{

    private static final String TAG = PropertiesAdapter.class.getName();

    private Context context;
    /**
     * Set only when the constructor's context is an Activity. It is used to finish the screen and
     * open the login screen after a failed background login.
     */
    private Activity activity;
    /**
     * Used by the refuse button to show the rejection dialog fragment.
     */
    private FragmentManager fm;
    /**
     * Held by reference, not copied, so removeRequestAt also changes the list the caller passed
     * in.
     */
    private ArrayList<BookingRequest> bookingRequestsList;

    /**
     * Replaced with a new builder each time an accept confirmation is shown.
     */
    private AlertDialog.Builder builder;

    /**
     * Assigned anew on every onCreateViewHolder call. Binding uses the static
     * IconFontManager.getIcons instead of this instance.
     */
    IconFontManager iconFontManager;
    /**
     * Supplies the user id sent with every accept and refuse request.
     */
    private Session session;
    /**
     * Backed by the saved-values preferences file. It holds user_token, which getParams reads at
     * send time and which is overwritten after a background re-login.
     */
    ValuesManager vm;


    public BookingRequestsAdapter(Context context, FragmentManager fm, ArrayList<BookingRequest> bookingRequestsList) {
        this.context = context;
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
        this.fm = fm;
        this.bookingRequestsList = bookingRequestsList;
        session   = new Session(context);
        vm = new ValuesManager(context,context.getString(R.string.saved_values_file_name));
    }

    @Override
    public BookingRequestsAdapter.BookingRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        iconFontManager = new IconFontManager();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.booking_request_cardview_layout, parent, false);
        BookingRequestsAdapter.BookingRequestViewHolder viewHolder = new BookingRequestViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BookingRequestsAdapter.BookingRequestViewHolder holder, int position) {
        final BookingRequest currentRequest = bookingRequestsList.get(position);


        holder.tvPropertyTitle.setText(currentRequest.property_title);
        // The empty-string concatenation turns the int into text, because TextView.setText(int)
        // would treat a bare int as a string resource id.
        holder.tvPropertyCode.setText(currentRequest.property_id + "");


        // The icon font is set on every bind, so each icon view renders its glyph whether the
        // holder is new or recycled.
        holder.iconCheckIn.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", context));
        holder.tvCheckInDate.setText("من : " + currentRequest.request_check_in_date);

        holder.iconCheckOut.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", context));
        holder.tvCheckOutDate.setText("الي : " + currentRequest.request_check_out_date);

        // The discounted total is the main figure. The old total is shown only when the two
        // strings differ: "900" vs "1000" shows both, while "1000" vs "1000" hides the old one.
        // The comparison is textual, so "1000" vs "1000.0" would still show both.
        holder.tvRequestTotal.setText(currentRequest.request_total_after_discount);
        holder.tvRequestTotalBeforeDiscount.setText(currentRequest.request_total);
        if(currentRequest.request_total_after_discount.equals(currentRequest.request_total)){
            holder.tvRequestTotalBeforeDiscount.setVisibility(View.GONE);
        }else{
            holder.tvRequestTotalBeforeDiscount.setVisibility(View.VISIBLE);
        }
        // ORing the strike-through flag is idempotent, so repeated binds of a recycled holder keep
        // the flag without stacking anything.
        holder.tvRequestTotalBeforeDiscount.setPaintFlags(holder.tvRequestTotalBeforeDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        holder.tvRequestCurrency.setText(currentRequest.request_currency);


        holder.iconRequestMessage.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", context));
        // Three cases follow. An empty note gives a faded placeholder. A note whose admin flag is
        // exactly "1" shows the note itself. Any other flag shows a fixed under-review notice and
        // keeps the note hidden. Colours are set in every branch because a recycled holder keeps
        // the colours of its previous item.
        if(!currentRequest.request_note.equals("")){
            if(currentRequest.request_note_admin_checked.equals("1")){
                holder.iconRequestMessage.setTextColor(Color.parseColor("#38b100"));
                holder.tvRequestMessage.setTextColor(Color.parseColor("#38b100"));
                holder.tvRequestMessage.setText(currentRequest.request_note);
            }else{
                holder.iconRequestMessage.setTextColor(Color.parseColor("#ff0000"));
                holder.tvRequestMessage.setTextColor(Color.parseColor("#ff0000"));
                holder.tvRequestMessage.setText("يوجد رسالة من الحاجز مرفقة مع هذا الطلب وجاري مراجعتها من قبل الادارة.. سيتم تنبيهك فور الانتهاء من مراجعتها");
            }
        }else{
            holder.iconRequestMessage.setTextColor(Color.parseColor("#E6E6E6"));
            holder.tvRequestMessage.setTextColor(Color.parseColor("#E6E6E6"));
            holder.tvRequestMessage.setText("لا يوجد رسائل مرفقة من الحاجز مع هذا الطلب");
        }



        // position is the value captured at bind time. Rows below a removed one get correct values
        // only because removeRequestAt makes them rebind.
        holder.btn_request_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmAcceptBookingRequest(view,currentRequest.request_id,position);
            }
        });

        holder.btn_request_refuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refusal goes through a dialog fragment instead of a direct call. Both values are
                // passed as strings, so the receiver must parse position back to an int.
                RejectRequestConfirmFragment rejectRequestConfirmFragment = new RejectRequestConfirmFragment();
                Bundle args = new Bundle();
                args.putString("request_id",""+currentRequest.request_id);
                args.putString("position", ""+position);
                rejectRequestConfirmFragment.setArguments(args);
                rejectRequestConfirmFragment.show(fm, "Dialog Fragment");
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than failing.
        if(bookingRequestsList != null){
            return bookingRequestsList.size();
        }else{
            return 0;
        }
    }

    /**
     * Looks up every child view once per holder so binding does not repeat findViewById.
     */
    public static class BookingRequestViewHolder extends RecyclerView.ViewHolder{
        public CardView cvBookingRequest;

        public TextView tvPropertyTitle;
        public TextView tvPropertyCode;

        public TextView iconCheckIn;
        public TextView tvCheckInDate;

        public TextView iconCheckOut;
        public TextView tvCheckOutDate;

        public TextView tvRequestTotal;
        public TextView tvRequestTotalBeforeDiscount;
        public TextView tvRequestCurrency;

        public TextView iconRequestMessage;
        public TextView tvRequestMessage;

        public Button btn_request_accept;
        public Button btn_request_refuse;

        public BookingRequestViewHolder(View itemView) {
            super(itemView);

            cvBookingRequest = (CardView) itemView.findViewById(R.id.cv_request);

            tvPropertyTitle   = (TextView) itemView.findViewById(R.id.tv_cv_property_title);
            tvPropertyCode   = (TextView) itemView.findViewById(R.id.tv_cv_property_id);

            iconCheckIn = (TextView) itemView.findViewById(R.id.ico_check_in);
            tvCheckInDate= (TextView) itemView.findViewById(R.id.tv_check_in_date);

            iconCheckOut = (TextView) itemView.findViewById(R.id.ico_check_out);
            tvCheckOutDate= (TextView) itemView.findViewById(R.id.tv_check_out_date);

            tvRequestTotal = (TextView) itemView.findViewById(R.id.tv_cv_request_total);
            tvRequestTotalBeforeDiscount = (TextView) itemView.findViewById(R.id.tv_cv_request_total_before_discount);
            tvRequestCurrency = (TextView) itemView.findViewById(R.id.tv_cv_request_currency);

            iconRequestMessage= (TextView) itemView.findViewById(R.id.ico_request_message);
            tvRequestMessage = (TextView) itemView.findViewById(R.id.tv_request_message);

            btn_request_accept = (Button) itemView.findViewById(R.id.btn_request_accept);
            btn_request_refuse = (Button) itemView.findViewById(R.id.btn_request_refuse);

        }
    }



    /**
     * The dialog is built on the root view's context, so it gets a window-capable context from the
     * view hierarchy. The adapter's own context is not necessarily an Activity.
     */
    private void confirmAcceptBookingRequest(final View v, final int request_id, final int position){

        builder = new AlertDialog.Builder(v.getRootView().getContext());
        builder.setTitle("فضلاً أكد العملية");
        builder.setMessage("سوف نقوم بتنبيه الحاجز لإتمام حجزه ودفع قيمة مقدم الحجز...");
        builder.setPositiveButton("تأكيد الموافقة", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                // The network call is queued before the dialog closes. The request does not depend
                // on the dialog, so the order has no effect on it.
                acceptBookingRequest(v,request_id,position);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("تراجع", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The progress dialog is dismissed in both the response and error listeners, so it closes
     * whatever the outcome. The invalid-token path starts a fresh call with its own progress
     * dialog.
     */
    private void acceptBookingRequest(final View v,final int request_id,final int position){

        final MyProgressDialog progressDialog = MyProgressDialog.show(v.getRootView().getContext(), "title", "message");
        // Request a string response from the provided URL.
        String url = context.getString(R.string.web_service_provider);


        // Posted as form fields built by getParams below. The response is read as a raw string and
        // parsed as JSON by hand.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Log.d("request-response",response);
                        try {
                            JSONObject obj = new JSONObject(response);

                            // success is compared as the text "true", so a missing key throws
                            // JSONException into the catch below, and any other value takes the
                            // error branch.
                            String success = obj.getString("success");
                            if(success.equals("true")){

                                String message = obj.getString("message");
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                // Only a confirmed success removes the card. Failures leave the
                                // list unchanged.
                                removeRequestAt(position);

                            }else{

                                //success false .. display reason!
                                JSONObject errors = obj.getJSONObject("errors");
                                // Both auth and edit are read before branching, so a reply lacking
                                // either key throws into the catch below and no alert is shown.
                                String authState = errors.getString("auth");
                                String error = errors.getString("edit");

                                if(authState.equals("invalid token")){
                                    Log.d("request-trace","invalid token ... will re-login in background");
                                    // The saved token was rejected. A background login is tried
                                    // before bothering the user.
                                    new MyHelper().doBackgroundLogin(context, new MyHelper.VolleyCallback() {
                                        @Override
                                        public void onSuccess(String result) {
                                            Log.d("request-re-login-result","+++++++++++++++++ received +++++++++++++++++");
                                            try {
                                                JSONObject obj = new JSONObject(result);
                                                String success = obj.getString("success");
                                                if(success.equals("true")){

                                                    String newToken = obj.getString("user_token");
                                                    //store the new token and retry
                                                    vm.saveSharedPreferences("user_token", newToken);
                                                    // The retry is a full new call. Its getParams reads
                                                    // user_token at send time, so it carries the token
                                                    // just saved. Each invalid-token reply starts one
                                                    // more login and retry.
                                                    acceptBookingRequest(v,request_id,position);

                                                }else{

                                                    // A failed re-login clears the user's data, closes
                                                    // this screen and opens the login activity in its
                                                    // place.
                                                    MyHelper.logUserOutAndClearData(context);
                                                    activity.finish();
                                                    activity.startActivity(new Intent(activity,AccountLoginActivity.class));
                                                }

                                            }catch (JSONException e){
                                                e.printStackTrace();
                                            }

                                        }

                                    });



                                }else{
                                    MyHelper.showAlertMessage(context, error);
                                }


                            }

                        }catch (JSONException e){
                            // A malformed reply is only printed. The progress dialog is already
                            // dismissed at this point, so the screen stays usable.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures land here, after Volley's own retries are used up. The
                // user gets a generic alert.
                Log.d("request-volley-error",error.toString());
                progressDialog.dismiss();
                MyHelper.showAlertMessage(context, "حدث خطأ ما .. نأسف لذلك");
            }
        }) {

            // Volley form-encodes this map into the POST body. It has two fields: the action name
            // and a JSON string carrying the actual payload.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();

                params.put("action", "booking_request_accept_by_owner");

                JSONObject data = new JSONObject();

                try {
                    data.put("user_id",session.getUserID());
                    data.put("user_token",vm.retrieveSharedPreferences("user_token"));
                    // The id is sent as a string, matching how it is passed to the reject dialog.
                    data.put("request_id", ""+request_id);
                    // A fresh random value is added to each request body.
                    data.put("rand", MyHelper.generateRandomNumberForURL());


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("data", data.toString());
                Log.d("request-params ",params.get("action"));
                return params;
            }
        };

        // First argument is the initial timeout in milliseconds (100000 ms, i.e. 100 s). Retry
        // count and backoff multiplier are Volley's defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Sends through the app-wide request queue held by MySingleton.
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);


    }


    private void confirmRejectingBookingRequest(final View v, final int request_id,final int position){
    }

    /**
     * Same flow as acceptBookingRequest, but with the refuse action, a long toast and an extra
     * refuse_reason field. v supplies the context for the progress dialog, so the caller must pass
     * a view that is still attached.
     */
    public void rejectingBookingRequest(final View v,final int request_id,final String reason,final int position){

        final MyProgressDialog progressDialog = MyProgressDialog.show(v.getRootView().getContext(), "title", "message");
        String url = context.getString(R.string.web_service_provider);


        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Log.d("request-response",response);
                        try {
                            JSONObject obj = new JSONObject(response);

                            String success = obj.getString("success");
                            if(success.equals("true")){

                                String message = obj.getString("message");
                                // A longer toast than on accept, so the server's refusal message
                                // stays on screen longer.
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                removeRequestAt(position);

                            }else{

                                //success false .. display reason!
                                JSONObject errors = obj.getJSONObject("errors");
                                String authState = errors.getString("auth");
                                String error = errors.getString("edit");

                                if(authState.equals("invalid token")){
                                    Log.d("request-trace","invalid token ... will re-login in background");
                                    new MyHelper().doBackgroundLogin(context, new MyHelper.VolleyCallback() {
                                        @Override
                                        public void onSuccess(String result) {
                                            Log.d("request-re-login-result","+++++++++++++++++ received +++++++++++++++++");
                                            try {
                                                JSONObject obj = new JSONObject(result);
                                                String success = obj.getString("success");
                                                if(success.equals("true")){

                                                    String newToken = obj.getString("user_token");
                                                    //store the new token and retry
                                                    vm.saveSharedPreferences("user_token", newToken);
                                                    // The retry keeps the same reason and position and
                                                    // picks up the new token through getParams.
                                                    rejectingBookingRequest(v, request_id,reason, position);

                                                }else{

                                                    MyHelper.logUserOutAndClearData(context);
                                                    activity.finish();
                                                    activity.startActivity(new Intent(activity,AccountLoginActivity.class));
                                                }

                                            }catch (JSONException e){
                                                e.printStackTrace();
                                            }

                                        }

                                    });



                                }else{
                                    MyHelper.showAlertMessage(context, error);
                                }


                            }

                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("request-volley-error",error.toString());
                progressDialog.dismiss();
                MyHelper.showAlertMessage(context, "حدث خطأ ما .. نأسف لذلك");
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();

                params.put("action", "booking_request_refuse_by_owner");

                JSONObject data = new JSONObject();

                try {
                    data.put("user_id",session.getUserID());
                    data.put("user_token",vm.retrieveSharedPreferences("user_token"));
                    data.put("request_id", ""+request_id);

                    // Concatenation makes a null reason arrive as the text "null" instead of
                    // omitting the field.
                    data.put("refuse_reason", ""+reason);

                    data.put("rand", MyHelper.generateRandomNumberForURL());


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("data", data.toString());
                Log.d("request-params ",params.get("action"));
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);


    }

    /**
     * ArrayList.remove throws if position is outside the list. After removal the range-changed
     * notice rebinds the following rows, so their buttons capture their new, shifted positions.
     */
    public void removeRequestAt(int position) {
        bookingRequestsList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, bookingRequestsList.size());
    }
}
