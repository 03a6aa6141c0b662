/*
 * Builds the payment and booking-confirmation screen from its layout. The toolbar becomes the
 * action bar with an up arrow that closes the activity. Each card-field icon and the list button
 * get the Font Awesome typeface so their glyphs render.
 */
package com.ralvolio.ralvolio_rental;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

public class CartCheckOutActivity extends AppCompatActivity {
    Toolbar toolbar;
    IconFontManager iconFontManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_check_out);
        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar above, so these
        // calls must follow it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("الدفع وتأكيد الحجز");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whichever screen started this one rather than opening a
                // parent activity.
                finish();
            }
        });
        //Now time to set icons
        TextView tvCC = (TextView) findViewById(R.id.icon_cc);
        // Every icon view uses the same font file; an id missing from the layout makes
        // findViewById return null and the following setTypeface call throw.
        tvCC.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", CartCheckOutActivity.this));
        TextView tvCCvisa = (TextView) findViewById(R.id.icon_cc_visa);
        tvCCvisa.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", CartCheckOutActivity.this));
        TextView tvCCvMastercard = (TextView) findViewById(R.id.icon_cc_mastercard);
        tvCCvMastercard.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", CartCheckOutActivity.this));
        TextView tvCCholderName= (TextView) findViewById(R.id.icon_cc_holder_name);
        tvCCholderName.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", CartCheckOutActivity.this));
        TextView tvCCexpDate= (TextView) findViewById(R.id.icon_cc_expire_date);
        tvCCexpDate.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", CartCheckOutActivity.this));
        TextView tvCCccv= (TextView) findViewById(R.id.icon_cc_ccv);
        tvCCccv.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", CartCheckOutActivity.this));
        TextView tvBtnList= (TextView) findViewById(R.id.btn_list);
        tvBtnList.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", CartCheckOutActivity.this));




    }

}
