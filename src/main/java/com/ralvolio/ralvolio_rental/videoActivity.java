/*
 * Shows a toolbar titled from the launching intent's "title" extra, whose navigation button closes
 * the screen, and plays the intent's "video" extra as a URI with media controls when present.
 */
package com.ralvolio.ralvolio_rental;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

public class videoActivity extends AppCompatActivity {

    Toolbar toolbar;
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        toolbar = (Toolbar) findViewById(R.id.listing_toolbar);
        // The toolbar must become the action bar before the getSupportActionBar calls below.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen directly instead of navigating to a parent activity.
                finish();
            }
        });

        String video = getIntent().getStringExtra("video");
        videoView = (VideoView) findViewById(R.id.property_video_view);
        // A missing or empty extra leaves the video view blank, with no controls.
        if (video != null && !video.equals("")) {
            MediaController mediaController = new MediaController(this);
            // Anchoring places the playback controls over the video view.
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(Uri.parse(video));
            videoView.start();
        }
    }
}
