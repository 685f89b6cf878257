/*
 * Displays a plain list of product pictures, each with an optional title and description, built
 * from Beans passed in the starting Intent. onCreate reads the parcelable list stored under
 * EXTRA_BEAN and hands it to the inner ProductPicAdapter. That adapter binds Bean.name,
 * Bean.product and Bean.pic to each row. The up arrow returns through onBackPressed.
 */
package com.zenrotro.xtravel.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.util.Bean;

import java.util.ArrayList;

public class ProductPicActivity extends BaseActivity {
    /**
     * Intent extra key under which callers must put an ArrayList of parcelable Beans.
     */
    public static final String EXTRA_BEAN = "bean";

    private ArrayList<Bean> beans;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);
        setContentView(R.layout.activity_product_pic);
        listView = (ListView) findViewById(android.R.id.list);
        // If the extra is absent this is null, and the adapter's getCount then reports zero rows.
        beans= getIntent().getParcelableArrayListExtra(EXTRA_BEAN);
        ProductPicAdapter adapter = new ProductPicAdapter(beans);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    private class ProductPicAdapter extends BaseAdapter {
        private ArrayList<Bean> productList;
        public ProductPicAdapter(ArrayList<Bean> productList) {
            this.productList = productList;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView shows no rows instead of failing.
            return productList==null?0: productList.size();
        }

        @Override
        public Bean getItem(int i) {
            return productList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // All rows share id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled row when one is given; otherwise inflates a new one.
            if (view==null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_product_pic_item, null);
            }
            Bean b = getItem(i);
            // Both branches set visibility because a recycled row may still carry the state of a
            // previous Bean; a null or empty name hides the title.
            if (TextUtils.isEmpty(b.name)) {
                view.findViewById(R.id.activity_product_pic_item_title).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.activity_product_pic_item_title).setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.activity_product_pic_item_title)).setText(b.name);
            }
            // The description follows the same rule as the title, driven by Bean.product.
            if (TextUtils.isEmpty(b.product)) {
                view.findViewById(R.id.activity_product_pic_item_description).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.activity_product_pic_item_description).setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.activity_product_pic_item_description)).setText(b.product);
            }
            // The picture is set on every bind, whether or not a title or description is shown.
            XTravel.displayImage(b.pic, (ImageView) view.findViewById(R.id.activity_product_pic_item_pic));

            return view;
        }
    }

}
