/*
 * Shows the details of the property held in PropertyDetailsActivity.selectedProperty and lets a
 * logged-in user send a reservation request for it. onCreateView sizes the photo and thumbnails
 * from the screen width, fills the fixed text and web views from selectedProperty, and wires every
 * button. The public methods displayAmenities, updateThumbsLayout, updateImagesCounter,
 * updateRating and hideAmenitiesLayout fill or hide parts from data passed in or held by
 * PropertyDetailsActivity, and all of them use rootView or fields that onCreateView sets, so they
 * must run after it. A reservation goes from either reserve button through the date and login
 * checks to a confirmation dialog. sendNewReservationToServer then posts it with Volley, and
 * showSuccessConfirmationMessage picks the follow-up dialog from the server's reply.
 */
package com.ralvolio.ralvolio_rental;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvolio.ralvolio_rental.fragments.ReservationNoteFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads its data from static members of PropertyDetailsActivity, not from fragment arguments, so
 * that activity's selectedProperty must be set before this view is built.
 */
public class PropertyDetailsMainFragment extends android.support.v4.app.Fragment {
    FrameLayout main_image_layout;
    IconFontManager iconFontManager;
    TextView iconProperty_bedrooms,iconProperty_beds,iconProperty_bathrooms,iconProperty_max_guests,iconProperty_area;
    TextView tvProperty_bedrooms,tvProperty_beds,tvProperty_bathrooms,tvProperty_max_guests,tvProperty_area;
    TextView iconProperty_check_in,iconProperty_check_out,tvProperty_check_in,tvProperty_check_out,iconCall_owner;

    TextView tv_property_price,tv_property_currency;
    TextView tv_property_insurance,tv_property_week_discount,tv_property_month_discount;
    TextView tv_property_title, tv_property_id,tv_property_location,tv_property_description,tvProperty_admin_rating;

    WebView wvProperty_neighbors,wvProperty_rules;
    View rootView;
    private android.app.AlertDialog.Builder builder;
    private Session session;
    /**
     * Copied once from the saved values in onCreateView. The reserve buttons and the request body
     * read these copies, so a date saved later is seen here only when the view is built again.
     */
    String check_in_date,check_out_date;
    String total,currency;
    ValuesManager vm;
    /**
     * Screen measures set in onCreateView and set again when the main photo loads.
     * thumb_width_in_dp and imageMain_height hold pixels: a third and two thirds of the screen
     * width.
     */
    float screen_width_in_pixels,density,screen_width_in_dp,scale,thumb_width_in_dp,imageMain_height;
    LinearLayout amenities_lo;
    /**
     * dpAsPixels is one dp rounded to whole pixels. For density 2.75, (int)(2.75 + 0.5) gives 3.
     * The thumbnail gaps and margins are measured in it.
     */
    int screen_width,dpAsPixels;

