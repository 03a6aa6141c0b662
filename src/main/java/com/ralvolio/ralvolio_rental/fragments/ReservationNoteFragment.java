/*
 * Collects a free-text note for one reservation in a dialog and posts it to the web service with
 * Volley. The user and reservation ids arrive as fragment arguments. The OK button checks the
 * text, then sendReservationNoteToServer builds a form request whose data field is a JSON packet
 * carrying the stored user token. A success reply closes the dialog. An "invalid token" reply
 * triggers a background login, saves the new token and resends the same note, while a failed login
 * signs the user out and opens the login screen.
 */
package com.ralvolio.ralvolio_rental.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvolio.ralvolio_rental.AccountLoginActivity;
import com.ralvolio.ralvolio_rental.MyHelper;
import com.ralvolio.ralvolio_rental.MyProgressDialog;
import com.ralvolio.ralvolio_rental.MySingleton;
import com.ralvolio.ralvolio_rental.R;
import com.ralvolio.ralvolio_rental.ValuesManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservationNoteFragment extends DialogFragment {

    View rootView;
    EditText message_field;
    TextView ok_btn, cancel_btn;
    ValuesManager vm;
    String user_id, reservation_id, msg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_reservation_note, container, false);
        // This must run before the dialog's content is set, which is why it sits in onCreateView;
        // requesting a window feature after that throws.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        vm = new ValuesManager(getActivity(), getString(R.string.saved_values_file_name));
        // Both ids are read once here and reused on every resend, so the fragment must be created
        // with "user" and "reservation" in its arguments; getArguments() returns null if none were
        // set.
        user_id = getArguments().getString("user");
        reservation_id = getArguments().getString("reservation");
        message_field = (EditText) rootView.findViewById(R.id.reservation_message);

        ok_btn = (TextView) rootView.findViewById(R.id.send_reservation_note_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkReservationNote();
            }
        });

        cancel_btn = (TextView) rootView.findViewById(R.id.note_cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return rootView;
    }

    private void checkReservationNote() {

        msg = message_field.getText().toString();

        // Only an exactly empty field is rejected; a message made only of spaces passes and is
        // sent unchanged.
        if(msg.equals("")){
            Toast.makeText(getActivity(), "أكتب رسالتك", Toast.LENGTH_LONG).show();
        }else{
            sendReservationNoteToServer(user_id, reservation_id);
        }
    }

    /**
     * The ids are final so the listeners and getParams can capture them, and so the re-login path
     * can call this method again with the same values. The note text is not a parameter: it is
     * read from message_field when Volley builds the body.
     */
    public void sendReservationNoteToServer(final String user_id, final String reservation_id) {

        // Each call, including a resend after re-login, opens its own loading dialog, which both
        // listeners dismiss unless the activity is already gone.
        final MyProgressDialog loadingDialog = MyProgressDialog.show(getActivity(), "title", "message");

        // Send reservation note request to server
        String web_service_provider_url = getString(R.string.web_service_provider);

        StringRequest request = new StringRequest(Request.Method.POST, web_service_provider_url , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // the user left the screen meanwhile: its dialogs went with it, and nothing is left to show them on
                if(getActivity() == null){
                    return;
                }
                loadingDialog.dismiss();
                Log.d("request-response", response);

                try {
                    JSONObject mainJSONObject = new JSONObject(response);

                    // A reply without "success", or a body that is not JSON, throws here and lands
                    // in the catch below, leaving the note dialog open with nothing shown to the
                    // user.
                    String success = mainJSONObject.getString("success");
                    Log.i("success", success);

                    if(success.equals("true")) {

                        Toast.makeText(getActivity(), "تم ارسال رسالتك", Toast.LENGTH_LONG).show();
                        dismiss();

                    }else{

                        // Only the "edit" entry of the errors object is read; its text is either
                        // the token marker checked next or a message shown to the user as is.
                        String errors = mainJSONObject.getJSONObject("errors").getString("edit");

                        // If the resent request reports an invalid token again, the same
                        // login-and-resend cycle runs once more, so it stops only on a successful
                        // send, a failed login or an error.
                        if(errors.equals("invalid token")){
                            Log.d("request-trace", "invalid token ... will re-login in background");

                            MyHelper mh = new MyHelper();
                            mh.doBackgroundLogin(getActivity(), new MyHelper.VolleyCallback() {
                                @Override
                                public void onSuccess(String re_login_result) {
                                    if(getActivity() == null){
                                        return;
                                    }
                                    Log.d("request-re-login-result", "+++++++++++++++++" + re_login_result + "+++++++++++++++++");

                                    try {
                                        JSONObject jObj = new JSONObject(re_login_result);

                                        String success = jObj.getString("success");

                                        if (success.equals("true")) {

                                            // update user_token in SharedPref
                                            vm.saveSharedPreferences("user_token", jObj.getString("user_token"));

                                            // re-try this request again
                                            sendReservationNoteToServer(user_id, reservation_id);

                                        } else {

                                            // On a failed re-login, saved user data is cleared and
                                            // the current activity is finished before the login
                                            // screen starts; getActivity() still works on the next
                                            // lines because finish() only schedules the close.
                                            MyHelper.logUserOutAndClearData(getActivity());
                                            getActivity().finish();
                                            startActivity(new Intent(getActivity(), AccountLoginActivity.class));
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });

                        }else {
                            // Show error message
                            MyHelper.showAlertMessage(getActivity(), errors);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error is logged even when the activity is gone, before the guard returns.
                Log.d("request-volley-response : ", error.toString());
                if(getActivity() == null){
                    return;
                }
                loadingDialog.dismiss();
                // Network errors and timeouts show a short toast and leave the note dialog open so
                // the user can send again.
                Toast.makeText(getActivity(), "حدث خطأ ما .. نأسف لذلك", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String,String> params = new HashMap<>();
                params.put("action", "submit_new_reservation_note");

                // prepare data packet
                final JSONObject json = new JSONObject();

                try {

                    json.put("user_id", user_id);
                    json.put("user_token", vm.retrieveSharedPreferences("user_token"));
                    json.put("reservation_id", reservation_id);
                    json.put("note", message_field.getText().toString());
                    json.put("rand", MyHelper.generateRandomNumberForURL());

                } catch (JSONException e) {
                    // If a put fails, the packet is still sent without the remaining fields.
                    e.printStackTrace();
                }

                params.put("data", json.toString());
                Log.d("request-params ",params.toString());

                return params;
            }
        };
        // long timeout (100 sec) with a single retry
        request.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // With one retry and a backoff multiplier of 1, Volley waits 100000 ms on the first
        // attempt and 100000 + 100000 × 1 = 200000 ms on the retry. The queue is reached through
        // the application context, so it is not tied to this activity.
        MySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(request);

    }

}
