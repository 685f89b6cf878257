/*
 * Hands a fixed list of ready-made views to a ViewPager. A view is added to the container when the
 * pager asks for its position and removed when the pager releases it. The page objects are the
 * views themselves, which is why isViewFromObject compares by identity. Click listeners are
 * attached at instantiation, so a page's buttons carry whichever listener is set at that moment.
 */
package com.zenrotro.xtravel.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.zenrotro.xtravel.R;

import java.util.ArrayList;

/**
 * Pager of the three password-reset pages: phone number, code, new password. The buttons of each
 * page get the listener of setOnSignViewClickListener when the page is instantiated, so it may be
 * set after setAdapter but before the first layout.
 */
public class RepairPwdAdapter extends PagerAdapter {

    private ArrayList<View> views;
    private View.OnClickListener clickListener;

    public RepairPwdAdapter(ArrayList<View> views) {
        // List order is page order. Positions 0, 1 and 2 must hold layouts that contain the ids
        // used in instantiateItem.
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // A listener set after a page was instantiated reaches that page only when the pager
        // instantiates it again. Positions past 2 get no listener.
        switch (position) {
            case 0:
                view.findViewById(R.id.repair_item_one_getcode).setOnClickListener(clickListener);
                break;
            case 1:
                view.findViewById(R.id.repair_item_two_next).setOnClickListener(clickListener);
                view.findViewById(R.id.repair_item_two_repeat).setOnClickListener(clickListener);
                break;
            case 2:
                view.findViewById(R.id.repair_item_three_complete).setOnClickListener(clickListener);
                break;
        }
        // A view can have only one parent, so destroyItem must remove it before the pager adds it
        // again.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes by position from the same list, so the object argument is not needed.
        container.removeView(views.get(position));
    }

    public void setOnSignViewClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }
}
