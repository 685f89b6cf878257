/*
 * Pages a login flow: page 0 is the fixed view from the constructor, and later pages come from the
 * list given to addView. instantiateItem adds each page to the pager and attaches the shared click
 * listener to that page's buttons, choosing register or forgot-password button ids on page 2 from
 * the flag passed to addView. A listener is only attached when a page is instantiated, so
 * setOnSignViewClickListener has to come first; pages already built keep the listener they got.
 */
package com.zenrotro.xtravel.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.zenrotro.xtravel.R;

import java.util.ArrayList;
import java.util.List;

public class LoginAdapter extends PagerAdapter {

    private View firstView;
    private List<View> views = new ArrayList<View>();
    private View.OnClickListener clickListener;
    private boolean mIsRegister;

    public LoginAdapter(View view) {
        this.firstView = view;
    }

    @Override
    public int getCount() {
        // Three added pages give a count of 4, positions 0 to 3, the range the switch in
        // instantiateItem handles.
        return (views == null) ? 1 : views.size() + 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Each page's View is its own key, since instantiateItem returns the view itself.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;

        switch (position) {
            case 0:
                view = firstView;
                view.findViewById(R.id.login_item_one_login).setOnClickListener(clickListener);
                view.findViewById(R.id.login_item_one_forgetpwd).setOnClickListener(clickListener);
                view.findViewById(R.id.login_item_one_phone_register).setOnClickListener(clickListener);
                break;
            case 1:
                view = views.get(0);
                view.findViewById(R.id.login_item_register_two_getcode).setOnClickListener(clickListener);
                view.findViewById(R.id.login_item_forgetpwd_two_getcode).setOnClickListener(clickListener);
                break;
            case 2:
                view = views.get(1);
                if (mIsRegister) {
                    view.findViewById(R.id.login_item_register_three_complete).setOnClickListener(clickListener);
                    view.findViewById(R.id.login_item_register_three_repeat).setOnClickListener(clickListener);
                } else {
                    view.findViewById(R.id.login_item_forgetpwd_three_next).setOnClickListener(clickListener);
                    view.findViewById(R.id.login_item_forgetpwd_three_repeat).setOnClickListener(clickListener);
                }
                break;
            case 3:
                view = views.get(2);
                view.findViewById(R.id.login_item_forgetpwd_four_complete).setOnClickListener(clickListener);
                break;
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        switch (position) {
            case 0:
                container.removeView(firstView);
                break;
            default:
                // Position n maps to list index n - 1 because the first page lives outside the
                // list.
                container.removeView(views.get(position - 1));
                break;
        }
    }

    public void addView(List<View> pageViews, boolean isRegister) {
        // Pages are appended after any already held, so replacing a flow takes clearView first;
        // the single register flag covers every added page.
        this.views.addAll(pageViews);
        this.mIsRegister = isRegister;
    }

    public void clearView() {
        this.views.clear();
    }

    public void setOnSignViewClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Only the first two positions have titles; the rest fall back to the PagerAdapter
        // default.
        switch (position) {
            case 0:
                return "登陆";
            case 1:
                return "注册";
            default:
                return super.getPageTitle(position);
        }
    }
}
