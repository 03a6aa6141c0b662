/*
 * Binds a list of Property records to card views in a RecyclerView, one card per list entry. The
 * constructor reads the display metrics once and stores the screen width in dp, the width in
 * pixels, the density and a 16:9 image height. onBindViewHolder sizes each card's image with that
 * height, loads the image through Picasso and fills in the text and icon fonts. It also shows or
 * hides the optional feature rows and sets the click handlers. Taps on the image, the title or the
 * details button go through goToDetailsTabbedActivity, which passes the property and the stored
 * screen metrics to PropertyDetailsActivity. The favorites heart is colored from a saved ID list
 * read through ValuesManager, and it can be toggled only when Session reports a logged-in user.
 */
package com.ralvolio.ralvolio_rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The adapter keeps the caller's ArrayList itself rather than a copy, so the item count and the
 * bound data follow that list. Callers must notify the adapter after they change it, or
 * RecyclerView will show outdated cards.
 */
public class PropertiesAdapter extends RecyclerView.Adapter<PropertiesAdapter.PropertyViewHolder> {

    private static final String TAG = PropertiesAdapter.class.getName();
    IconFontManager iconFontManager;
    /**
     * Opened on the file named by R.string.saved_values_file_name. onBindViewHolder reads its
     * user_favorites_IDs entry on every bind to decide the heart color.
     */
    ValuesManager vm;
    private Activity activity;
    private Context context;
    private ArrayList<Property> propertiesList;
    /**
     * Set only by displayLoginMessage, which builds a new dialog each time it is called.
     */
    private AlertDialog.Builder builder;
    private Session session;
    /**
     * Display scale factor in pixels per dp, which is forwarded unchanged to the details screen.
     */
    float density;
    /**
     * screen_width is in dp and screen_width_in_pixels is the raw pixel width. imageView_height is
     * in pixels and is truncated to an int when it is applied to each card.
     */
    float screen_width, screen_width_in_pixels, imageView_height;

    /**
     * The Activity supplies strings, resources and the helper calls. The Context is used for the
     * window service, Picasso and starting activities.
     */
    public PropertiesAdapter(Activity activity, Context context, ArrayList<Property> propertiesList) {
        this.context = context;
        this.activity = activity;
        this.propertiesList = propertiesList;

        session = new Session(context);
        session = new Session(context);
        vm = new ValuesManager(activity, activity.getString(R.string.saved_values_file_name));

        // Metrics are read only here. If the screen rotates after the adapter is built, the cached
        // widths and image height still describe the old orientation until a new adapter is
        // created.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density  = context.getResources().getDisplayMetrics().density;
        float dpHeight = outMetrics.heightPixels / density;
        screen_width_in_pixels = outMetrics.widthPixels;
        // Width in dp is pixels divided by density. For example, 1080 px at density 3.0 gives 360
        // dp, so the image height is (360 − 32) × 0.5625 × 3.0 = 553.5 px, which becomes 553 after
        // the int cast in onBindViewHolder.
        float dpWidth  = outMetrics.widthPixels / density;
        // image height in pixels: 16:9 ratio of the screen width less 32dp
        imageView_height = ((dpWidth - 32) * 0.5625f) * density;

        // Kept in fields so that goToDetailsTabbedActivity can send the same measurements to the
        // details screen.
        this.density = density;
        this.screen_width = dpWidth;
    }

