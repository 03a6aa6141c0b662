/*
 * Shows the account settings menu: a toolbar whose back arrow closes the screen, and four tappable
 * rows, each with an icon-font glyph. Three rows start AccountProfileImageActivity,
 * AccountPasswordChangeActivity and AccountInfoEditActivity through explicit intents, and the
 * fourth shows CurrencyPickerFragment as a dialog over this screen. All wiring happens once in
 * onCreate, and the activity keeps no state beyond its view references.
 */
package com.ralvolio.ralvolio_rental;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvolio.ralvolio_rental.fragments.CurrencyPickerFragment;

public class AccountSettingsActivity extends AppCompatActivity {
    Toolbar toolbar;

    /**
     * Row containers used as click targets; each is looked up from the inflated layout, so
     * setContentView must run before these assignments or findViewById returns null.
     */
    LinearLayout lo_password_change, lo_setting_account_info_edit, layout_setting_profile_photo, lo_setting_change_currency;

    IconFontManager iconFontManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);

        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);

        setSupportActionBar(toolbar);
        // getSupportActionBar() only returns the toolbar-backed bar after setSupportActionBar, so
        // these calls must follow it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("الإعدادات");
        // The back arrow simply finishes, returning to whichever screen started this one rather
        // than to a declared parent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        TextView ico_setting = (TextView) findViewById(R.id.ico_profile_photo);
        // Applies the icon font to the row's glyph view; the same locals ico_setting and iconFont
        // are reassigned for each row below, calling getIcons once per row.
        Typeface iconFont = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        ico_setting.setTypeface(iconFont);

        layout_setting_profile_photo = (LinearLayout) findViewById(R.id.layout_setting_profile_photo);
        layout_setting_profile_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AccountSettingsActivity.this, AccountProfileImageActivity.class);
                startActivity(intent);
            }
        });

        ico_setting = (TextView) findViewById(R.id.ico_password_change);
        iconFont = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        ico_setting.setTypeface(iconFont);

        lo_password_change = (LinearLayout) findViewById(R.id.layout_setting_change_password);
        lo_password_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AccountSettingsActivity.this, AccountPasswordChangeActivity.class);
                startActivity(intent);
            }
        });
        /**
         * Set To edit user main data
         */
        ico_setting = (TextView) findViewById(R.id.ico_account_info_edit);
        iconFont = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        ico_setting.setTypeface(iconFont);

        lo_setting_account_info_edit = (LinearLayout) findViewById(R.id.layout_property_edit_main_data);
        lo_setting_account_info_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AccountSettingsActivity.this, AccountInfoEditActivity.class);
                startActivity(intent);
            }
        });
        /**
         * Open Select Currency fragment
         */
        ico_setting = (TextView) findViewById(R.id.ico_currency_change);
        iconFont = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        ico_setting.setTypeface(iconFont);

        lo_setting_change_currency = (LinearLayout) findViewById(R.id.layout_setting_change_currency);
        lo_setting_change_currency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new picker is created on every tap and shown through the support fragment
                // manager, so it appears as a dialog over this activity rather than as a new
                // screen; the tag identifies it in the manager.
                FragmentManager fm = getSupportFragmentManager();
                CurrencyPickerFragment currencyPickerFragment = new CurrencyPickerFragment();
                currencyPickerFragment.show(fm, "Dialog Fragment");
            }
        });

    }
}
