/*
 * Shows gallery images in a RecyclerView, one card per GalleryImage, each loaded with Picasso from
 * a URL built from the image's path and name. The constructor reads the screen metrics once and
 * stores a default 16:9 height in pixels. onBindViewHolder applies that height first. Once the
 * image has loaded, it fetches the bitmap a second time through a Target, reads its real
 * dimensions and resizes the view to the image's own aspect ratio at full screen width. The
 * backing list is the caller's own list, and the add and remove methods change it in place and
 * notify the RecyclerView.
 */
package com.ralvolio.ralvolio_rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ImageViewHolder> {

    private static final String TAG = GalleryAdapter.class.getName();
    private Context context;
    private ArrayList<GalleryImage> imagesList;
    public Activity activity;
    private AlertDialog.Builder builder;
    IconFontManager iconFontManager;
    ValuesManager vm;
    public float newHeight;
    /**
     * Screen width in density-independent pixels; each aspect-ratio height computed after loading
     * is based on this full width.
     */
    public float dpWidth;
    float density;
    float screen_width;
    float screen_width_in_pixels;
    /**
     * Default height in pixels, applied at every bind before the real image size is known.
     */
    float imageView_height;


    public GalleryAdapter(Activity activity, Context ctx, ArrayList<GalleryImage> imagesList) {

        this.activity = activity;
        this.context = ctx;
        this.imagesList = imagesList;

        vm = new ValuesManager(activity, activity.getString(R.string.saved_values_file_name));


        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        float scaleFactor = context.getResources().getDisplayMetrics().density;
        int dpHeight = metrics.heightPixels;
        screen_width_in_pixels = metrics.widthPixels;

        // Pixels divided by density give dp: 1080 px at density 3.0 is 360 dp.
        dpWidth = metrics.widthPixels / scaleFactor;

        // default 16:9 height for the card width minus margins
        newHeight = (dpWidth - 32) * (float) 0.5625;
        // Converted back to pixels for layout params: with 360 dp, (360 − 32) × 0.5625 = 184.5 dp,
        // times 3.0 = 553.5, which binding truncates to 553 px.
        imageView_height = newHeight * scaleFactor;

        this.density = scaleFactor;
        this.screen_width = dpWidth;

    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_card_view, parent, false);
        ImageViewHolder viewHolder = new ImageViewHolder(view);
        return viewHolder;
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        public CardView cvProperty;
        public ImageView ivPropertyImage;
        public RelativeLayout animation;
        public FrameLayout flPropertyImageHolder;

        public ImageViewHolder(View itemView) {
            super(itemView);

            cvProperty = itemView.findViewById(R.id.cv_image);

            ivPropertyImage = itemView.findViewById(R.id.iv_cv_gallery_image);
            flPropertyImageHolder = itemView.findViewById(R.id.image_holder);
            animation = itemView.findViewById(R.id.loadingPanel);


        }
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder holder, int position) {

        // position comes from the RecyclerView and must lie within imagesList, whose size
        // getItemCount reports.
        final GalleryImage currentImage = imagesList.get(position);


        // Reset on every bind because holders are recycled and may still carry the height of an
        // earlier image; it also gives the card a size while the image loads.
        holder.ivPropertyImage.getLayoutParams().height = (int) imageView_height;

        final String image_full_url = "https://www.photo-host.example/images/booking/" + currentImage.image_path + "/details/" + currentImage.image_name;
        Log.d("URL :: ", image_full_url);

        // The first load fills the view; onError does nothing, so the loading panel stays visible
        // and the default height stays in place.
        Picasso.with(context)
                .load(image_full_url)
                .into(holder.ivPropertyImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.animation.setVisibility(View.GONE);
                        // A second request for the same URL delivers the Bitmap itself, which the
                        // ImageView callback does not, so its dimensions can be read.
                        Picasso.with(context).load(image_full_url).into(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                                // scaling process :
                                int h = bitmap.getHeight();
                                int w = bitmap.getWidth();
                                // Float division of height by width: an 800 × 600 bitmap gives 600
                                // / 800 = 0.75.
                                float ratio_h_w = (float) h / w;
                                Log.d("DIMS ", " H : " + h + " + W : " + w + " And RATIO : " + Float.toString(ratio_h_w));

                                // Local values shadow the fields and use the full dp width with no
                                // margin: 360 dp × 0.75 = 270 dp, then 810 px at density 3.0.
                                float newHeight = (dpWidth - 0) * ratio_h_w;
                                float imageView_height = newHeight * density;
                                // end of scaling process

                                holder.ivPropertyImage.getLayoutParams().height = (int) imageView_height;


                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {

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


    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        if (imagesList != null) {
            return imagesList.size();
        } else {
            return 0;
        }
    }

    /**
     * pos must lie in 0..size, or ArrayList.add throws; the insert notice lets the RecyclerView
     * animate just the new row.
     */
    public void addNewImageToAdapter(int pos, GalleryImage image) {
        imagesList.add(pos, image);
        this.notifyItemInserted(pos);
    }

    /**
     * position must lie in 0..size−1; the rows after it shift up by one.
     */
    public void removeRemoveImageFromAdapter(int position) {
        imagesList.remove(position);
        this.notifyItemRemoved(position);
    }

}
