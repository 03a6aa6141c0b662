/*
 * Shows an owner's properties as cards in a RecyclerView. The constructor reads the screen metrics
 * once to work out an image height, onCreateViewHolder inflates the card layout and caches its
 * child views in PropertyViewHolder, and onBindViewHolder fills a card from the Property at that
 * position. Each image is loaded with Picasso, either from a bundled drawable or from a remote URL
 * built from the property's image path and name. The backing list is shared with the caller, and
 * the add and remove methods change it and notify the adapter. Tapping a card's edit button starts
 * PropertyEditActivity for a result.
 */
package com.ralvolio.ralvolio_rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PropertiesAdapterForOwnerList extends RecyclerView.Adapter<PropertiesAdapterForOwnerList.PropertyViewHolder> {

    private static final String TAG = "com.ralvolio.ralvolio_rental.PropertiesAdapterForOwnerList";
    private Context context;
    private Activity activity;
    private ArrayList<Property> propertiesList;
    private AlertDialog.Builder builder;
    private Session session;

    /**
     * Pixel height for a 16:9 image spanning the screen width less 32dp of padding, set once in
     * the constructor.
     */
    float imageView_height;
    float screen_width_in_pixels;
    float density;
    IconFontManager iconFontManager;
    float screen_width;



    /**
     * The list is held by reference, so changes the caller makes must be followed by a notify
     * call. The context must be an Activity, because goToEditActivity casts it to one.
     */
    public PropertiesAdapterForOwnerList(Context context, ArrayList<Property> propertiesList) {
        this.context = context;
        this.propertiesList = propertiesList;
        session = new Session(context);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Width comes from the default display's metrics, while density comes from the resources'
        // metrics.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        float pxWidth = metrics.widthPixels;
        int pxHeight = metrics.heightPixels;
        screen_width_in_pixels = metrics.widthPixels;

        // Converts the pixel width to dp so the dp padding can be subtracted in the same unit.
        float dpWidth = pxWidth / density;
        // image height keeps a 16:9 ratio of the card width minus its horizontal padding
        float padding_left = 16;//dp
        float padding_right = 16;
        float padding_total = padding_left + padding_right;

        float finalwidth = dpWidth - padding_total;
        float convert = finalwidth * density;

        // Example: a 360dp-wide screen at density 3 gives 360 - 32 = 328dp, then 328 * 3 = 984px,
        // then 984 * 0.5625 = 553.5px.
        float finalheightinpx = convert * 0.5625f;

        imageView_height = finalheightinpx;
        this.density = density;
        this.screen_width = dpWidth;

    }


    @Override
    public PropertyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View propertyView = inflater.inflate(R.layout.property_cardview_for_owner_list, parent, false);

        //initiate icon object
        iconFontManager = new IconFontManager();

        PropertyViewHolder viewHolder = new PropertyViewHolder(propertyView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(PropertyViewHolder holder, int position) {
        Property currentProperty = propertiesList.get(position);
        // A null or empty image name falls back to the bundled no-image drawable rather than
        // building a URL.
        if (currentProperty.property_image == null || currentProperty.property_image.isEmpty()) {
            Picasso.with(context)
                    .load(R.drawable.no_images_sqr)
                    .placeholder(R.drawable.pxl) // Pixel Empty
                    .error(android.R.drawable.stat_notify_error)
                    .into(holder.ivPropertyImage, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            // Hides the loading panel only once the image arrives; on error the
                            // panel stays visible over the error icon.
                            holder.animation.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                        }
                    });
        } else {
            // The URL is made of the image path segment, then the size_01 folder, then the file
            // name.
            String image_path = "https://www.images-host.example/images/booking/" + currentProperty.property_image_path + "/size_01/" + currentProperty.property_image;
            Picasso.with(context)
                    .load(image_path)
                    .placeholder(R.drawable.pxl) // Pixel Empty
                    .error(android.R.drawable.stat_notify_error)
                    .into(holder.ivPropertyImage, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            holder.animation.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                        }
                    });
        }


        //----Set CardView Content
        holder.tvPropertyID.setText("كود - " + String.valueOf(currentProperty.property_id));
        holder.tvPropertyTitle.setText(currentProperty.property_title);
        holder.tvPropertyLocationName.setText(currentProperty.property_location_name);
        holder.tvPropertyLocationParentName.setText(currentProperty.property_location_parent_name);

        // The font asset is looked up again on every bind.
        holder.iconLocation_arrow.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf",context));

        //alternate card background colors by row
        if (position % 2 == 0) {
            // Position 0 gets white, position 1 gets #fcfcfc, and so on in turn.
            holder.cvProperty.setCardBackgroundColor(Color.WHITE);
        } else {
            holder.cvProperty.setCardBackgroundColor(Color.parseColor("#fcfcfc"));
        }

        // The listener is replaced on every bind, so a recycled holder always edits the property
        // it currently shows.
        holder.edit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToEditActivity(currentProperty, position);

            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound.
        if (propertiesList != null) {
            return propertiesList.size();
        }
        return 0;
    }

    /**
     * Looks up each child view once per inflated card, so binding can skip findViewById calls.
     */
    public static class PropertyViewHolder extends RecyclerView.ViewHolder {
        public CardView cvProperty;
        public FrameLayout fl;

        public TextView tvPropertyID;
        public TextView tvPropertyTitle;
        public TextView tvPropertyDescription;
        public TextView tvPropertyLocationName;
        public TextView tvPropertyLocationParentName;
        public ImageView ivPropertyImage;
        public ImageView edit_btn;

        public TextView icon_go_details_arrow;
        public LinearLayout layout_property_info;

        public TextView iconLocation_arrow;
        public RelativeLayout animation;

        public PropertyViewHolder(View itemView) {
            super(itemView);
            cvProperty = (CardView) itemView.findViewById(R.id.cv_property);
            fl = (FrameLayout) itemView.findViewById(R.id.image_contanier);
            ivPropertyImage = (ImageView) itemView.findViewById(R.id.iv_cv_property_image);
            animation = (RelativeLayout) itemView.findViewById(R.id.loadingPanel);
            tvPropertyID = (TextView) itemView.findViewById(R.id.tv_cv_property_id);
            tvPropertyTitle = (TextView) itemView.findViewById(R.id.tv_cv_property_title);
            tvPropertyDescription = (TextView) itemView.findViewById(R.id.tv_cv_property_description);
            tvPropertyLocationName = (TextView) itemView.findViewById(R.id.tv_cv_property_location_name);
            tvPropertyLocationParentName = (TextView) itemView.findViewById(R.id.tv_cv_property_location_parent_name);
            layout_property_info = (LinearLayout) itemView.findViewById(R.id.lo_property_info);

            iconLocation_arrow = (TextView) itemView.findViewById(R.id.tv_cv_property_location_arrow);
            edit_btn = (ImageView) itemView.findViewById(R.id.btn_property_edit);
        }
    }




    /**
     * Sends the whole Property through the intent, which Serializable allows. It starts the editor
     * with request code 1, so the hosting Activity's onActivityResult receives the outcome.
     */
    private void goToEditActivity(Property property, int position) {
        Intent intent = new Intent(context, PropertyEditActivity.class);
        intent.putExtra("property", property);
        // The row position travels as a String under the key "xxx", so the receiver must parse it
        // back to an int.
        intent.putExtra("xxx",""+position);
        ((Activity) context).startActivityForResult(intent,1);
    }

    /**
     * Position must be between 0 and the list size inclusive. notifyItemInserted keeps the
     * RecyclerView's rows in step with the list.
     */
    public void addPropertyToAdapter(int position, Property property) {
        propertiesList.add(position, property);
        notifyItemInserted(position);
    }

    /**
     * Position must be an existing index, otherwise the list throws before the adapter is
     * notified.
     */
    public void removePropertyFromAdapter(int position) {
        propertiesList.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Returns the list's element without bounds checking, so an out-of-range position throws.
     */
    public Property getItem(int position) {
        return propertiesList.get(position);
    }

    /**
     * Builds the dialog from the root view's context; the Ok button only dismisses it.
     */
    private void displayMessage(View view){
        builder = new AlertDialog.Builder(view.getRootView().getContext());
        builder.setMessage("تعديل الاعلانات موقوف من خلال التطبيق في هذا الاصدار. استخدم بيانات حسابك للدخول على www.company.example وقم بتعديل اعلاناتك من خلال الموقع عبر فتح الموقع من اى جهاز كومبيوتر وليس هاتف محمول");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

}
