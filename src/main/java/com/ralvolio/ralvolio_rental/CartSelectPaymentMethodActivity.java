/*
 * Shows the payment method choice: the toolbar arrow closes the screen, and tapping the
 * pay-by-card row opens CartCheckOutActivity. The card row's icon text is rendered with the Font
 * Awesome asset font loaded through IconFontManager.
 */
package com.ralvolio.ralvolio_rental;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CartSelectPaymentMethodActivity extends AppCompatActivity {

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_select_payment_method);

        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("طريقة الدفع");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView icoPayByCard = (TextView) findViewById(R.id.ico_pay_by_card);
        // IconFontManager caches the typeface by asset path, so later visits reuse the one loaded
        // the first time.
        icoPayByCard.setTypeface(IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this));

        LinearLayout payByCard = (LinearLayout) findViewById(R.id.pay_by_card);
        payByCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish is not called, so pressing back on the checkout screen returns here.
                startActivity(new Intent(CartSelectPaymentMethodActivity.this, CartCheckOutActivity.class));
            }
        });
    }
}
