/*
 * Binds hotel beans to list rows showing picture, name, price and a wish icon, and lets that icon
 * collect or uncollect the hotel on the server. getView reuses the recycled row, shows bean.wish
 * as the icon's selected state, and installs a click handler. Users who are not logged in are sent
 * to LoginActivity with mType as the "type" extra. For logged-in users it sends a "collect" or
 * "cancel" request; when the callback fires it flips the wish flag on every row with that hotel id
 * and records the new state in sparseArray, which getSparseArray hands out for WishListActivity's
 * result.
 */
package com.zenrotro.xtravel.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.model.SerializableArray;
import com.zenrotro.xtravel.ui.LoginActivity;
import com.zenrotro.xtravel.util.Bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BaseHotelListAdapter extends BaseListAdapter {

    private Context mContext;
    /**
     * Passed to LoginActivity as the "type" extra; the two-argument constructor uses 0.
     */
    private int mType;

    public BaseHotelListAdapter(ArrayList list, Context context, int type) {
        super(list);
        mContext = context;
        mType = type;
    }

    public BaseHotelListAdapter(ArrayList list, Context context) {
        this(list, context, 0);
    }

    /**
     * Maps each hotel id, parsed as an int, to its state after the latest toggle; toggling the
     * same hotel again overwrites the entry, so it ends holding the final state.
     */
    private SerializableArray<Boolean> sparseArray = new SerializableArray<Boolean>();

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.list_hotel_item, null);
        }

        final Bean bean = (Bean) getItem(position);

        TextView name = ViewHolder.get(convertView, R.id.list_hotel_item_name);
        TextView price = ViewHolder.get(convertView, R.id.list_hotel_item_price);
        ImageView pic = ViewHolder.get(convertView, R.id.list_hotel_item_pic);
        ImageView isProduct = ViewHolder.get(convertView, R.id.list_hotel_item_isproduct);
        final ImageView wish = ViewHolder.get(convertView, R.id.list_hotel_item_wish);

        //心愿相关
        if (bean.wish.equals("0")) {
            // Only the exact string "0" reads as not wished; any other value, an empty one
            // included, shows the icon selected.
            wish.setSelected(false);
        } else {
            wish.setSelected(true);
        }

        wish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(parent.getContext(), R.anim.topitem_in));
                if (!XTravel.getAppLoginState()) {
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    intent.putExtra("type", mType);
                    mContext.startActivity(intent);
                } else {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("access_token", XTravel.getUserData().getToken());
                    params.put("hotel_id", bean.id);

                    String loadText = "";

                    // The request type is chosen from the flag at click time, while the callback
                    // below flips whatever the flag holds when the response arrives.
                    if (bean.wish.equals("0")) {
                        params.put("type", "collect");
                        loadText = "收藏中";
                    } else {
                        params.put("type", "cancel");
                        loadText = "取消收藏中";
                    }

                    XTravel.requestNet("https://api.travel.example/" + XTravel.ACCOUNT_WISH_URL, params, loadText, mContext, new XTravel.RemoteCallback() {
                        @Override
                        public void getStringResponse(String json) {
                            // The response body is not inspected; reaching this callback is enough
                            // for the flag to be flipped and recorded.
                            if (bean.wish.equals("0")) {
                                sparseArray.put(Integer.parseInt(bean.id), true);
                                bean.wish = "1";
                            } else {
                                sparseArray.put(Integer.parseInt(bean.id), false);
                                bean.wish = "0";
                            }

                            // The list may have been refreshed or shortened since this row was
                            // bound, so the hotel's row is found by id, not by `position`.
                            for (Object item : getData()) {
                                if (((Bean) item).id.equals(bean.id)) {
                                    ((Bean) item).wish = bean.wish;
                                }
                            }
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        XTravel.displayImage(bean.pic, pic);
        name.setText(bean.name);
        // Price is shown with a yuan sign prefixed to the raw string from the bean.
        price.setText(("￥" + bean.price));

        return convertView;
    }

    public SerializableArray<Boolean> getSparseArray() {
        return sparseArray;
    }
}
