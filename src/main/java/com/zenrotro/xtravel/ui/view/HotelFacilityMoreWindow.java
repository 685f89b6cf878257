/*
 * Shows a full-screen popup listing a hotel's facilities as an expandable list whose groups are
 * the elements of a JSON array, each itself a JSON array of objects that carry a facility_id.
 * FacilityListAdapter gives each group a header title chosen by its position and, when the group
 * is not empty, one child: a grid whose ChildAdapter turns each facility_id into an icon and label
 * through setTextDrawable. The constructor inflates the layout, wires the dismiss control,
 * attaches the adapter and then expands every group, so all grids show without tapping. JSON or
 * number errors during binding are printed, and the affected view is returned as it stands.
 */
package com.zenrotro.xtravel.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.util.JSONUtils;
import com.zenrotro.xtravel.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All setup happens in the constructor, and the window keeps no fields of its own; the data lives
 * only in the adapters.
 */
public class HotelFacilityMoreWindow extends PopupWindow {

    /**
     * Two-level adapter over the outer array: group i is jsonArray.getJSONArray(i), and its single
     * child is a grid that shows every object in that inner array.
     */
    private class FacilityListAdapter extends BaseExpandableListAdapter {

        /**
         * Grid adapter for one group's inner array, with one cell per facility object.
         */
        public class ChildAdapter extends BaseAdapter {

            /**
             * Must not be null, because getCount reads its length without a check; getChildView
             * always passes an array that getJSONArray has returned.
             */
            private JSONArray jsonArray;

            public ChildAdapter(JSONArray jsonArray) {
                this.jsonArray = jsonArray;
            }

            @Override
            public int getCount() {
                return jsonArray.length();
            }

            @Override
            public JSONObject getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                // A recycled cell is reused as it is, so every field the switch sets must be set
                // again for each position.
                if (view == null)
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.window_layout_hotel_info_facility_child_item, null);