    /**
     * Inflates one card with the parent given for layout params but attachToRoot false, because
     * RecyclerView attaches the view itself. The holder caches every child view once, so binding
     * does no lookups.
     */
    @Override
    public PropertiesAdapter.PropertyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.property_cardview_layout_04, viewGroup, false);
        iconFontManager = new IconFontManager();
        return new PropertyViewHolder(view);
    }

    /**
     * Runs for each position coming into view and again when a recycled holder is reused. That is
     * why every optional row is set explicitly to VISIBLE or GONE and every listener is replaced.
     * Leaving out a branch would let the previous property's state show on this card.
     */
    @Override
    public void onBindViewHolder(final PropertyViewHolder holder, int position) {
        final Property currentProperty = propertiesList.get(position);
        //set the UI content
        holder.ivPropertyImage.getLayoutParams().height = (int)imageView_height;

        // The image address joins the property's image path and file name. A null field would be
        // inserted as the text "null".
        String property_image_url = "https://www.listings.example/images/booking/" + currentProperty.property_image_path + "/details/" + currentProperty.property_image;

        // prepare to send request to images server
        Picasso.with(context)
                .load(property_image_url)
                .placeholder(com.ralvolio.ralvolio_rental.R.drawable.pxl)
                .error(android.R.drawable.stat_notify_error)
                .into(holder.ivPropertyImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Hides the loading overlay that sits over the image once Picasso has
                        // placed the downloaded bitmap.
                        holder.animation.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                    }
                  });

        // Prefixes the numeric ID with an Arabic label. String.valueOf turns the number into text
        // before concatenation.
        holder.tvPropertyID.setText("كود - "+String.valueOf(currentProperty.property_id));
        holder.tvPropertyTitle.setText(currentProperty.property_title);
        // Html.fromHtml parses the markup, and toString discards the styling spans, so only the
        // plain text is displayed.
        holder.tvPropertyDescription.setText(Html.fromHtml(currentProperty.property_description).toString()); // remove html tags from response
        holder.tvPropertyLocationName.setText(currentProperty.property_location_name);
        holder.tvPropertyLocationParentName.setText(Html.fromHtml(currentProperty.property_location_parent_name).toString()); // remove html tags from response

        //icons
        holder.iconLocation_arrow.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", context));
        // Each icon TextView gets the icon font so that its characters render as glyphs. The font
        // is requested again for every view on every bind.
        holder.iconProperty_bedrooms.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", context));
        holder.tvProperty_bedrooms.setText(currentProperty.property_bedrooms + " غرفة");
        holder.iconProperty_beds.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", context));
        holder.tvProperty_beds.setText(currentProperty.property_beds + " سرير");
        holder.iconProperty_bathrooms.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", context));
        holder.tvProperty_bathrooms.setText(currentProperty.property_bathrooms + " حمام");
        holder.iconProperty_week_discount.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", context));
        holder.tvProperty_week_discount.setText(" خصم"+currentProperty.property_week_discount+"% على الحجز لفترة أسبوع فأكثر");
        // The discount text is always set, but only a value of exactly 0 hides the row. Any other
        // value, negative ones included, shows it.
        if (currentProperty.property_week_discount!=0) {
            holder.layout_Property_week_discount.setVisibility(View.VISIBLE);
        }
        else {
            holder.layout_Property_week_discount.setVisibility(View.GONE);
        }

        holder.iconProperty_month_discount.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", context));
        holder.tvProperty_month_discount.setText(" خصم"+currentProperty.property_month_discount+"% على الحجز لفترة شهر فأكثر");
        if (currentProperty.property_month_discount!=0) {
            holder.layout_Property_month_discount.setVisibility(View.VISIBLE);
        }
        else {
            holder.layout_Property_month_discount.setVisibility(View.GONE);
        }

        holder.iconProperty_instant_booking.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", context));
        holder.tvProperty_instant_booking.setText("حجز فوري بدون انتظار موافقة المالك");
        // The instant-booking row shows only when property_booking_pre_approve equals 0. Every
        // other value hides it.
        if (currentProperty.property_booking_pre_approve==0) {
            holder.layout_Property_instant_booking.setVisibility(View.VISIBLE);
        }
        else {
            holder.layout_Property_instant_booking.setVisibility(View.GONE);
        }

        holder.iconProperty_minimum_nights.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", context));
        holder.tvProperty_minimum_nights.setText("لا يوجد حد أدني - احجز بدأ من يوم واحد فقط");
        // The row shows only for a minimum of exactly 1 night. A value of 2, or of 0, hides it.
        if (currentProperty.property_minimum_nights==1) {
            holder.layout_Property_minimum_nights.setVisibility(View.VISIBLE);
        }
        else {
            holder.layout_Property_minimum_nights.setVisibility(View.GONE);
        }

        holder.iconProperty_cancellation_policy.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", context));
        holder.tvProperty_cancellation_policy.setText("الغاء مجاني مع امكانية إسترداد قيمة حجزك أو جزء منها");
        // The cancellation row is visible for every policy value except 3.
        if (currentProperty.property_cancellation_policy!=3) {
            holder.layout_Property_cancellation_policy.setVisibility(View.VISIBLE);
            Log.v("...","Property "+ currentProperty.property_id+"Remoooed");
        }
        else {
            holder.layout_Property_cancellation_policy.setVisibility(View.GONE);
        }

        holder.iconProperty_check_in_out.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", context));
        // Check-in and check-out values are inserted as stored, with no formatting, between fixed
        // Arabic labels.
        holder.tvProperty_check_in_out.setText("الاستلام في : " + currentProperty.property_check_in + " | " + "الاخلاء قبل : " + currentProperty.property_check_out);
        holder.iconProperty_max_guests.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", context));
        holder.tvProperty_max_guests.setText("السعه القصوى : " + currentProperty.property_max_guests + " فرد ");

        // Math.round rounds half up, so 149.5 becomes 150 and 149.4 becomes 149. The empty-string
        // prefix turns the number into text for setText.
        holder.tvPropertyPrice.setText(""+(Math.round(currentProperty.property_price)));
        holder.tvPropertyCurrency.setText(MyHelper.getCurrencyTitle(currentProperty.property_currency_title));

        // Cards alternate by adapter position: 0, 2 and 4 are white, and odd positions are light
        // grey. Because the color depends on position, an insertion shifts the colors of the cards
        // that are rebound.
        if (position%2==0){
            holder.cvProperty.setCardBackgroundColor(Color.WHITE);
        } else {
            holder.cvProperty.setCardBackgroundColor(Color.parseColor("#f5f5f5"));
        }

        // The image, the details button and the title all open the same screen with the property
        // captured in this bind. Since each bind installs new listeners, a recycled card never
        // opens the previous property.
        holder.ivPropertyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToDetailsTabbedActivity(currentProperty);
                Log.d("request-images-clicked", ".................................................");
            }
        });

        holder.show_property_details_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToDetailsTabbedActivity(currentProperty);
            }
        });

        holder.tvPropertyTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToDetailsTabbedActivity(currentProperty);
            }
        });

        // set tag to change color
        holder.iconFavorites_btn.setTag("heart" + currentProperty.property_id);
        // The heart's color is recomputed from the saved favorites list on every bind. MULTIPLY
        // tints the drawable with the on or off color resource.
        if (MyHelper.checkIfFavorites(activity, vm.retrieveSharedPreferences("user_favorites_IDs"), String.valueOf(currentProperty.property_id))) {
            holder.iconFavorites_btn.setColorFilter(activity.getResources().getColor(R.color.colorCardIconOn), PorterDuff.Mode.MULTIPLY);
        } else {
            holder.iconFavorites_btn.setColorFilter(activity.getResources().getColor(R.color.colorCardIconOff), PorterDuff.Mode.MULTIPLY);
        }

        holder.iconFavorites_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A logged-in user toggles the favorite through MyHelper, which receives the
                // property ID as text, the view's resource ID and the view itself. A guest instead
                // gets a login prompt.
                if (session.isLoggedIn()) {
                    MyHelper.toggleFavorites(activity, activity, currentProperty.property_id + "", view.getId(), view);
                } else {
                    MyHelper.displayLoginMessage(activity, "أدخل لحسابك كي تستطيع حفظ وتخزين العروض المميزة للعودة اليها بسهولة لاحقاً أو قم بإنشاء حساب مجاني جديد إن لم تكن عضو بالفعل");
                }
            }
        });

        holder.iconShare_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the tapped view's context and passes the property ID as text.
                MyHelper.shareProperty(v.getContext(), currentProperty.property_id + "");
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be created before any data has arrived.
        return propertiesList != null ? propertiesList.size() : 0;
    }

    // get access to the views in property_cardview_layout_04.xml :
    public static class PropertyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Every field is looked up once in the constructor below. If the layout lacks one of the
         * IDs, findViewById returns null for that field, and the first bind that uses it will
         * throw.
         */
        public CardView cvProperty;
        public ImageView ivPropertyImage;
        public TextView tvPropertyID, tvPropertyTitle, tvPropertyDescription, tvPropertyLocationName, tvPropertyLocationParentName, tvPropertyPrice, tvPropertyCurrency, icon_go_details_arrow, iconLocation_arrow;
        public LinearLayout layout_property_info, show_property_details_btn;
        public TextView iconProperty_bedrooms, tvProperty_bedrooms, iconProperty_beds, tvProperty_beds, iconProperty_bathrooms, tvProperty_bathrooms, iconProperty_week_discount, tvProperty_week_discount, iconProperty_month_discount, tvProperty_month_discount, iconProperty_instant_booking, tvProperty_instant_booking, iconProperty_minimum_nights, tvProperty_minimum_nights, iconProperty_cancellation_policy, tvProperty_cancellation_policy, iconProperty_check_in_out, tvProperty_check_in_out, iconProperty_max_guests, tvProperty_max_guests;
        public RelativeLayout layout_Property_week_discount, layout_Property_month_discount, layout_Property_instant_booking, layout_Property_minimum_nights, layout_Property_cancellation_policy, layout_Property_check_in_out;

        public ImageView iconFavorites_btn, iconShare_btn;
        /**
         * Loading overlay placed over the card image. The Picasso success callback hides it.
         */
        public RelativeLayout animation;

        public PropertyViewHolder(View itemView) {
            super(itemView);
            cvProperty = (CardView) itemView.findViewById(R.id.cv_property);
            ivPropertyImage = (ImageView) itemView.findViewById(R.id.iv_cv_property_image);
            animation = (RelativeLayout) itemView.findViewById(R.id.loadingPanel);
            tvPropertyID = (TextView) itemView.findViewById(R.id.tv_cv_property_id);
            tvPropertyTitle = (TextView) itemView.findViewById(R.id.tv_cv_property_title);
            tvPropertyDescription = (TextView) itemView.findViewById(R.id.tv_cv_property_description);
            tvPropertyLocationName = (TextView) itemView.findViewById(R.id.tv_cv_property_location_name);
            tvPropertyLocationParentName = (TextView) itemView.findViewById(R.id.tv_cv_property_location_parent_name);
            iconProperty_bedrooms = (TextView) itemView.findViewById(R.id.ico_bedrooms);
            tvProperty_bedrooms = (TextView) itemView.findViewById(R.id.tv_property_bedrooms);
            iconProperty_beds = (TextView) itemView.findViewById(R.id.ico_beds);
            tvProperty_beds = (TextView) itemView.findViewById(R.id.tv_property_beds);
            iconProperty_bathrooms = (TextView) itemView.findViewById(R.id.ico_bathrooms);
            tvProperty_bathrooms = (TextView) itemView.findViewById(R.id.tv_property_bathrooms);
            tvPropertyPrice = (TextView) itemView.findViewById(R.id.tv_cv_property_price);
            tvPropertyCurrency = (TextView) itemView.findViewById(R.id.tv_cv_property_currency);
            show_property_details_btn = (LinearLayout) itemView.findViewById(R.id.layout_go_details);
            layout_property_info =  (LinearLayout) itemView.findViewById(R.id.lo_property_info);
            layout_Property_week_discount =  (RelativeLayout) itemView.findViewById(R.id.lo_week_discount);
            iconProperty_week_discount = (TextView) itemView.findViewById(R.id.ico_week_discount);
            tvProperty_week_discount = (TextView) itemView.findViewById(R.id.tv_week_discount_value);
            layout_Property_month_discount =  (RelativeLayout) itemView.findViewById(R.id.lo_month_discount);
            iconProperty_month_discount = (TextView) itemView.findViewById(R.id.ico_month_discount);
            tvProperty_month_discount = (TextView) itemView.findViewById(R.id.tv_month_discount_value);
            layout_Property_cancellation_policy =  (RelativeLayout) itemView.findViewById(R.id.lo_cancellation_policy);
            iconProperty_cancellation_policy = (TextView) itemView.findViewById(R.id.ico_cancellation_policy);
            tvProperty_cancellation_policy = (TextView) itemView.findViewById(R.id.tv_cancellation_policy_value);
            layout_Property_instant_booking =  (RelativeLayout) itemView.findViewById(R.id.lo_instant_booking);
            iconProperty_instant_booking = (TextView) itemView.findViewById(R.id.ico_instant_booking);
            tvProperty_instant_booking = (TextView) itemView.findViewById(R.id.tv_instant_booking);
            layout_Property_minimum_nights =  (RelativeLayout) itemView.findViewById(R.id.lo_minimum_nights);
            iconProperty_minimum_nights = (TextView) itemView.findViewById(R.id.ico_minimum_nights);
            tvProperty_minimum_nights = (TextView) itemView.findViewById(R.id.tv_minimum_nights);
            layout_Property_check_in_out =  (RelativeLayout) itemView.findViewById(R.id.lo_check_in_out);
            iconProperty_check_in_out = (TextView) itemView.findViewById(R.id.ico_check_in_out);
            tvProperty_check_in_out = (TextView) itemView.findViewById(R.id.tv_check_in_out);
            iconProperty_max_guests = (TextView) itemView.findViewById(R.id.ico_max_guests);
            tvProperty_max_guests = (TextView) itemView.findViewById(R.id.tv_max_guests);
            iconFavorites_btn = (ImageView) itemView.findViewById(R.id.ico_favorites);
            iconShare_btn = (ImageView) itemView.findViewById(R.id.btn_share_property);
            iconLocation_arrow = (TextView) itemView.findViewById(R.id.tv_cv_property_location_arrow);
        }
    }

    /**
     * Sends the whole Property as an extra, so Property must be Serializable or Parcelable for
     * putExtra to accept it. The widths and density go as floats under fixed keys that the details
     * screen must read back under the same names.
     */
    private void goToDetailsTabbedActivity(Property currentProperty) {
        Intent intent = new Intent(context, PropertyDetailsActivity.class);
        intent.putExtra("property", currentProperty);
        intent.putExtra("screen_width", screen_width);
        intent.putExtra("screen_width_in_pixels", screen_width_in_pixels);
        intent.putExtra("density", density);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity. Without
        // the flag, a non-Activity context would throw when starting the activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void displayLoginMessage(View view) {
        // The dialog is built on the root view's context, because an AlertDialog needs a context
        // tied to a window.
        builder = new AlertDialog.Builder(view.getRootView().getContext());
        builder.setMessage("أدخل لحسابك كي تسطيع حفظ العروض المميزة داخل حسابك والعودة اليها بسهولة لاحقاً...");
        // The positive button opens the login screen and the negative button opens account
        // creation. Both start the activity from the adapter's context with the new-task flag.
        builder.setPositiveButton("ادخل لحسابك", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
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

        // The dialog is created from the builder and shown right away. The builder stays in the
        // field until the next call replaces it.
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
