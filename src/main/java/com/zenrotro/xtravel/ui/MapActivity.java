/*
 * Reads a point from the intent, builds the static map URL for it through XTravel, and lets
 * XTravel load that picture into an ImageView that fills the screen. Up in the action bar closes
 * the screen.
 */
package com.zenrotro.xtravel.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import com.amap.api.maps.model.LatLng;
import com.zenrotro.xtravel.XTravel;

/**
 * Shows where a point is, as the static map picture of the point given by the extras "lat" and
 * "lng" (doubles). The view is built in code.
 */
public class MapActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("地图");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);

        // Missing extras read as 0, so a caller that sends neither gets the point at latitude 0,
        // longitude 0.
        double lat = getIntent().getDoubleExtra("lat", 0);
        double lng = getIntent().getDoubleExtra("lng", 0);

        ImageView mapView = new ImageView(this);
        // FIT_CENTER keeps the picture's aspect ratio and centres it, so a map of a different
        // shape shows whole, with margins.
        mapView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(mapView);
        XTravel.displayImage(XTravel.getStaticMapUrl(new LatLng(lat, lng)), mapView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes the screen and returns to whichever screen opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
