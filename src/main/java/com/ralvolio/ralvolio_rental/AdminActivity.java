/*
 * Shows the admin menu: a toolbar whose back arrow closes the screen, and two rows that each open
 * a fixed admin web page through an ACTION_VIEW intent, so the device's browser or another app
 * that handles the link shows it. All setup happens once in onCreate.
 */
package com.ralvolio.ralvolio_rental;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdminActivity extends AppCompatActivity {

    Toolbar toolbar;

    IconFontManager iconFontManager;

    LinearLayout layout_link_to_admin_comments_page, layout_link_to_admin_reservations_notes_page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The title is set only after setSupportActionBar has attached the toolbar above.
        getSupportActionBar().setTitle("القسم الاداري");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() returns to whichever screen started this one.
                finish();
            }
        });

        TextView ico_admin_comments_page = (TextView) findViewById(R.id.ico_admin_link_comments);
        // Applies the icon font to the row's glyph; the font is fetched again for the second row
        // below.
        Typeface iconFont = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        ico_admin_comments_page.setTypeface(iconFont);

        /**
         * go to our website's admin comments page
         */
        layout_link_to_admin_comments_page = (LinearLayout) findViewById(R.id.layout_admin_link_to_comments);
        layout_link_to_admin_comments_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uri.parse does not check the link; the page opens in whatever app the system
                // picks for ACTION_VIEW on it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.lodging-portal.example/admins/comments-list.php"));
                startActivity(browserIntent);
            }
        });

        TextView ico_admin_reservations_notes_page = (TextView) findViewById(R.id.ico_admin_link_notes);
        iconFont = IconFontManager.getIcons("fonts/fontawesome-webfont.ttf", this);
        ico_admin_reservations_notes_page.setTypeface(iconFont);

        /**
         * go to our website's admin reservations notes page
         */
        layout_link_to_admin_reservations_notes_page = (LinearLayout) findViewById(R.id.layout_admin_link_to_notes);
        layout_link_to_admin_reservations_notes_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as the comments row, pointing at the reservation notes page.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.lodging-portal.example/admins/reservations-notes-list.php"));
                startActivity(browserIntent);
            }
        });

    }
}
