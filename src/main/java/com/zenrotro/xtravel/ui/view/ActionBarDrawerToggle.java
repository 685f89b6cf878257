/*
 * Listens to a DrawerLayout and keeps a DrawerArrowDrawable and the home button's content
 * description in step with it. Sliding moves the drawable's progress; opening or closing fixes
 * progress at 1 or 0 and swaps the description. It works on the framework ActionBar from
 * Activity.getActionBar, so the activity must have one when this is constructed. It must be
 * registered as the DrawerLayout's listener, and syncState called once the drawer's state is
 * known.
 */
package com.zenrotro.xtravel.ui.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * Puts the DrawerArrowDrawable on the framework action bar's home-as-up indicator and moves its
 * progress with the drawer: bars while closed, arrow while open. The activity still handles
 * android.R.id.home itself.
 */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final DrawerArrowDrawable drawerImage;
    private final int openDrawerContentDescRes;
    private final int closeDrawerContentDescRes;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout,
                                 DrawerArrowDrawable drawerImage,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.drawerImage = drawerImage;
        this.openDrawerContentDescRes = openDrawerContentDescRes;
        this.closeDrawerContentDescRes = closeDrawerContentDescRes;
        activity.getActionBar().setHomeAsUpIndicator(drawerImage);
    }

    /**
     * Matches the icon to whether the drawer is open, e.g. after a restore.
     */
    public void syncState() {
        // Only the START drawer counts. A drawer at the end edge leaves the icon as bars.
        boolean open = drawerLayout.isDrawerOpen(GravityCompat.START);
        drawerImage.setProgress(open ? 1f : 0f);
        activity.getActionBar().setHomeAsUpIndicator(drawerImage);
        // The description names what the button would do next: open while the drawer is closed,
        // close while it is open.
        activity.getActionBar().setHomeActionContentDescription(
                open ? closeDrawerContentDescRes : openDrawerContentDescRes);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Offsets outside 0..1 are clamped: -0.1 draws the bars and 1.2 draws the arrow.
        drawerImage.setProgress(Math.min(1f, Math.max(0f, slideOffset)));
    }

    public void onDrawerOpened(View drawerView) {
        // Sets the end value exactly, whatever the last slide offset was.
        drawerImage.setProgress(1f);
        activity.getActionBar().setHomeActionContentDescription(closeDrawerContentDescRes);
    }

    public void onDrawerClosed(View drawerView) {
        drawerImage.setProgress(0f);
        activity.getActionBar().setHomeActionContentDescription(openDrawerContentDescRes);
    }

    /**
     * No state change needs handling here, because progress comes from slides and the open and
     * close events.
     */
    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
