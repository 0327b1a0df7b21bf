/*
 * Builds its screen in code as a single zoomable image view that fills the activity, then hands
 * the intent's URL to ImageLoader to fill it.
 */
package com.zoho.livechat.android;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zoho.livechat.android.image.ImageLoader;
import com.zoho.livechat.android.ui.customviews.ZoomableImageView;

/**
 * Shows a bot card's image ("IMAGEURI") full screen, under its sender's name ("IMAGEDNAME").
 */
public class ViewBotCardImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZoomableImageView imageView = new ZoomableImageView(this, null);
        setContentView(imageView);
        setTitle(getIntent().getStringExtra("IMAGEDNAME"));
        String url = getIntent().getStringExtra("IMAGEURI");
        // The same URL is passed first and last, with the middle arguments left false or null; if
        // the extra is missing, null goes in both places.
        ImageLoader.loadImage(imageView, url, null, false, false, null, null, url);
    }

}
