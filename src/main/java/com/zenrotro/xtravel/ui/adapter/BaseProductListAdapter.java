/*
 * Binds product beans to rows showing tagline, place, a struck-through original price and the
 * current price, marking sold-out products with a badge and a grayscale picture. getView reuses
 * the recycled row, recomputes the price block's margins on every bind, and hides the divider
 * above the first row unless the adapter's type equals NEED_HEAD_DIVIDER_TYPE. The static
 * getCutDown turns a count of seconds into a short remaining-time label.
 */
package com.zenrotro.xtravel.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.model.SerializableArray;
import com.zenrotro.xtravel.util.Bean;
import com.zenrotro.xtravel.util.DensityUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BaseProductListAdapter extends BaseListAdapter {

    /**
     * When mType equals this value getView never touches the divider, so every row keeps the
     * visibility the layout inflates it with.
     */
    public static int NEED_HEAD_DIVIDER_TYPE = 1;

    private Context mContext;
    private int mType;

    public BaseProductListAdapter(ArrayList list, Context context, int type) {
        super(list);
        mContext = context;
        mType = type;
    }

    public BaseProductListAdapter(ArrayList list, Context context) {
        this(list, context, 0);
    }

    private SerializableArray<Boolean> sparseArray = new SerializableArray<>();

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.list_product_item, null);
        }

        final Bean bean = (Bean) getItem(position);

        TextView name = ViewHolder.get(convertView, R.id.list_product_item_name);
        TextView price = ViewHolder.get(convertView, R.id.list_product_item_price);
        final ImageView soldOut = ViewHolder.get(convertView, R.id.list_product_item_soldout);
        View divider = ViewHolder.get(convertView, R.id.divider);
        final ImageView pic = ViewHolder.get(convertView, R.id.list_product_item_pic);
        TextView currentPrice = ViewHolder.get(convertView, R.id.list_product_item_current_price);
        TextView placeTv = ViewHolder.get(convertView, R.id.list_product_item_place);
        LinearLayout priceLy = ViewHolder.get(convertView, R.id.list_product_item_price_ly);

        //计算margin
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) priceLy.getLayoutParams();
        // Top margin is 120dp in pixels plus 5, right margin 10dp in pixels minus 5; the params
        // object is edited in place and then handed back so the view lays out again.
        layoutParams.setMargins(0, DensityUtil.dip2px(120) + 5,DensityUtil.dip2px(10) -5,0);
        priceLy.setLayoutParams(priceLy.getLayoutParams());


        if (NEED_HEAD_DIVIDER_TYPE != mType) {
            if (position == 0) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }

        //缺货逻辑
        if ("soldout".equals(bean.status)) {
            soldOut.setVisibility(View.VISIBLE);
            // Sold-out pictures go through Picasso with a callback so the grayscale conversion
            // runs only after the bitmap is in the view; on error the view is left as Picasso set
            // it.
            Picasso.with(parent.getContext())
                    .load(bean.pic)
                    .into(pic, new Callback() {
                        @Override
                        public void onSuccess() {
                            pic.setImageBitmap(XTravel.toGrayscale(((BitmapDrawable)pic.getDrawable()).getBitmap()));
                        }

                        @Override
                        public void onError() {

                        }
                    });
        } else {
            // The badge has to be hidden here because a recycled sold-out row would otherwise keep
            // showing it.
            soldOut.setVisibility(View.GONE);
            XTravel.displayImage(bean.pic, pic);
        }

        name.setText(bean.tagline);
        placeTv.setText(bean.place);

        //画价格删除线
        price.getPaint().setFlags(price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        price.setText(("￥" + bean.price));
        currentPrice.setText(("￥" + bean.currentPrice));

        return convertView;
    }

    public SerializableArray<Boolean> getSparseArray() {
        return sparseArray;
    }

    /**
     * timeLeft is in seconds: 90061 gives day 1 with 3661 left, hour 1, so "1天1小时"; 7200 gives
     * "0天2小时"; anything under an hour, zero included, gives "即将结束"; a negative value such as -7200
     * gives "0天-2小时".
     */
    public static String getCutDown(long timeLeft) {
        int hour = 0;
        int minute = 0;
        int second = 0;
        int day = 0;

        day = (int) timeLeft / (24 * 3600);
        hour = (int) timeLeft % (24 * 3600) / 3600;
        minute = (int) timeLeft % (24 * 3600) % 3600 / 60;
        second = (int) timeLeft % (24 * 3600) % 3600 % 60 % 60;

        String cutDownTime;

        if (day != 0) {
            cutDownTime = day + "天" + hour + "小时";
        } else if (hour != 0) {
            cutDownTime = "0天" + hour + "小时";
        } else if (minute != 0) {
            cutDownTime = "即将结束";
        } else {
            cutDownTime = "即将结束";
        }

        return cutDownTime;
    }
}
