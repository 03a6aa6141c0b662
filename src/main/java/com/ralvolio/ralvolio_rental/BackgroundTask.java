/*
 * Runs a registration request off the main thread and shows the server's reply in an alert.
 * doInBackground handles only the method name "register" in params[0], taking full name, email and
 * password from params[1..3]. It posts them as one URL-encoded JSON field to the
 * web_service_provider URL and returns the raw body. Any other method name, or an I/O or JSON
 * failure, yields null. onPostExecute turns the result into one message and shows it with an Ok
 * button.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

public class BackgroundTask extends AsyncTask<String, Void, String> {
    Context ctx;
    AlertDialog.Builder builder;

    public BackgroundTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected String doInBackground(String... params) {
        // For "register" the array must hold at least four strings; index 0 picks the action.
        String method = params[0];
        if (method.equals("register")) {
            try {
                JSONObject data = new JSONObject();
                data.put("fullname", params[1]);
                data.put("email", params[2]);
                data.put("password", params[3]);

                URL url = new URL(ctx.getString(R.string.web_service_provider));
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The body is action=account_register&data=<JSON>, with the whole JSON text
                // URL-encoded as one value.
                String post_data = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("account_register", "UTF-8") + "&"
                        + URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(data.toString(), "UTF-8");
                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                bufferedWriter.close();
                os.close();

                InputStream is = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                // readLine strips line ends, so a multi-line reply arrives joined into one line.
                while ((line = bufferedReader.readLine()) != null) {
                    response.append(line);
                }
                bufferedReader.close();
                is.close();
                httpURLConnection.disconnect();
                return response.toString();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // This default stays when the result is null, when parsing throws, or when errors has no
        // keys.
        String message = "حدث خطأ ما ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حالياً.. ";
        if (result != null) {
            try {
                JSONObject jsonResponse = new JSONObject(result);
                // success is compared as the string "true"; a missing key throws JSONException and
                // the default message is shown.
                if (jsonResponse.getString("success").equals("true")) {
                    message = jsonResponse.getString("message");
                } else {
                    JSONObject errors = jsonResponse.getJSONObject("errors");
                    Iterator<String> keys = errors.keys();
                    // Only the first key the iterator yields is shown, so with several errors the
                    // user sees one of them.
                    if (keys.hasNext()) {
                        message = errors.getString(keys.next());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The alert is built on ctx after the task ends, so ctx must be able to host a dialog.
        builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