                TextView icon = (TextView) view.findViewById(R.id.window_layout_hotel_info_facility_child_item_icon);
                try {
                    // The ID is stored as a string and parsed to an int below. If the entry at
                    // this position is not a JSONObject, or its ID is missing or not a number, the
                    // exception is only logged and the view is returned as it was.
                    String facilityId = JSONUtils.getString(jsonArray.getJSONObject(position), "facility_id", null);
                    // Ids fall into three bands that use three icon families: 1 to 15 use
                    // facilities_ icons, 100 to 109 use serve_ icons and 200 to 209 use room_
                    // icons. For example, facility_id "5" parses to 5, and the cell gets
                    // facilities_icon012 and its label.
                    switch (Integer.valueOf(facilityId)) {
                        case 1:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.facilities_icon004, "米其林餐厅");
                            break;
                        case 2:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.facilities_icon007, "高尔夫");
                            break;
                        case 3:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.facilities_icon014, "水疗spa");
                            break;
                        case 4:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.facilities_icon008, "露天温泉");
                            break;
                        case 5:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.facilities_icon012, "游泳池");
                            break;
                        case 6:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.facilities_icon015, "户外瑜伽");
                            break;
                        case 7:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.facilities_icon011, "花园院落");
                            break;
                        case 8:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.facilities_icon013, "酒吧");
                            break;
                        case 9:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.facilities_icon005, "休闲书吧");
                            break;
                        case 10:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.facilities_icon006, "健身中心");
                            break;
                        case 11:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.facilities_icon010, "儿童乐园");
                            break;
                        case 12:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.facilities_icon009, "按摩浴缸");
                            break;
                        case 13:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.facilities_icon001, "饕餮美食");
                            break;
                        case 14:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.facilities_icon016, "免费停车场");
                            break;
                        case 15:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.facilities_icon003, "无线网络");
                            break;
                        case 100:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.serve_icon001, "接机服务");
                            break;
                        case 101:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.serve_icon002, "管家服务");
                            break;
                        case 102:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.serve_icon003, "送餐服务");
                            break;
                        case 103:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.serve_icon004, "儿童看护");
                            break;
                        case 104:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.serve_icon005, "租车服务");
                            break;
                        case 105:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.serve_icon006, "洗衣服务");
                            break;
                        case 106:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.serve_icon007, "行李寄存");
                            break;
                        case 107:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.serve_icon008, "ATM机");
                            break;
                        case 108:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.serve_icon009, "票务服务");
                            break;
                        case 109:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.serve_icon010, "无障碍通道");
                            break;
                        case 200:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.room_icon001, "Ipod播放器");
                            break;
                        case 201:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.room_icon002, "迷你酒吧");
                            break;
                        case 202:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.room_icon003, "遥控窗帘");
                            break;
                        case 203:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.room_icon004, "浴缸");
                            break;
                        case 204:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.room_icon005, "吹风机");
                            break;
                        case 205:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.room_icon006, "保险箱");
                            break;
                        case 206:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.room_icon007, "小冰箱");
                            break;
                        case 207:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.room_icon008, "咖啡机");
                            break;
                        case 208:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.room_icon009, "熨斗/熨衣板");
                            break;
                        case 209:
                            setTextDrawable(viewGroup.getContext(), icon, R.drawable.room_icon010, "无烟房");
                            break;
                        // An id outside the listed cases sets nothing, so the cell keeps the text
                        // and icon it already had; for a recycled cell that is the previous
                        // item's.
                        default:
                            break;
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
                return view;
            }
        }

        /**
         * Outer array of groups, which may be null: getGroupCount then reports no groups, and
         * getChildrenCount checks for null itself.
         */
        private JSONArray jsonArray;

        public FacilityListAdapter(JSONArray jsonArray) {
            this.jsonArray = jsonArray;
        }

        @Override
        public int getGroupCount() {
            return jsonArray != null ? jsonArray.length() : 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (jsonArray != null)
                try {
                    // Each group has at most one child row, the whole grid. An empty inner array
                    // returns 0, so only its header shows. An element that is not an array throws,
                    // is printed and also counts as 0.
                    return jsonArray.getJSONArray(groupPosition).length() > 0 ? 1 : 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
            if (view == null)
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.window_layout_hotel_info_facility_group, null);
            TextView group = (TextView) view.findViewById(R.id.window_layout_hotel_info_facility_group);
            // Titles depend only on position, so the outer array must list its groups in this
            // order for each title to sit over the right grid. Positions above 2 set no text and
            // keep whatever the inflated or recycled view already shows.
            switch (groupPosition) {
                case 0:
                    group.setText("特色设施");
                    break;
                case 1:
                    group.setText("酒店服务");
                    break;
                case 2:
                    group.setText("房间设施");
                    break;
            }
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
            // One child layout holds the grid for the whole group, because getChildrenCount never
            // reports more than one child.
            if (view == null)
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.window_layout_hotel_info_facility_child, null);
            FuckGridView child = (FuckGridView) view.findViewById(R.id.window_layout_hotel_info_facility_child);
            try {
                // A new ChildAdapter is built on every bind, so a recycled child view always shows
                // the current group's array rather than the one it last showed.
                child.setAdapter(new ChildAdapter(jsonArray.getJSONArray(groupPosition)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }

    /**
     * jsonArray may be null; the window then opens with an empty list.
     */
    public HotelFacilityMoreWindow(Context context, JSONArray jsonArray) {
        super(context);

        // String concatenation turns a null array into the text "null", so this log call does not
        // throw.
        LogUtils.LOGD(HotelFacilityMoreWindow.class, "" + jsonArray);

        View view = LayoutInflater.from(context).inflate(R.layout.window_layout_hotel_info_facility, null);

        // The dismiss control closes this popup through PopupWindow.dismiss.
        view.findViewById(R.id.window_layout_hotel_info_facility_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        ExpandableListView list = (ExpandableListView) view.findViewById(R.id.window_layout_hotel_info_facility_list);
        FacilityListAdapter adapter = new FacilityListAdapter(jsonArray);
        list.setAdapter(adapter);
        // Expansion must come after setAdapter, since the list takes its groups from the attached
        // adapter. Expanding every group shows all grids at once. For a null array getGroupCount
        // is 0, so the loop does nothing.
        for (int i = 0; i < adapter.getGroupCount(); i++)
            list.expandGroup(i);

        // The popup fills the screen and takes focus, so key events such as back reach it. It uses
        // the same animation style as the share window, with a semi-transparent black backdrop
        // (ARGB alpha 0xb0).
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.Share_Window_Style);
        setBackgroundDrawable(new ColorDrawable(0xb0000000));
    }

    /**
     * Sets the label and places the icon above it (the top slot of left, top, right, bottom),
     * sized to the drawable's intrinsic bounds.
     */
    private void setTextDrawable(Context context, TextView tv, int resId, String text) {
        tv.setText(text);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(resId), null, null);
    }
}
