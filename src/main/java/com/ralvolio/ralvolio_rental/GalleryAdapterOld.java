/*
 * Older swipe gallery built on a PagerAdapter. Two parallel arrays give each page's image file
 * name and folder path. Each page inflates a layout, starts a Picasso load with a placeholder and
 * an error icon, and hides its loading panel once the image arrives. Pages are added to the
 * container when instantiated and removed when the pager destroys them.
 */
package com.ralvolio.ralvolio_rental;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class GalleryAdapterOld extends PagerAdapter {


    private Context ctx;
    /**
     * Parallel arrays indexed by page position; images_path must be at least as long as
     * images_resource, which sets the page count.
     */
    private String[] images_resource;
    private String[] images_path;
    private LayoutInflater layoutInflater;


    //constructor


    public GalleryAdapterOld(Context ctx, String[] images_resource, String[] images_path) {
        this.ctx = ctx;
        this.images_resource = images_resource;
        this.images_path = images_path;
    }

    @Override
    public int getCount() {
        return images_resource.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        // The object is the view returned by instantiateItem; the cast requires the inflated
        // layout's root to be a FrameLayout.
        return view == ((FrameLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        layoutInflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.gallery_swipe_layout, container, false);
        ImageView img_view = view.findViewById(R.id.image_view);
        final RelativeLayout animation = view.findViewById(R.id.loadingPanel);

        // Both arrays are read at the same index, so they must stay aligned.
        final String image_full_url = "https://www.legacy-host.example/images/booking/" + images_path[position] + "/details/" + images_resource[position];


        Picasso.with(ctx)
                .load(image_full_url)
                .placeholder(R.drawable.pxl)
                .error(android.R.drawable.stat_notify_error)
                .into(img_view, new Callback() {
                    @Override
                    public void onSuccess() {
                        animation.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {

                    }
                });

        // The adapter must add the page itself; the returned view is the key later handed to
        // isViewFromObject and destroyItem.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.d("main", "garbaging imageview at: " + position);
        container.removeView((View) object);
    }
}
