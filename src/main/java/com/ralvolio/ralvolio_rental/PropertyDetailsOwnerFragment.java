/*
 * Owner tab that starts with its profile hidden and a loader shown. It swaps them when the
 * activity calls updateOwnerUIInfo after the server reply. It also draws the admin rating bar at
 * once from PropertyDetailsActivity.selectedProperty, sizing it by screen width, and reads owner
 * details from PropertyDetailsActivity.customer.
 */
package com.ralvolio.ralvolio_rental;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

public class PropertyDetailsOwnerFragment extends Fragment
{

    View rootView;
    RelativeLayout profile_layout;
    LinearLayout profile_loader_layout;
    TextView tv_property_owner_about;
    TextView tv_property_owner_name;
    TextView tv_property_owner_phone;
    TextView tv_property_owner_date_registered;
    CircleImageView userPhoto;
    TextView tvProperty_owner_admin_rating;

    float density;
    float screen_width_in_pixels;
    float screen_width_in_dp;
    int screen_width;



    public PropertyDetailsOwnerFragment()
    {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_property_details_owner,container,false);


        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        density = getResources().getDisplayMetrics().density;

        screen_width_in_pixels = metrics.widthPixels;
        // Screen width in dp, which the rating bar width is based on.
        screen_width_in_dp = metrics.widthPixels/density;


        profile_layout = (RelativeLayout) rootView.findViewById(R.id.lo_owner_profile);
        profile_loader_layout = (LinearLayout) rootView.findViewById(R.id.lo_owner_profile_loader);


        // INVISIBLE keeps the profile's space in the layout while the loader shows;
        // updateOwnerUIInfo reverses both.
        profile_layout.setVisibility(View.INVISIBLE);

        tv_property_owner_name = (TextView) rootView.findViewById(R.id.tv_owner_name);
        tv_property_owner_date_registered = (TextView) rootView.findViewById(R.id.tv_owner_date_registered);
        tv_property_owner_phone = (TextView) rootView.findViewById(R.id.tv_owner_phone);
        tv_property_owner_about = (TextView) rootView.findViewById(R.id.tv_owner_about);
        userPhoto = (CircleImageView) rootView.findViewById(R.id.owner_imageView);



        tv_property_owner_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
            }
        });

        // This local shadows the userPhoto field but finds the same view id.
        ImageView userPhoto = (ImageView) rootView.findViewById(R.id.owner_imageView);
        userPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            }
        });



        tvProperty_owner_admin_rating = rootView.findViewById(R.id.tv_property_owner_admin_rating);

        // A rating of 0 counts as not yet rated and shows a text message instead of the bar.
        if(PropertyDetailsActivity.selectedProperty.property_owner_admin_rating!=0)
        {


            LinearLayout rating_fill_image = rootView.findViewById(R.id.rating_owner_bar);

            // Bar width in px = (dp width − 20) / 10 × rating × density, so 10 fills the width
            // minus 20 dp. For example, 360 dp, density 2 and rating 7 give (340 / 10) × 7 × 2 =
            // 476 px.
            int rating_width = Math.round(((screen_width_in_dp-20)/10)*PropertyDetailsActivity.selectedProperty.property_owner_admin_rating*density);
            rating_fill_image.getLayoutParams().width = rating_width;

            // Ratings below 5 turn the bar red; others keep the layout's colour.
            if(PropertyDetailsActivity.selectedProperty.property_owner_admin_rating<5)
            {
                rating_fill_image.setBackgroundColor(Color.parseColor("#ff0000"));
            }



            tvProperty_owner_admin_rating.setText(""+PropertyDetailsActivity.selectedProperty.property_owner_admin_rating+" من 10");

        }
        else
        {
            tvProperty_owner_admin_rating.setText("لم نقم بتقييم مالك الوحدة حتى الآن");
        }

        return rootView;
    }

    /**
     * Called by the activity after the customer data is parsed. It needs onCreateView to have run,
     * since it uses the views found there.
     */
    public void updateOwnerUIInfo()
    {
        profile_layout.setVisibility(View.VISIBLE);
        profile_loader_layout.setVisibility(View.GONE);

        tv_property_owner_name.setText(PropertyDetailsActivity.customer.customer_full_name);
        tv_property_owner_date_registered.setText("مشترك منذ : "+PropertyDetailsActivity.customer.customer_registered_date);


        tv_property_owner_about.setText(PropertyDetailsActivity.customer.customer_bio);

        // The profile image URL is the fixed profile path followed by customer_image.
        final String image_full_url = "https://www.rentals-host.example/images/users/profiles/"+PropertyDetailsActivity.customer.customer_image;
        Log.d("URL",image_full_url);


        // An empty image name skips loading, so the photo view keeps whatever the layout gives it.
        if(!PropertyDetailsActivity.customer.customer_image.equals(""))
        {
            // Loads the photo into the circular view. On success it starts a second load of the
            // same URL into a Target whose callbacks have empty bodies.
            Picasso.with(getActivity()).load(image_full_url).into(userPhoto, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    Picasso.with(getActivity())
                            .load(image_full_url)
                            .into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {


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

    }

}