    Button btn_do_reservation,btn_do_reservation_02;
    /**
     * lo_btns_02 holds a second copy of the reservation buttons. The scroll listener shows it only
     * while lo_btns is fully off screen.
     */
    public LinearLayout lo_btns,lo_btns_02;
    ImageButton btn_open_calendar,btn_open_calendar_02,btn_how_to_reserve,btn_how_to_reserve_02;
    ImageView iv_property_Image,iv_static_video_image;
    ImageView bt_property_video;
    TextView tv_images_counter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_property_details_main, container, false);
        // Reads the display size through WindowManager. For a 1080 px wide screen at density 3,
        // screen_width_in_dp comes to 360.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        android.util.DisplayMetrics outMetrics = new android.util.DisplayMetrics();
        disp.getMetrics(outMetrics);
        density = getResources().getDisplayMetrics().density;
        screen_width_in_pixels = outMetrics.widthPixels;
        screen_width_in_dp = outMetrics.widthPixels/density;
        scale = getResources().getDisplayMetrics().density;
        dpAsPixels = (int) (scale + 0.5f);
        // the photo's and thumbnails' sizes come from the screen, not from the photo: the details may arrive before it loads
        thumb_width_in_dp = screen_width_in_dp / 3 * density;
        // Worked for 360 dp at density 3: thumbnails get 360 / 3 * 3 = 360 px and the photo gets
        // 360 / 3 * 2 * 3 = 720 px, a third and two thirds of the 1080 px width.
        imageMain_height = screen_width_in_dp / 3 * 2 * density;

        session = new Session(getActivity());
        vm = new ValuesManager(getActivity(), getString(R.string.saved_values_file_name));

        // An empty stored value counts as "no date chosen". The reserve buttons then send the user
        // to the calendar instead of the confirmation dialog.
        check_in_date = vm.retrieveSharedPreferences("check_in_date");
        check_out_date = vm.retrieveSharedPreferences("check_out_date");


        btn_do_reservation = (Button) rootView.findViewById(R.id.btn_do_reservation);
        btn_do_reservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user who is not logged in reaches the login alert only after both dates are
                // set. A user with any date missing goes straight to the calendar, logged in or
                // not.
                if(!check_in_date.equals("") && !check_out_date.equals("")){
                    if(session.isLoggedIn()){
                        Date currentDate = new Date();
                        // The pattern does not pad single-digit months and days. Today's date is
                        // turned into this text form before MyHelper.compareTowDates compares it
                        // with the stored check-in string.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-M-d");
                        // A negative or zero comparison result opens the confirmation dialog. A
                        // positive result sends the user back to the calendar to pick new dates.
                        // The comparison runs up to three times, once per branch.
                        if(MyHelper.compareTowDates(df.format(currentDate).toString(),check_in_date) < 0) {
                            showReservationCustomConfirmationWindow(v);
                        }
                        else if(MyHelper.compareTowDates(df.format(currentDate).toString(),check_in_date) > 0) {
                            startCalendarActivity();
                        }
                        else if(MyHelper.compareTowDates(df.format(currentDate).toString(),check_in_date) == 0) {
                            showReservationCustomConfirmationWindow(v);
                        }
                    }
                    else{
                        showLoginAlert(v);
                    }
                }
                else{
                    startCalendarActivity();
                }
            }
        });

        // Same checks and outcomes as btn_do_reservation. This copy sits in lo_btns_02, so the
        // floating bar behaves the same as the inline one.
        btn_do_reservation_02 = (Button) rootView.findViewById(R.id.btn_do_reservation_02);
        btn_do_reservation_02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!check_in_date.equals("") && !check_out_date.equals("")){
                    if(session.isLoggedIn()){
                        Date currentDate = new Date();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-M-d");
                        if(MyHelper.compareTowDates(df.format(currentDate).toString(),check_in_date) < 0) {
                            showReservationCustomConfirmationWindow(v);
                        }
                        else if(MyHelper.compareTowDates(df.format(currentDate).toString(),check_in_date) > 0) {
                            startCalendarActivity();
                        }
                        else if(MyHelper.compareTowDates(df.format(currentDate).toString(),check_in_date) == 0) {
                            showReservationCustomConfirmationWindow(v);
                        }
                    }
                    else{
                        showLoginAlert(v);
                    }
                }
                else{
                    startCalendarActivity();
                }
            }
        });

        btn_open_calendar = (ImageButton) rootView.findViewById(R.id.btn_open_calendar);
        btn_open_calendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCalendarActivity();
            }
        });

        btn_open_calendar_02 = (ImageButton) rootView.findViewById(R.id.btn_open_calendar_02);
        btn_open_calendar_02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCalendarActivity();
            }
        });

        btn_how_to_reserve = (ImageButton) rootView.findViewById(R.id.btn_how_to_reserve);
        btn_how_to_reserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_1 = new Intent(getActivity(), HowToReserveActivity.class);
                startActivity(intent_1);
            }
        });

        btn_how_to_reserve_02 = (ImageButton) rootView.findViewById(R.id.btn_how_to_reserve_02);
        btn_how_to_reserve_02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_1 = new Intent(getActivity(), HowToReserveActivity.class);
                startActivity(intent_1);
            }
        });

        // Photo address built from the property's image path and file name under the "details"
        // size folder.
        String image_full_url = "https://www.sample-lodging.example/images/booking/" +  PropertyDetailsActivity.selectedProperty.property_image_path +"/details/" + PropertyDetailsActivity.selectedProperty.property_image;
        Log.d("URL :: ",image_full_url);
        iv_property_Image = (ImageView) rootView.findViewById(R.id.PropertyMainImageView);
        // Two-stage load: the first load shows the photo. Only after it succeeds is the same
        // address loaded again into a Target, to read the bitmap's pixel size.
        Picasso.with(getActivity()).load(image_full_url).into(iv_property_Image,
                new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Picasso.with(getActivity())
                                .load(image_full_url)
                                .into(new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                        int h = bitmap.getHeight();
                                        int w = bitmap.getWidth();
                                        // Height over width: a 600 px high, 800 px wide photo
                                        // gives 0.75, and any portrait photo gives more than 1.
                                        float RATIO = (float) h/w;
                                        Log.d("DIMS "," H : " + h + " + W : "+ w + " And RATIO : " + Float.toString(RATIO) );
                                        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                                        Display disp = wm.getDefaultDisplay();
                                        android.util.DisplayMetrics outMetrics = new android.util.DisplayMetrics();
                                        disp.getMetrics(outMetrics);
                                        float density = getResources().getDisplayMetrics().density;
                                        Log.d("DIMS "," Density : " + density + " | W : "+ w + " And RATIO : " + Float.toString(RATIO) );

                                        int screen_height = outMetrics.heightPixels;
                                        screen_width_in_pixels = outMetrics.widthPixels;
                                        float screen_width_in_dp = outMetrics.widthPixels / density;
                                        thumb_width_in_dp = screen_width_in_dp / 3 * density ;
                                        Toast.makeText(getContext(),"" + thumb_width_in_dp,Toast.LENGTH_SHORT).show();
                                        float max_width = 0;
                                        // Portrait photos are capped at the screen width in dp.
                                        // Others get screen width times ratio. For a 360 dp screen
                                        // and ratio 0.75 this gives 270 dp.
                                        if(RATIO > 1){
                                            max_width = screen_width_in_dp;
                                        }
                                        else{
                                            max_width = screen_width_in_dp * RATIO;
                                        }
                                        imageMain_height = screen_width_in_dp / 3 * 2 * density;
                                        ViewGroup.LayoutParams params = iv_property_Image.getLayoutParams();
                                        // Converts the dp figure back to pixels, for example 270 *
                                        // 3 = 810 px. Only the params object's height is written
                                        // here.
                                        params.height = (int) (max_width * density);
                                    }

                                    @Override
                                    public void onBitmapFailed(Drawable drawable) {
                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable drawable) {
                                    }
                                });
                    }
                    @Override
                    public void onError() {
                    }
                }
        );

        main_image_layout = (FrameLayout) rootView.findViewById(R.id.mainImage_layout);

        // A property with no main image name hides the whole photo frame, its counter and click
        // target included, though the load above still runs.
        if(PropertyDetailsActivity.selectedProperty.property_image.equals("")){
            main_image_layout.setVisibility(View.GONE);
        }

        // Tapping the photo opens the gallery for this property. The id is passed as a string
        // extra, the same way the thumbnail strip and the calendar pass it.
        main_image_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GalleryActivity.class);
                intent.putExtra("property_id",""+PropertyDetailsActivity.selectedProperty.property_id);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        tv_images_counter = (TextView) rootView.findViewById(R.id.overlay_images_counter);

        iconProperty_bedrooms = (TextView) rootView.findViewById(R.id.ico_bedrooms);
        // These label views show glyphs from the icon font asset, so each one gets that typeface
        // before its text is shown.
        iconProperty_bedrooms.setTypeface(iconFontManager.getIcons("fonts/fontawesome-webfont.ttf",getActivity()) );
        tvProperty_bedrooms = (TextView) rootView.findViewById(R.id.tv_property_bedrooms);
        // Each count is shown as stored, followed by an Arabic unit word. No number formatting is
        // applied.
        tvProperty_bedrooms.setText(PropertyDetailsActivity.selectedProperty.property_bedrooms + " غرفة");

        iconProperty_beds= (TextView) rootView.findViewById(R.id.ico_beds);
        iconProperty_beds.setTypeface(iconFontManager.getIcons("fonts/fontawesome-webfont.ttf",getActivity()));
        tvProperty_beds = (TextView) rootView.findViewById(R.id.tv_property_beds);
        tvProperty_beds.setText(PropertyDetailsActivity.selectedProperty.property_beds + " سرير");

        iconProperty_bathrooms = (TextView) rootView.findViewById(R.id.ico_bathrooms);
        iconProperty_bathrooms.setTypeface(iconFontManager.getIcons("fonts/fontawesome-webfont.ttf",getActivity()));
        tvProperty_bathrooms = (TextView) rootView.findViewById(R.id.tv_property_bathrooms);
        tvProperty_bathrooms.setText(PropertyDetailsActivity.selectedProperty.property_bathrooms + " حمام");

        iconProperty_max_guests = (TextView) rootView.findViewById(R.id.ico_max_guests);
        iconProperty_max_guests.setTypeface(iconFontManager.getIcons("fonts/fontawesome-webfont.ttf",getActivity()));
        tvProperty_max_guests= (TextView) rootView.findViewById(R.id.tv_property_max_guests);
        tvProperty_max_guests.setText(PropertyDetailsActivity.selectedProperty.property_max_guests + " فرد");

        iconProperty_area = (TextView) rootView.findViewById(R.id.ico_area);
        iconProperty_area.setTypeface(iconFontManager.getIcons("fonts/fontawesome-webfont.ttf",getActivity()));
        tvProperty_area = (TextView) rootView.findViewById(R.id.tv_property_area);
        tvProperty_area.setText(PropertyDetailsActivity.selectedProperty.property_area + " متر");

        iconProperty_check_in = (TextView) rootView.findViewById(R.id.ico_check_in);
        tvProperty_check_in = (TextView) rootView.findViewById(R.id.tv_property_check_in);
        iconProperty_check_out = (TextView) rootView.findViewById(R.id.ico_check_out);
        tvProperty_check_out = (TextView) rootView.findViewById(R.id.tv_property_check_out);

        iconProperty_check_in.setTypeface(iconFontManager.getIcons("fonts/fontawesome-webfont.ttf",getActivity()));
        tvProperty_check_in.setText("الاستلام : في " + PropertyDetailsActivity.selectedProperty.property_check_in);

        iconProperty_check_out.setTypeface(iconFontManager.getIcons("fonts/fontawesome-webfont.ttf",getActivity()));
        tvProperty_check_out.setText("المغادرة : قبل " + PropertyDetailsActivity.selectedProperty.property_check_out);

        // "#,###" groups thousands with no decimals, and Math.round goes to the nearest whole
        // value first. A price of 12345.6 shows as 12,346, followed by the currency title.
        DecimalFormat formatter = new DecimalFormat("#,###");
        tv_property_price = (TextView) rootView.findViewById(R.id.tv_property_price);
        tv_property_price.setText(formatter.format(Math.round(PropertyDetailsActivity.selectedProperty.property_price)) + " " + PropertyDetailsActivity.selectedProperty.property_currency_title);
        tv_property_insurance = (TextView) rootView.findViewById(R.id.tv_property_insurance);
        tv_property_insurance.setText(formatter.format(Math.round(PropertyDetailsActivity.selectedProperty.property_insurance)) + " " + PropertyDetailsActivity.selectedProperty.property_currency_title);
        tv_property_week_discount = (TextView) rootView.findViewById(R.id.tv_property_week_discount);
        // Discounts go through the same rounding and grouping, with the percent sign put before
        // the number.
        tv_property_week_discount.setText("%" + formatter.format(Math.round(PropertyDetailsActivity.selectedProperty.property_week_discount)));
        tv_property_month_discount = (TextView) rootView.findViewById(R.id.tv_property_month_discount);
        tv_property_month_discount.setText("%" + formatter.format(Math.round(PropertyDetailsActivity.selectedProperty.property_month_discount)));

        tv_property_currency = (TextView) rootView.findViewById(R.id.tv_cv_property_currency);
        // The footnote takes its currency text from MyHelper.getCurrencyTitle, applied to the same
        // currency title used after each price.
        tv_property_currency.setText("* جميع الاسعار ب " + MyHelper.getCurrencyTitle(PropertyDetailsActivity.selectedProperty.property_currency_title));

        tv_property_title = (TextView) rootView.findViewById(R.id.tv_property_title);
        // The typeface is loaded once from assets and reused for the title and every section
        // heading below.
        Typeface tf= Typeface.createFromAsset(getActivity().getAssets(), "fonts/gess_med_font.ttf");
        tv_property_title.setTypeface(tf);
        tv_property_title.setText(PropertyDetailsActivity.selectedProperty.property_title);

        tv_property_location = (TextView) rootView.findViewById(R.id.tv_property_location_name);
        tv_property_location.setText(PropertyDetailsActivity.selectedProperty.property_location_name + " - " + PropertyDetailsActivity.selectedProperty.property_location_parent_name);

        tv_property_description = (TextView) rootView.findViewById(R.id.tv_property_description);
        // The description is parsed as HTML into styled text, so tags in it are rendered rather
        // than shown.
        tv_property_description.setText(Html.fromHtml(PropertyDetailsActivity.selectedProperty.property_description));

        TextView title_amenities = (TextView) rootView.findViewById(R.id.title_amenities);
        title_amenities.setTypeface(tf);

        amenities_lo = (LinearLayout) rootView.findViewById(R.id.amenities_container);
        // detect if there is a video to show
        iv_static_video_image = (ImageView) rootView.findViewById(R.id.iv_static_video);
        bt_property_video = (ImageView) rootView.findViewById(R.id.iv_static_video);

        // The video thumbnail's size comes from static values on PropertyDetailsActivity, not from
        // this fragment's screen measures.
        iv_static_video_image.getLayoutParams().width = (int) PropertyDetailsActivity.imageView_video_thumb_width;
        iv_static_video_image.getLayoutParams().height = (int) PropertyDetailsActivity.imageView_video_thumb_height;


        // The video thumbnail uses the same photo address as the main image. A tiny placeholder
        // shows while it loads and the platform error icon shows if it fails.
        String video_image = "https://www.sample-lodging.example/images/booking/" + PropertyDetailsActivity.selectedProperty.property_image_path +"/details/" + PropertyDetailsActivity.selectedProperty.property_image;
        Log.d("video : ",video_image);
        Picasso.with(getActivity())
                .load(video_image)
                .placeholder(R.drawable.pxl)
                .error(android.R.drawable.stat_notify_error)
                .into(iv_static_video_image);

        // An empty video field hides the whole video section, so its click handler below can only
        // be reached when there is a video.
        if(PropertyDetailsActivity.selectedProperty.property_video.equals("")){
            (rootView.findViewById(R.id.layout_details_video)).setVisibility(View.GONE);
        }

        bt_property_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player gets the property title and the stored video value as extras, and is
                // started from the host activity with the new-task flag.
                Intent intent1 = new Intent(getActivity(), videoActivity.class);
                intent1.putExtra("title", PropertyDetailsActivity.selectedProperty.property_title);
                intent1.putExtra("video", PropertyDetailsActivity.selectedProperty.property_video);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent1);
            }
        });

        TextView title_neighbors = (TextView) rootView.findViewById(R.id.title_neighbors);
        title_neighbors.setTypeface(tf);
        wvProperty_neighbors = (WebView) rootView.findViewById(R.id.tv_property_neighbors);
        // Neighborhood and rules HTML go to WebViews with no base URL, loaded as UTF-8 text/html.
        wvProperty_neighbors.loadDataWithBaseURL(null, PropertyDetailsActivity.selectedProperty.property_neighbors, "text/html", "utf-8", null);

        TextView title_rules = (TextView) rootView.findViewById(R.id.title_rules);
        title_rules.setTypeface(tf);
        wvProperty_rules = (WebView) rootView.findViewById(R.id.tv_property_rules);
        wvProperty_rules.loadDataWithBaseURL(null, PropertyDetailsActivity.selectedProperty.property_rules, "text/html", "utf-8", null);

        TextView title_cancellation_policy = (TextView) rootView.findViewById(R.id.title_cancellation_policy);
        title_cancellation_policy.setTypeface(tf);
        TextView cancellation_policy = (TextView) rootView.findViewById(R.id.tv_property_cancellation_policy);
        cancellation_policy.setText(PropertyDetailsActivity.selectedProperty.property_cancellation_policy_description);


        ScrollView sv = (ScrollView) rootView.findViewById(R.id.scroll_view_data);
        lo_btns = (LinearLayout) rootView.findViewById(R.id.layout_buttons);
        lo_btns_02 = (LinearLayout) rootView.findViewById(R.id.layout_buttons_02);

        // Runs on every scroll change in the view tree and recomputes lo_btns' on-screen rectangle
        // each time. The floating copy therefore appears only while none of the inline bar shows,
        // so the buttons stay reachable at any scroll position.
        sv.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                Rect scrollBounds = new Rect();
                if (lo_btns.getGlobalVisibleRect(scrollBounds) && lo_btns.isShown()) {
                    // Any portion of the buttons layout, even a single pixel, is within the visible window
                    lo_btns_02.setVisibility(View.INVISIBLE);
                }
                else {
                    // NONE of the buttons layout is within the visible window
                    lo_btns_02.setVisibility(View.VISIBLE);
                }
            }
        });

        return rootView;
    }

    /**
     * Lays the amenities out in rows of three equal columns inside amenities_lo, with right
     * gravity and right-to-left direction. Seven amenities make rows of 3, 3 and 1. The method
     * adds views on each call and does not clear old ones, so calling it twice shows the list
     * twice.
     */
    public void displayAmenities(JSONArray amenitiesJSONArray){
        LinearLayout.LayoutParams linear_llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int cell_counter  = 0;
        LinearLayout ll = new LinearLayout(getActivity());
        // One params object (width 0, weight set to 1.0 below) is shared by every column. The
        // weight, not the width, splits each row into equal parts.
        LinearLayout.LayoutParams ll_params1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);

        for(int i = 0; i < amenitiesJSONArray.length() ; i++) {

            // cell_counter 0 starts a new row and adds it to the container before filling its
            // first column. Cells 1 and 2 go into that same row.
            if (cell_counter == 0) {
                ll = new LinearLayout(getActivity());
                ll.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                amenities_lo.addView(ll);
                // column //
                LinearLayout ll_column1 = new LinearLayout(getActivity());
                ll_column1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                ll_column1.setTextDirection(View.TEXT_DIRECTION_RTL);
                ll_column1.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                ll.addView(ll_column1);
                TextView tv1 = new TextView(getActivity());
                // If an entry has no "amenity" string, the error is ignored. Its cell stays in the
                // row with empty text, so the columns after it do not shift.
                try {
                    tv1.setText("- " + amenitiesJSONArray.getJSONObject(i).getString("amenity"));
                } catch (JSONException e) {}
                tv1.setTextColor(getResources().getColor(R.color.locationButton));
                ll_params1.weight = 1.0f;
                ll_column1.setLayoutParams(ll_params1);
                ll_column1.addView(tv1);
            } else if (cell_counter == 1) {
                // column //
                LinearLayout ll_column1 = new LinearLayout(getActivity());
                ll.addView(ll_column1);
                TextView tv1 = new TextView(getActivity());
                try {
                    tv1.setText("- " + amenitiesJSONArray.getJSONObject(i).getString("amenity"));
                } catch (JSONException e) {}
                tv1.setTextColor(getResources().getColor(R.color.locationButton));
                ll_params1.weight = 1.0f;
                ll_column1.setLayoutParams(ll_params1);
                ll_column1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                ll_column1.setTextDirection(View.TEXT_DIRECTION_RTL);
                ll_column1.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                ll_column1.addView(tv1);
            } else if (cell_counter == 2) {
                // column //
                LinearLayout ll_column1 = new LinearLayout(getActivity());
                ll.addView(ll_column1);
                TextView tv1 = new TextView(getActivity());
                try {
                    tv1.setText("- " + amenitiesJSONArray.getJSONObject(i).getString("amenity"));
                } catch (JSONException e) {}
                tv1.setTextColor(getResources().getColor(R.color.locationButton));
                ll_params1.weight = 1.0f;
                ll_column1.setLayoutParams(ll_params1);
                ll_column1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                ll_column1.setTextDirection(View.TEXT_DIRECTION_RTL);
                ll_column1.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                ll_column1.addView(tv1);
                // Set to -1 so the increment below brings it back to 0, and the next amenity opens
                // a new row.
                cell_counter = -1;
            }

            cell_counter += 1;
        }

    }

    /**
     * Hides the whole amenities section, its heading included, not just the rows container.
     */
    public void hideAmenitiesLayout(){
        rootView.findViewById(R.id.lo_amenities).setVisibility(View.GONE);
    }

    /**
     * Builds the thumbnail strip only when there are more than four thumbnails. With four or
     * fewer, the strip, its click handler and the main photo height stay as the layout defines
     * them.
     */
    public void updateThumbsLayout(JSONArray propertyThumbs){
        if(propertyThumbs.length() > 4) {
            // The frame and the photo both get two thirds of the screen width, so the photo plus
            // one row of third-width thumbnails fill a width-based block.
            main_image_layout.getLayoutParams().height = (int) imageMain_height;
            iv_property_Image.getLayoutParams().height = (int) imageMain_height;

            LinearLayout gallery = (LinearLayout) rootView.findViewById(R.id.gallery_thumbs);
            gallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), GalleryActivity.class);
                    intent.putExtra("property_id",""+PropertyDetailsActivity.selectedProperty.property_id);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });

            for (int i = 0; i < propertyThumbs.length(); i++) {
                // Only the first three thumbnails are shown. The loop still walks the rest of the
                // array without using them.
                if (i < 3) {
                    try {
                        final String image_name = propertyThumbs.getJSONObject(i).getString("image_name");
                        final String image_path = propertyThumbs.getJSONObject(i).getString("image_path");
                        String propertyMangaeImage = "https://www.sample-lodging.example/images/booking/" + image_path + "/size_01/" + image_name;
                        Log.d("request_image", propertyMangaeImage);
                        final ImageView imageView = new ImageView(getActivity());
                        gallery.addView(imageView);

                        // Each thumbnail is a third of the screen width minus two dp. For 360 px
                        // thumbs at 3 px per dp, that is 354 px. The strip height is reset to the
                        // same value on each pass.
                        gallery.getLayoutParams().height = (int) thumb_width_in_dp - (dpAsPixels*2) ;
                        imageView.getLayoutParams().width = (int) thumb_width_in_dp - (dpAsPixels*2) ;

                        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                        // The first two thumbnails get a left margin of three dp (9 px in the
                        // example), which spaces them from their neighbor. The third has none.
                        if(i == 0 || i == 1) {
                            marginParams.setMargins(dpAsPixels * 3, 0, 0, 0);
                        }
                        imageView.requestLayout();
                        imageView.setBackgroundColor(getResources().getColor(R.color.light_gray));
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);


                        // Same two-stage load as the main photo: once a thumbnail shows, its
                        // address is loaded again into a Target.
                        Picasso.with(getActivity())
                                .load(propertyMangaeImage)
                                .into(imageView,new com.squareup.picasso.Callback() {

                                    @Override
                                    public void onSuccess() {
                                        Picasso.with(getContext())
                                                .load("https://www.sample-lodging.example/images/booking/" + image_path + "/size_01/" + image_name)
                                                .into(new Target() {

                                                    @Override
                                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                        // When that second load delivers, the thumbnail's
                                                        // height is set to the full third-of-screen width, 6
                                                        // px taller in the example than the strip height set
                                                        // above.
                                                        imageView.getLayoutParams().height = (int) thumb_width_in_dp ;
                                                    }

                                                    @Override
                                                    public void onBitmapFailed(Drawable drawable) {

                                                    }

                                                    @Override
                                                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                                                    }

                                                });
                                    }

                                    @Override
                                    public void onError() {
                                    }

                                });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Text is set for any count, zero included. Only a count of exactly one hides the overlay,
     * where the gallery hint adds nothing.
     */
    public void updateImagesCounter(int images_count){
        tv_images_counter.setText(images_count+" صورة ... اضغط للمشاهدة");
        if(images_count == 1){
            tv_images_counter.setVisibility(View.GONE);
        }
    }

    public void updateRating(){
        // The rating is skipped only when the average is exactly the string "0.0". Any other
        // string, such as "0", is parsed and shown. The text gives the average out of 10 with the
        // rater count.
        if(!PropertyDetailsActivity.rate_average.equals("0.0")) {
            ((RatingBar) rootView.findViewById(R.id.star_rater)).setRating((float)Double.parseDouble(PropertyDetailsActivity.rate_average));
            ((TextView) rootView.findViewById(R.id.tv_rating_bar_info)).setText("متوسط التقييم : " + PropertyDetailsActivity.rate_average + " من 10 ( قام بالتقييم "+ PropertyDetailsActivity.rate_count +" مستأجر فعلي )");
        }
    }

    /**
     * The builder takes its context from the clicked view's root. Both buttons only start an
     * activity, and the dialog closes on its own when either is pressed.
     */
    public void showLoginAlert(View v){
        builder = new android.app.AlertDialog.Builder(v.getRootView().getContext());
        builder.setMessage("يتوجب عليك الدخول لحسابك لإجراء أي حجز كي نستطيع تنبيهك عند الحاجة لذلك...");
        builder.setPositiveButton("ادخل لحسابك", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), AccountLoginActivity.class);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("انشاء حساب جديد", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), AccountCreateActivity.class);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    /**
     * Shows the chosen dates and the total from PropertyDetailsActivity in a custom dialog. Only
     * the send button starts the request, and the calendar buttons leave the dialog open.
     */
    public void showReservationCustomConfirmationWindow(View v){
        android.app.AlertDialog.Builder dialog_builder;
        // On Lollipop and later the dialog uses the platform Material alert theme. Older versions
        // get the default theme.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            dialog_builder = new android.app.AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            dialog_builder = new android.app.AlertDialog.Builder(getActivity());
        }

        LayoutInflater inflater = getLayoutInflater();
        View dialog_view = inflater.inflate(R.layout.alert_reservation_confirm, null);


        TextView tv_check_in_date = (TextView) dialog_view.findViewById(R.id.tv_check_in_confirm);
        TextView tv_check_out_date = (TextView) dialog_view.findViewById(R.id.tv_check_out_confirm);
        TextView tv_total = (TextView) dialog_view.findViewById(R.id.tv_cost_confirm);
        tv_check_in_date.setText("وصول : " + check_in_date);
        tv_check_out_date.setText("مغادرة : " + check_out_date);
        // Total and currency come from PropertyDetailsActivity's static fields, so they reflect
        // whatever that activity computed for the current dates.
        tv_total.setText("تكلفة الحجز : " + PropertyDetailsActivity.total + " " + PropertyDetailsActivity.currency);

        ImageButton btn_open_calendar_in = (ImageButton) dialog_view.findViewById(R.id.btn_open_calendar_in);
        btn_open_calendar_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCalendarActivity();
            }
        });

        ImageButton btn_open_calendar_out = (ImageButton) dialog_view.findViewById(R.id.btn_open_calendar_out);
        btn_open_calendar_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCalendarActivity();
            }
        });

        dialog_builder.setView(dialog_view);
        final android.app.AlertDialog dialog = dialog_builder.create();
        // The no-title feature must be requested before show builds the dialog's content. Called
        // after show, the window would refuse it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        // The buttons are looked up after show, in the inflated view the dialog now hosts.
        Button btn1 = (Button) dialog_view.findViewById(R.id.btn_send_reservation_to_owner);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is only queued here, so the dialog closes at once and the progress
                // dialog shown by the request takes its place.
                sendNewReservationToServer();
                dialog.dismiss();
            }
        });

        Button btn2 = (Button) dialog_view.findViewById(R.id.btn_send_reservation_canceler);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Opens the calendar for this property with its id as a string extra and the new-task flag.
     * Every "pick or change dates" path ends here.
     */
    public void startCalendarActivity(){
        Intent intent = new Intent(getActivity(), CalendarActivity.class);
        intent.putExtra("property_id",""+PropertyDetailsActivity.selectedProperty.property_id);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Posts the reservation and handles its reply. On an invalid token it logs in again in the
     * background and calls itself once more with the new token. A failed re-login logs the user
     * out and sends them to the login screen.
     */
    public void sendNewReservationToServer(){

        // The progress dialog is dismissed in each network callback while the activity still
        // exists.
        final MyProgressDialog progressDialog = MyProgressDialog.show(getActivity(), "title", "message");

        String request_app = getString(R.string.web_service_provider);
        Log.d("request-url",request_app + "?x=submitNewReservationRequest");
        // The request goes to the web service address from resources as a form POST. The action
        // and the JSON data are set in getParams below.
        StringRequest reservationRequest = new StringRequest(Request.Method.POST,request_app, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // the user left the screen meanwhile: its dialogs went with it, and nothing is left to show them on
                if(getActivity() == null){
                    return;
                }
                // The progress dialog is closed before parsing, so a reply that cannot be parsed
                // leaves no dialog on screen, only a logged stack trace.
                progressDialog.dismiss();
                Log.d("request-response", response);
                try {
                    JSONObject response_object = new JSONObject(response);
                    // Success hands the reservation id, the instant-booking flag and the server's
                    // message text to the follow-up dialog.
                    if(response_object.getString("success").equals("true")){
                        showSuccessConfirmationMessage(response_object.getString("reservation_id"), response_object.getString("instant_booking"), response_object.getString("app_message"));
                    }
                    else{
                        JSONObject response_errors = response_object.getJSONObject("errors");
                        // Only the exact "invalid token" auth error starts the background
                        // re-login. Any other failure is read from errors.order and shown as an
                        // alert.
                        if(response_errors.has("auth") && response_errors.getString("auth").equals("invalid token")){
                            Log.d("request-trace","invalid token ... will re-login in background");
                            MyHelper my = new MyHelper();
                            my.doBackgroundLogin(getActivity(), new MyHelper.VolleyCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    // Same guard as the outer response: the re-login may finish
                                    // after the user has left.
                                    if(getActivity() == null){
                                        return;
                                    }
                                    Log.d("request-re-login-result","re-login response received");
                                    try {
                                        JSONObject response_object = new JSONObject(response);
                                        if (response_object.getString("success").equals("true")) {
                                            // The new token is saved before the request is sent
                                            // again. getParams reads the token from saved values
                                            // when the body is built, so the retried request uses
                                            // it.
                                            vm.saveSharedPreferences("user_token", response_object.getString("user_token"));
                                            sendNewReservationToServer();
                                        }
                                        else{
                                            // A failed re-login clears the user's data, closes the
                                            // host activity and opens the login screen.
                                            MyHelper.logUserOutAndClearData(getActivity());
                                            getActivity().finish();
                                            Intent intent = new Intent(getActivity(), AccountLoginActivity.class);
                                            startActivity(intent);
                                        }
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            });
                        }
                        else {
                            String errors = response_errors.getString("order");
                            MyHelper.showAlertMessage(getActivity(),errors);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply or a missing key ends here, with no message to the user.
                    e.printStackTrace();
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("request-volley-response : ",error.toString());
                // The error is logged before the check, so it is recorded even when nothing is
                // left to show a toast on.
                if(getActivity() == null){
                    return;
                }
                progressDialog.dismiss();
                Toast.makeText(getActivity(),"حدث خطأ ما .. نأسف لذلك",Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("action", "submit_new_reservation");
                JSONObject json = new JSONObject();
                try {
                    json.put("user_id", session.getUserID());
                    json.put("user_token", vm.retrieveSharedPreferences("user_token"));
                    json.put("property_id", ""+PropertyDetailsActivity.selectedProperty.property_id);
                    // The dates are sent in the same text form they were saved in, with no
                    // reformatting.
                    json.put("reservation_from", check_in_date);
                    json.put("reservation_to", check_out_date);
                    json.put("rand", MyHelper.generateRandomNumberForURL());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("data", json.toString());
                return params;
            }
        };
        // Each attempt may take up to 100000 ms (100 seconds) before timing out. The retry count
        // and backoff multiplier are Volley's defaults.
        reservationRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(getActivity()).addToRequestQueue(reservationRequest);
    }

    /**
     * A flag of "no" offers a note to the owner through ReservationNoteFragment. Any other value,
     * including "yes" or an empty string, offers payment through CartActivity. Both dialogs show
     * the server's message.
     */
    public void showSuccessConfirmationMessage(String reservation_id,String iinstant_booking,String app_message){
        if(iinstant_booking.equals("no")) {
            // The bundle is final so the positive-button listener can hand the user id and
            // reservation id to the note fragment as its arguments.
            final Bundle bundle = new Bundle();
            bundle.putString("user", session.getUserID());
            bundle.putString("reservation", reservation_id);

            builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setMessage(app_message);
            builder.setPositiveButton("ارسل رسالة", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The note dialog is shown through the host activity's support fragment
                    // manager, which needs this fragment to still be attached when the button is
                    // pressed.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    ReservationNoteFragment dialogFragment = new ReservationNoteFragment();
                    dialogFragment.setArguments(bundle);
                    dialogFragment.show(fragmentManager, "Dialog Fragment");
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton("اكتفي بذلك", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        else{
            builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setMessage(app_message);

            builder.setPositiveButton("ادفع الأن", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Paying opens CartActivity with no extras. The negative button just closes
                    // the dialog so the user can book another unit.
                    Intent intent = new Intent(getActivity(), CartActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton("احجز وحدة اخرى", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

}
