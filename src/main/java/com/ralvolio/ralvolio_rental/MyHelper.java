/*
 * Static helpers for a rental-listing Android app: they build device identifiers, send
 * form-encoded POST requests through a shared Volley queue, show Arabic alert dialogs, share
 * listings, clear saved search values and toggle favourites. Most methods store their Context,
 * ValuesManager or Session in the static fields below, so later callbacks and retries use whatever
 * a helper assigned most recently. Every request goes to the URL in R.string.web_service_provider,
 * with an "action" name and a JSON string under "data". toggleFavorites can fall back to
 * doBackgroundLogin when the server reports an "auth" error. After a successful login it saves the
 * new token and calls itself again.
 */
package com.ralvolio.ralvolio_rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MyHelper {
    /**
     * Shared ValuesManager over the saved-values preferences file; clearSearchSettings,
     * toggleFavorites, logUserOutAndClearData and doBackgroundLogin each replace it before use,
     * and request callbacks read it later.
     */
    public static ValuesManager vm;
    /**
     * Shared Session, replaced by toggleFavorites and logUserOutAndClearData; getParams in
     * toggleFavorites reads the user ID from it when the request is sent.
     */
    public static Session session;
    /**
     * Last Context passed to several helpers; the phone-verification button reads it at click
     * time, so it uses whichever context was stored most recently.
     */
    public static Context ctx;
    /**
     * Only read in the shown code: doBackgroundLogin returns its current value.
     */
    public static boolean status;
    // the password the background login sends, kept in memory only and never written to the device
    public static String userPassword = "";
    /**
     * Shared dialog builder; each dialog helper creates a fresh one before configuring it.
     */
    private static AlertDialog.Builder builder;


    /**
     * Joins manufacturer, model and Build.SERIAL with triple underscores into one string, which is
     * sent as device_id with the Firebase token.
     */
    public static String getDeviceID() {
        String deviceInfo = "";
        deviceInfo += Build.MANUFACTURER + "___"; // manufacturer
        deviceInfo += Build.MODEL + "___"; // device model
        deviceInfo += Build.SERIAL; // serial number
        return deviceInfo;
    }

    /**
     * Sends the user's FCM token and device ID to the server as action
     * update_app_rents_firebase_token and only logs the reply; the caller gets no result and
     * network errors are ignored.
     */
    public static void registerFireBaseTokenOnAppRentsServer(final Context context, final String user_id, final String fcm_token) {
        ctx = context;
        String url = ctx.getString(R.string.web_service_provider);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("request-response", response);

                try {
                    JSONObject myResponseObject = new JSONObject(response);
                    // The "success" value is read but not used, so the only effect is a printed
                    // stack trace when the reply is not JSON or has no such key.
                    myResponseObject.getString("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Errors are silently dropped; there is no retry beyond Volley's own policy.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it sends the request, so the JSON payload is built then
                // from the captured user_id and fcm_token.
                Map<String, String> params = new HashMap<>();
                params.put("action", "update_app_rents_firebase_token");
                JSONObject login_information = new JSONObject();
                try {
                    login_information.put("user_id", user_id);
                    login_information.put("fcm_token", fcm_token);
                    login_information.put("device_id", getDeviceID());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("data", login_information.toString());
                Log.d("request-params ", params.toString());
                return params;
            }
        };

        // Uses a 100-second socket timeout with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(ctx).addToRequestQueue(request);
    }


    /**
     * Checks membership by exact string match on the comma-separated ID list. With "12,5,30", ID
     * "5" matches but "3" does not, and "12, 5" with a space does not match "5". The activity
     * argument is not used.
     */
    public static boolean checkIfFavorites(Activity activity, String user_favorites_IDs, String current_property_id) {
        boolean bol = false;
        // A null favourites string throws here, because split needs a non-null string.
        List<String> idsAsList = Arrays.asList(user_favorites_IDs.split(","));

        if (idsAsList.contains(current_property_id)) {
            Log.d("request-favourite", "found" + current_property_id);
            bol = true;

        } else {
            bol = false;

        }
        return bol;

    }

    /**
     * Returns the sign of date1.compareTo(date2): negative if d1 is earlier, zero if equal,
     * positive if later. Both strings must be in yyyy-MM-dd form.
     */
    public static int compareTowDates(String d1, String d2) {

        int result = 0;
        SimpleDateFormat sdf;
        try {
            // A new formatter is made on every call, so calls never share a SimpleDateFormat
            // instance.
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date1 = sdf.parse(d1);
            Date date2 = sdf.parse(d2);
            result = date1.compareTo(date2);

        } catch (ParseException e) {
            // On a parse failure the method falls through and returns 0, which looks the same as
            // two equal dates.
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Maps exactly four upper-case ISO codes to Arabic currency names; any other code, including
     * lower case, yields an empty string, and a null code throws.
     */
    public static String getCurrencyTitle(String currency_code) {
        if (currency_code.equals("USD")) {
            return "دولار أمريكي";
        } else if (currency_code.equals("EUR")) {
            return "يورو";
        } else if (currency_code.equals("EGP")) {
            return "جنيه مصري";
        } else if (currency_code.equals("SAR")) {
            return "ريال سعودي";
        } else {
            return "";
        }
    }

    /**
     * Also stores the context in the static ctx field.
     */
    public static boolean isConnected(Context context) {
        ctx = context;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which the null check
        // turns into false.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Shows a one-button Arabic dialog telling the user the device is offline; the button only
     * dismisses it.
     */
    public static void showNotConnectedMessage(Context c) {
        ctx = c;
        builder = new AlertDialog.Builder(ctx);

        builder.setMessage("جهازك غير متصل بالانترنت ... فضلا تأكد من حالة الشبكة لديك");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                dialog.dismiss();

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showHowToUseCalendar(Context context) {
        String message = "كيفية الاستخدام..." + "\n\n"
                + "الأيام الحمراء محجوزة والخضراء متاحة للحجز" + "\n"
                + "لحجز يوم واحد فقط اضغط ضغطة واحدة على اليوم الذي تريده" + "\n"
                + "لحجز فترة أكثر من يوم اضغط ضغطة واحدة على يوم الوصول ثم اضغط مرة واحدة اخرى على يوم المغادرة" + "\n"
                + "مع كل ضغطة سأقوم بتنبيهك فى اعلى الشاشة عن عدد الايام وتكلفتها" + "\n"
                + "للاستمرار اضغط علامة الموافقة الموجودة أعلى الشاشة لإعتماد التواريخ المختارة او اضغط سهم التراجع لانهاء العملية والعودة الى تفاصيل الوحدة مرة اخرى دون تحديد تواريخ جديدة";

        // Shows the calendar-booking instructions through the generic single-button alert.
        showAlertMessage(context, message);
    }

    /**
     * Builds the price-manager instructions from three paragraphs separated by blank lines and
     * shows them with the generic alert.
     */
    public static void showHowToUsePriceManager(Context context) {
        String message = "كيفية الاستخدام..." + "\n\n"
                + "لتخصيص سعر يوم معين كيوم شم النسيم أبدأ بتفعيل خيار يوم بيوم ثم اضغط ضغطه واحدة على اليوم الذي ترغب فى تحديد سعر مخصص له ... ادخل السعر المطلوب ثم اضغط الزر للحفظ" + "\n\n"
                + "لتخصيص سعر لفترة زمنية اكتر من يوم كشهر ابريل بالكامل مثلا ابدأ بتفعيل خاصية فترة زمنية متتالية... ثم اضغط ضغطة على أول يوم فى الفترة وهو فى مثالنا 1 ابريل ثم ضغطة اخرى على اخر يوم فى شهر ابريل. سوف تظهر لك شاشة تطلب ادخال سعر معدل سوف يتم تطبيقه على جميع الايام المحددة. ادخل السعر ثم اضغط زر الحفظ" + "\n\n"
                + "لحذف سعر مخصص وتطبيق السعر العادي على اى يوم قم بإدخال السعر المعتاد كسعر مخصص لهذا اليوم";
        showAlertMessage(context, message);
    }

    /**
     * Same pattern for the day-blocking screen's two-step instructions.
     */
    public static void showHowToUseDaysBlocker(Context context) {
        String message = "كيفية الاستخدام..." + "\n\n"
                + "ابدأ باختيار نوع العملية ... حظر يوم أو فك حظر عن يوم" + "\n\n"
                + "ثم اضغط ضغطة واحدة على اليوم المراد حظره";
        showAlertMessage(context, message);
    }

    /**
     * Generic single-button alert shared by the how-to helpers; the button only dismisses the
     * dialog.
     */
    public static void showAlertMessage(Context c, String message) {
        ctx = c;
        builder = new AlertDialog.Builder(ctx);

        builder.setMessage(message);
        builder.setPositiveButton("استمرار", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                dialog.dismiss();

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Alert whose single button closes the dialog and opens the phone verification screen.
     */
    public static void showPhoneAlertMessage(Context c, String message) {
        ctx = c;
        builder = new AlertDialog.Builder(ctx);

        builder.setMessage(message);
        builder.setPositiveButton("اضغط هنا لتفعيل هاتفك", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                dialog.dismiss();
                // Uses the static ctx rather than the parameter, so the screen is started from the
                // context stored last. FLAG_ACTIVITY_NEW_TASK lets that start work even when ctx
                // is not an Activity.
                Intent intent = new Intent(ctx, AccountVerifyPhoneActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Offers two routes: the positive button opens the login screen and the negative button opens
     * account creation, each started with FLAG_ACTIVITY_NEW_TASK from the captured context.
     */
    public static void displayLoginMessage(final Context context, String message) {
        builder = new AlertDialog.Builder(context);

        builder.setMessage(message);
        builder.setPositiveButton("ادخل لحسابك", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                Intent intent = new Intent(context, AccountLoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton("انشاء حساب جديد", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(context, AccountCreateActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Asks for confirmation before wiping saved search values; only the positive button calls
     * clearSearchSettings, and the negative button just dismisses.
     */
    public static void confirmClearSearchSettings(final Activity activity, final Intent intent) {
        builder = new AlertDialog.Builder(activity);

        builder.setMessage("سيتم مسح وتصفير جميع إعدادات البحث!!!"+"\n"+"فضلاً اكد العملية؟");
        builder.setPositiveButton("مسح", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The activity and relaunch intent captured here go straight to
                // clearSearchSettings.
                clearSearchSettings(activity,intent);
            }
        });

        builder.setNegativeButton("تراجع", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Deletes the ten saved search keys (dates, locations, categories, options and price range)
     * from the saved-values file, then restarts the screen with the given intent.
     */
    public static void clearSearchSettings(Activity activity,Intent intent) {
        vm = new ValuesManager(activity, activity.getString(R.string.saved_values_file_name));
        vm.deleteSharedPreferences("check_in_date");
        vm.deleteSharedPreferences("check_out_date");
        vm.deleteSharedPreferences("stored_search_locations_names");
        vm.deleteSharedPreferences("stored_search_locations_ids");
        vm.deleteSharedPreferences("stored_search_locations_families_ids");
        vm.deleteSharedPreferences("stored_search_parentLocation_id");
        vm.deleteSharedPreferences("search_categories_names");
        vm.deleteSharedPreferences("search_categories_ids");
        vm.deleteSharedPreferences("search_options_IDs");
        vm.deleteSharedPreferences("set_price_range");

        // finish runs before startActivity so that the new instance is built from the now-empty
        // preferences.
        activity.finish(); //finish the activity... destroying it ... to flush out stored search parameters
        activity.startActivity(intent);
    }
    /**
     * Shares a plain-text message with the listing link and an Arabic signature through a system
     * chooser titled "Share via". It sets no task flag, so it needs an Activity context.
     */
    public static void shareProperty2(Context context,String property_url) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "https://www.homestay-listings.example/" + property_url;
        shareBody += "\n" + "تم الارسال بواسطة \"تطبيق إيجارات\"";
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "موقع ايجارات");

        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }
    /**
     * Like shareProperty2, but the chooser is titled with the app name and both intents carry
     * FLAG_ACTIVITY_NEW_TASK, so a non-Activity context can start it.
     */
    public static void shareProperty(Context context,String property_url) {
        String shareBody = "https://www.homestay-listings.example/" + property_url;
        shareBody += "\n" + "تم الارسال بواسطة \"تطبيق إيجارات\" . حمل التطبيق من جوجل بلاي ستور";

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "تطبيق إيجارات");

        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        Intent chooserIntent = Intent.createChooser(sharingIntent, context.getResources().getString(R.string.app_name));
        // The flag goes on the chooser as well, because the chooser intent is what startActivity
        // receives.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }

    /**
     * Asks the server to flip the favourite state of a rent post, then updates saved favourite IDs
     * and the calling screen's icon. Nothing happens when the session is logged out. button_id is
     * only passed along on retries.
     */
    public static void toggleFavorites(final Activity activity, final Context context, final String post_id, final int button_id, final View anchor) {
        vm = new ValuesManager(context, context.getString(R.string.saved_values_file_name));
        session = new Session(context);
        if (session.isLoggedIn()) {
            // The progress dialog is dismissed in both the response and the error listener, so it
            // closes whatever the outcome.
            final MyProgressDialog progressDialog = MyProgressDialog.show(context, "title", "message");
            String url = context.getString(R.string.web_service_provider);
            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    progressDialog.dismiss();
                    Log.d("request-response ", response);

                    try {
                        JSONObject myResponseObject = new JSONObject(response);
                        String success = myResponseObject.getString("success");
                        // success is compared as the string "true"; any other value goes to the
                        // error branch.
                        if (success.equals("true")) {
                            String message = myResponseObject.getString("message");
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            String user_favorites_IDs = myResponseObject.getString("user_updated_fav");
                            // The server returns the full updated ID list, which replaces the
                            // stored one used later by checkIfFavorites.
                            vm.saveSharedPreferences("user_favorites_IDs", user_favorites_IDs);

                            // update the favorite icon depending on which screen triggered the toggle
                            if (activity.getClass().getSimpleName().equals("PropertyDetailsActivity")) {
                                // The screen is chosen by the activity's simple class name. On the
                                // details screen, code "1" shows the filled heart on the static
                                // savePropertyButton and "0" the outline. Other codes and unlisted
                                // screens leave the icon as it is.
                                if (myResponseObject.getString("code").equals("1")) {
                                    PropertyDetailsActivity.savePropertyButton.setIcon(R.drawable.ic_action_like_heart);
                                } else if (myResponseObject.getString("code").equals("0")) {
                                    PropertyDetailsActivity.savePropertyButton.setIcon(R.drawable.ic_action_like_heart_stroke);
                                }
                            } else if (activity.getClass().getSimpleName().equals("MainActivity")) {
                                // On the list screens the anchor must be an ImageView, or this
                                // cast throws. Code "1" tints it with the on colour and "0" with
                                // the off colour.
                                ImageView icon = (ImageView) anchor;
                                if (myResponseObject.getString("code").equals("1")) {
                                    icon.setColorFilter(activity.getResources().getColor(R.color.colorCardIconOn), PorterDuff.Mode.MULTIPLY);
                                } else if (myResponseObject.getString("code").equals("0")) {
                                    icon.setColorFilter(activity.getResources().getColor(R.color.colorCardIconOff), PorterDuff.Mode.MULTIPLY);
                                }
                            }else if (activity.getClass().getSimpleName().equals("FavoritesActivity")) {
                                ImageView icon = (ImageView) anchor;
                                if (myResponseObject.getString("code").equals("1")) {
                                    icon.setColorFilter(activity.getResources().getColor(R.color.colorCardIconOn), PorterDuff.Mode.MULTIPLY);
                                } else if (myResponseObject.getString("code").equals("0")) {
                                    icon.setColorFilter(activity.getResources().getColor(R.color.colorCardIconOff), PorterDuff.Mode.MULTIPLY);
                                }
                            }
                        } else { // error
                            // An error reply must carry an "errors" object, or the JSONException
                            // is only printed and the progress state is already gone.
                            JSONObject jsonError = myResponseObject.getJSONObject("errors");
                            if (jsonError.has("auth")) {
                                // re-authenticate
                                Log.d("request-trace", "invalid token ... will re-login in background");
                                // doBackgroundLogin is an instance method, so a throwaway instance
                                // is made just to call it.
                                MyHelper myHelper = new MyHelper();
                                myHelper.doBackgroundLogin(context, new VolleyCallback() {
                                    @Override
                                    public void onSuccess(String result) {
                                        Log.d("request-re-login-result", "+++++++++++++++++ response received +++++++++++++++++");
                                        try {
                                            JSONObject myResponseObject = new JSONObject(result);
                                            String success = myResponseObject.getString("success");
                                            if (success.equals("true")) {
                                                String newToken = myResponseObject.getString("user_token");
                                                vm.saveSharedPreferences("user_token", newToken);
                                                // The new token is saved before the retry, because
                                                // the retried request's getParams reads user_token
                                                // from preferences when it is sent.
                                                toggleFavorites(activity, context, post_id, button_id, anchor);
                                            } else {
                                                //user credintials are wrong .. logout user
                                                logUserOutAndClearData(context);
                                                // Reached when the stored credentials are rejected:
                                                // the session is cleared first, then the login
                                                // screen opens from the same context.
                                                Intent intent = new Intent(context, AccountLoginActivity.class);
                                                context.startActivity(intent);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            } else {
                                // Any non-auth error is expected to carry a message under "edit",
                                // which is shown in the generic alert.
                                String message = jsonError.getString("edit");
                                MyHelper.showAlertMessage(context, message);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or server failure: the progress dialog closes and a dialog offers a
                    // retry.
                    Log.d("request-volley-response : ", error.toString());
                    progressDialog.dismiss();

                    builder = new AlertDialog.Builder(context);
                    builder.setMessage("التطبيق غير قادر على تنفيذ طلبك. ربما بسبب انعدام أو ضعف سرعة الانترنت لديك حاليا");
                    builder.setPositiveButton("حاول مرة أخرى", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Retry repeats the whole flow, including the login check and a fresh
                            // progress dialog.
                            toggleFavorites(activity, context, post_id, button_id, anchor);
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Built at send time, so user_id and user_token come from the static session
                    // and vm as they stand when Volley sends the request.
                    Map<String, String> params = new HashMap<>();
                    params.put("action", "toggle_favorites");
                    JSONObject login_information = new JSONObject();
                    try {
                        login_information.put("post_type", "rent");
                        login_information.put("post_id", post_id);
                        login_information.put("user_id", session.getUserID());
                        login_information.put("user_token", vm.retrieveSharedPreferences("user_token"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    params.put("data", login_information.toString());
                    // A fresh random number goes with every request, so no two sends carry the
                    // same parameters.
                    params.put("rand", MyHelper.generateRandomNumberForURL());


                    // the data holds the user token, so only the action is logged
                    Log.d("request-params", "action=" + params.get("action"));
                    return params;
                }
            };

            // Same 100-second timeout and default retry settings as the token registration
            // request.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    100000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance(context).addToRequestQueue(request);
        }
    }

    /**
     * Returns a decimal string from 1 to 9999999: nextInt(9999999) gives 0 to 9999998 and the +1
     * shifts the range up by one.
     */
    public static String generateRandomNumberForURL() {
        Random rand = new Random();
        int randomNum = rand.nextInt(9999999) + 1;
        return "" + randomNum;
    }

    /**
     * Marks the session logged out, blanks its session and user IDs, deletes the stored email and
     * password, and empties the in-memory password.
     */
    public static void logUserOutAndClearData(Context context) {
        vm = new ValuesManager(context, context.getString(R.string.saved_values_file_name));
        //made sure user is logged out and values for session are erased
        session = new Session(context);
        // Session fields are reset before the stored credentials are deleted; a later background
        // login will then send no stored email.
        session.setLoggedInStatus(false);
        session.setSessionID("");
        session.setUserID("");
        vm.deleteSharedPreferences("user_email");
        vm.deleteSharedPreferences("user_password");
        userPassword = "";
    }

    /**
     * Converts the display width from pixels to density-independent units, truncating any
     * fraction.
     */
    public static int getScreenWidthInDip(Activity act) {

        WindowManager wm = act.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // For example, 1080 px at density 2.625 gives 411.43, which is returned as 411.
        return (int) (metrics.widthPixels / metrics.density);
    }

    /**
     * Returns the logical density factor, where 1.0 is the mdpi baseline; divide pixels by it to
     * get dp.
     */
    public static float getScreenDensity(Activity act) {

        WindowManager wm = act.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    /**
     * Scrolls smoothly so that a nested view sits near the top of the ScrollView, even when it is
     * several layouts deep.
     */
    public static void scrollToView(final ScrollView scrollView, final View view) {

        Point childOffset = new Point();
        getDeepChildOffset(scrollView, view.getParent(), view, childOffset);
        // The 10 px subtraction leaves a small margin above the view. For example, a view 40 px
        // down a layout placed 200 px down the scroll content gives y 240, and the scroll goes to
        // 230.
        scrollView.smoothScrollTo(0, childOffset.y - 10);
    }

    /**
     * Used to get deep child offset.
     * <p/>
     * 1. We need to scroll to child in scrollview, but the child may not the direct child to scrollview.
     * 2. So to get correct child position to scroll, we need to iterate through all of its parent views till the main parent.
     *
     * @param mainParent        main top parent.
     * @param parent            parent.
     * @param child             child.
     * @param accumulatedOffset accumulated offset.
     */
    private static void getDeepChildOffset(final ViewGroup mainParent, final ViewParent parent, final View child,
                                           final Point accumulatedOffset) {
        // Each ancestor is cast to ViewGroup, so the walk needs the view to be a descendant of
        // mainParent. Otherwise the chain reaches a non-ViewGroup parent and the cast fails.
        ViewGroup parentGroup = (ViewGroup) parent;
        accumulatedOffset.x += child.getLeft();
        accumulatedOffset.y += child.getTop();
        // The offsets of the child that sits directly inside mainParent are added before this
        // stop, so the total is measured in mainParent's content coordinates.
        if (parentGroup.equals(mainParent)) {
            return;
        }
        // Recurses one level up, treating the current parent as the next child; x is summed too,
        // though only y is used by scrollToView.
        getDeepChildOffset(mainParent, parentGroup.getParent(), parentGroup, accumulatedOffset);
    }


    /**
     * Logs in again with the stored email and the in-memory password and hands the raw response
     * body to the callback. On a network error only a log line is written and the callback is not
     * called.
     */
    public boolean doBackgroundLogin(Context c, final VolleyCallback callback) {
        final Context context = c;
        // Replaces the shared vm, which toggleFavorites' re-login callback then uses to save the
        // new token.
        vm = new ValuesManager(context, context.getString(R.string.saved_values_file_name));
        String url = context.getString(R.string.web_service_provider);
        Log.d("request-url : ", url + "?x=accountBackgroundLogin");
        // The listener does no parsing; deciding success and reading user_token is left to the
        // callback.
        StringRequest request = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // response is a JSON Response
                callback.onSuccess(response);

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The caller's callback is never told about this failure, so a flow waiting on it
                // does not continue.
                Log.d("vERROR : ", error.toString());

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "account_login");

                JSONObject login_information = new JSONObject();

                try {
                    // Email is read from preferences when the request is sent. The password comes
                    // from the static userPassword, which logUserOutAndClearData empties.
                    login_information.put("email", vm.retrieveSharedPreferences("user_email"));
                    login_information.put("password", userPassword);
                    login_information.put("rand", MyHelper.generateRandomNumberForURL());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("data", login_information.toString());
                // the data holds the credentials, so only the action is logged
                Log.d("request-params", "action=" + params.get("action"));
                return params;
            }
        };
        // Uses a 30-second timeout, shorter than the favourites and token requests.
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(context).addToRequestQueue(request);

        // The request is only queued at this point, so the returned value is the status field as
        // it stands now, not the outcome of this login.
        Log.d("request-re-login-status", "status = " + status);
        return status;
    }

    /**
     * Single-method callback that receives the raw response string of a successful background
     * login request.
     */
    public interface VolleyCallback {
        void onSuccess(String result);
    }
}
