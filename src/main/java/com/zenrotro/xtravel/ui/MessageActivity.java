/*
 * Shows the messages stored in SMSProvider as a list, in reverse of the order the provider's query
 * returns them, and marks every stored message as read each time it loads them. Tapping the right
 * action-bar text switches edit mode on or off. Edit mode slides each row right, fades in a choose
 * icon, and shows a select-all label and a delete button. Deleting removes the chosen rows from
 * both the list and the provider. The per-bean confirmation flags, isEditMode, isChooseAll and
 * isAnimation are shared by the click handlers, the adapter and the animation listener.
 * setActionBarLayout must run before initView, because the list-size check shows or hides rightTv.
 */
package com.zenrotro.xtravel.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.provider.SMSProvider;
import com.zenrotro.xtravel.ui.adapter.BaseListAdapter;
import com.zenrotro.xtravel.ui.adapter.ViewHolder;
import com.zenrotro.xtravel.util.Bean;
import com.zenrotro.xtravel.util.GetResourceUtil;
import com.zenrotro.xtravel.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private LinearLayout noDataLy;
    private ImageView leftIv;
    private TextView leftTv, rightTv;
    private TextView deleteTv;
    private TextView titleTv;
    private ListView listView;
    private MessageAdapter adapter;
    /**
     * Holds the live activity from onCreate until onDestroy, and is null outside that span.
     */
    public static MessageActivity instance;
    private ArrayList<Bean> list;
    /**
     * Read by the adapter to choose between opening an order and toggling a row's selection, and
     * to decide whether choose icons are visible.
     */
    boolean isEditMode = false;
    /**
     * Set true when any start or end animator set begins and false when one ends; while it is
     * true, taps on the edit toggle are ignored.
     */
    private boolean isAnimation = false;
    /**
     * One start and one end animator set are added here each time the adapter binds a row.
     * showTitleFromStatus starts every set in the matching list.
     */
    private List<AnimatorSet> startAnimationList = new ArrayList<AnimatorSet>();
    /**
     * Keyed by list position; it records the start set only for rows bound while edit mode was
     * off.
     */
    private Map<Integer, AnimatorSet> startAnimationMap = new HashMap<Integer, AnimatorSet>();
    private List<AnimatorSet> endAnimationList = new ArrayList<AnimatorSet>();
    /**
     * True only when every bean's confirmation is set; it decides whether leftTv reads "全选"
     * (select all) or "取消全选" (cancel select all).
     */
    private boolean isChooseAll = false;
    /**
     * Tags passed to MessageAnimationListener to pick what happens to the choose icon when a set
     * starts or ends.
     */
    private final static int START_TYPE = 1;
    private final static int END_TYPE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black)));
        // Runs before initView so that leftTv, rightTv and titleTv exist when checkListSize and
        // the click handlers use them.
        setActionBarLayout(R.layout.activity_message_actionbar);
        instance = this;
        initView();
    }

    /**
     * Binds the views, loads every provider row into list, marks all rows read, then attaches the
     * adapter.
     */
    private void initView() {
        listView = (ListView) findViewById(R.id.activity_message_lv);
        deleteTv = (TextView) findViewById(R.id.activity_message_delete);
        noDataLy = (LinearLayout) findViewById(R.id.activity_message_ly_nomsg);
        deleteTv.setOnClickListener(this);
        list = new ArrayList<>();
        Cursor cursor = getContentResolver().query(SMSProvider.SMS_URI, null, null, null, null);
        // Starting at the last row and stepping back getCount times reverses the query order. With
        // an empty cursor the count is zero and the loop does nothing.
        cursor.moveToLast();
        for (int i = 0; i < cursor.getCount(); i++) {
            Bean msgBean = new Bean();
            msgBean.code = cursor.getString(cursor.getColumnIndex("msg_id"));
            msgBean.id = cursor.getString(cursor.getColumnIndex("_id"));
            msgBean.introduction = cursor.getString(cursor.getColumnIndex("message"));
            msgBean.time = cursor.getString(cursor.getColumnIndex("time"));
            msgBean.tagline = cursor.getString(cursor.getColumnIndex("title"));
            // is_read is captured here before the update below, so type keeps each row's earlier
            // read state.
            msgBean.type = cursor.getString(cursor.getColumnIndex("is_read"));
            list.add(msgBean);
            cursor.moveToPrevious();
        }
        cursor.close();
        
        //mark all messages as readed
        ContentValues readValues = new ContentValues();
        readValues.put("is_read", "true");
        // A null selection applies the update to every row of SMS_URI, not just the rows that were
        // loaded.
        getContentResolver().update(SMSProvider.SMS_URI, readValues, null, null);
        
        // With no rows this shows the empty layout and hides rightTv, so edit mode cannot be
        // entered.
        checkListSize();
        adapter = new MessageAdapter(list);
        listView.setAdapter(adapter);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_message_delete:
                // Selected beans are gathered first and removed afterwards, because removing from
                // list while iterating it with for-each would throw
                // ConcurrentModificationException.
                ArrayList<Bean> removeList = new ArrayList<Bean>();
                for (Bean bean : list) {
                    if (bean.confirmation) {
                        removeList.add(bean);
                    }
                }
                if (removeList.size() != 0) { // remove selected item
                    leftTv.setText("全选");
                    isChooseAll = false;
                    for (Bean bean : removeList) {
                        list.remove(bean);
                        // Deletes the matching provider row by its _id, so the deletion also holds
                        // for the next load.
                        getContentResolver().delete(SMSProvider.SMS_URI, "_id=" + bean.id, null);
                    }
                    adapter.notifyDataSetChanged();
                    // Leaves edit mode, which clears every remaining selection and plays the end
                    // animations. checkListSize then shows the empty layout if nothing is left.
                    showTitleFromStatus(false);
                    checkListSize();
                } else {
                    // No bean was chosen, so only a toast ("没有可删除的选项", nothing to delete) is
                    // shown.
                    ToastUtil.showToast("没有可删除的选项");
                }
                break;
            case R.id.left_iv:
                finish();
                break;
            case R.id.left_tv:
                // Toggles every bean's confirmation together. The delete button's color tracks
                // whether anything is chosen.
                if (isChooseAll) { // status is all chosen
                    leftTv.setText("全选");
                    deleteTv.setBackgroundColor(GetResourceUtil.getColor(R.color.t818181));
                    for (Bean bean : list) {
                        bean.confirmation = false;
                    }
                    isChooseAll = false;
                    adapter.notifyDataSetChanged();
                } else { // status is not all chosen
                    leftTv.setText("取消全选");
                    deleteTv.setBackgroundColor(GetResourceUtil.getColor(R.color.teb5a7b));
                    for (Bean bean : list) {
                        bean.confirmation = true;
                    }
                    isChooseAll = true;
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.right_tv:
                // When an animation is running, this case falls through to default and the tap has
                // no effect.
                if (!isAnimation) { // if animation is not finished,click is
                                    // ineffective
                    if (!isEditMode) { // add edit
                        showTitleFromStatus(true);
                    } else { // cancel edit
                        showTitleFromStatus(false);
                    }
                    break;
                }

            default:
                break;
        }
    }

    /**
     * set list's item click listener
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the bean's id field as the "id" extra. The row's own click listener passes code
        // instead.
        Bean b = (Bean) adapter.getItem(position);
        Intent intent = new Intent(this, OrderInfoActivity.class);
        intent.putExtra("id", b.id);
        startActivity(intent);
    }

    /**
     * Binds a Bean to each row and builds that row's slide and fade animator sets for entering and
     * leaving edit mode.
     */
    private class MessageAdapter extends BaseListAdapter {

        protected MessageAdapter(ArrayList list) {
            super(list);
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            // Recycled row views are reused, and their child views are looked up through
            // ViewHolder.get.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.activity_message_lv_item, null);
            }
            TextView titleTv = ViewHolder.get(convertView, R.id.activity_message_item_title);
            TextView contentTv = ViewHolder.get(convertView, R.id.activity_message_item_content);
            TextView timeTv = ViewHolder.get(convertView, R.id.activity_message_item_time);
            final ImageView chooseIV = ViewHolder.get(convertView, R.id.activity_message_item_choose);
            final LinearLayout layout = ViewHolder.get(convertView, R.id.activity_message_item_layout);
            final Bean bean = (Bean) getItem(position);
            titleTv.setText(bean.tagline);
            contentTv.setText(bean.introduction);
            timeTv.setText(bean.time);
            chooseIV.setSelected(bean.confirmation);
            if (isEditMode) {
                chooseIV.setVisibility(View.VISIBLE);
                // A row bound during edit mode that never got a start set is jumped straight to
                // x=90 with a zero-length animation, so it lines up with rows that slid in.
                if (startAnimationMap.get(position) == null) {
                    ObjectAnimator.ofFloat(layout, "x", 1, 90).setDuration(0).start();
                }
            } else {
                chooseIV.setVisibility(View.GONE);
            }
            // Outside edit mode this tap does nothing. Inside edit mode it mirrors the icon's
            // selected state into bean.confirmation.
            chooseIV.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isEditMode) {
                        chooseIV.setSelected(!chooseIV.isSelected());
                        bean.confirmation = chooseIV.isSelected();
                        // Example: three rows with two chosen; choosing the third finds no
                        // unconfirmed bean in the scan, so isChooseAll becomes true. Unchoosing
                        // any one afterwards resets the label.
                        if (isChooseAll && !chooseIV.isSelected()) {
                            leftTv.setText("全选");
                            isChooseAll = false;
                        } else if (!isChooseAll && chooseIV.isSelected()) {
                            boolean isSelectedAll = true;
                            for (Bean bean : list) {
                                if (!bean.confirmation) {
                                    isSelectedAll = false;
                                    break;
                                }
                            }
                            if (isSelectedAll) {
                                isChooseAll = true;
                                leftTv.setText("取消全选");
                            }
                        }
                        // The delete button shows R.color.teb5a7b while at least one bean is
                        // chosen and R.color.t818181 otherwise.
                        if (checkIsHasDeleteItem()) {
                            deleteTv.setBackgroundColor(GetResourceUtil.getColor(R.color.teb5a7b));
                        } else {
                            deleteTv.setBackgroundColor(GetResourceUtil.getColor(R.color.t818181));
                        }
                    }
                }
            });
            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!isEditMode) { // outside edit mode, open the order
                        Intent intent = new Intent(parent.getContext(), OrderInfoActivity.class);
                        intent.putExtra("id", bean.code);
                        startActivity(intent);
                        return;
                    }
                    // In edit mode a tap anywhere on the row toggles selection exactly as the
                    // choose icon does.
                    chooseIV.setSelected(!chooseIV.isSelected());
                    bean.confirmation = chooseIV.isSelected();
                    if (isChooseAll && !chooseIV.isSelected()) {
                        leftTv.setText("全选");
                        isChooseAll = false;
                    } else if (!isChooseAll && chooseIV.isSelected()) {
                        boolean isSelectedAll = true;
                        for (Bean bean : list) {
                            if (!bean.confirmation) {
                                isSelectedAll = false;
                                break;
                            }
                        }
                        if (isSelectedAll) {
                            isChooseAll = true;
                            leftTv.setText("取消全选");
                        }
                    }
                    if (checkIsHasDeleteItem()) {
                        deleteTv.setBackgroundColor(GetResourceUtil.getColor(R.color.teb5a7b));
                    } else {
                        deleteTv.setBackgroundColor(GetResourceUtil.getColor(R.color.t818181));
                    }
                }
            });

            // Start set: the row slides from x=1 to x=90 in 182 ms while the icon fades in over
            // 375 ms. Both run together, so the set lasts 375 ms.
            ObjectAnimator objectAnimatorChooseA = ObjectAnimator.ofFloat(layout, "x", 1, 90).setDuration(182);// 缩小有效区裁
            ObjectAnimator objectAnimatorChooseB = ObjectAnimator.ofFloat(chooseIV, "alpha", 0, 1).setDuration(375);
            AnimatorSet startAnimatorSet = new AnimatorSet();
            startAnimatorSet.play(objectAnimatorChooseA).with(objectAnimatorChooseB);
            startAnimatorSet.addListener(new MessageAnimationListener(START_TYPE, chooseIV));
            startAnimationList.add(startAnimatorSet);
            // Only rows bound outside edit mode are recorded, so later binds in edit mode know
            // which positions had a start set to play.
            if (!isEditMode) {
                startAnimationMap.put(position, startAnimatorSet);
            }

            // End set: the timings are reversed, with the row sliding back over 375 ms and the
            // icon fading out in 182 ms.
            objectAnimatorChooseA = ObjectAnimator.ofFloat(layout, "x", 90, 1).setDuration(375);// 扩大有效区裁
            objectAnimatorChooseB = ObjectAnimator.ofFloat(chooseIV, "alpha", 1, 0).setDuration(182);
            AnimatorSet endAnimatorSet = new AnimatorSet();
            endAnimatorSet.play(objectAnimatorChooseA).with(objectAnimatorChooseB);
            endAnimatorSet.addListener(new MessageAnimationListener(END_TYPE, chooseIV));
            endAnimationList.add(endAnimatorSet);

            return convertView;
        }

    }

    /**
     * Makes the choose icon visible when a start set begins and hides it when an end set finishes.
     * It also maintains isAnimation.
     */
    private class MessageAnimationListener implements Animator.AnimatorListener {
        private int mType = 0;
        private ImageView mChooseIv;

        public MessageAnimationListener(int type, ImageView chooseIv) {
            mType = type;
            mChooseIv = chooseIv;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            isAnimation = false;
            switch (mType) {
                case START_TYPE:
                    break;
                case END_TYPE:
                    mChooseIv.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
            isAnimation = true;
            switch (mType) {
                case START_TYPE:
                    mChooseIv.setVisibility(View.VISIBLE);
                    break;
                case END_TYPE:
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Replaces the action bar's title and home icon with an inflated custom layout that fills it.
     * The four views it keeps are the ones onClick handles by id.
     */
    public void setActionBarLayout(int layoutId) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        View v = getLayoutInflater().inflate(layoutId, null);
        leftIv = (ImageView) v.findViewById(R.id.left_iv);
        leftIv.setImageDrawable(XTravel.backArrowDrawable);
        leftTv = (TextView) v.findViewById(R.id.left_tv);
        rightTv = (TextView) v.findViewById(R.id.right_tv);
        titleTv = (TextView) v.findViewById(R.id.title_tv);
        leftIv.setOnClickListener(this);
        leftTv.setOnClickListener(this);
        rightTv.setOnClickListener(this);
        leftIv.setOnClickListener(this);

        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(v, layout);
    }

    /**
     * true enters edit mode: it swaps the title and back arrow for the select-all label and delete
     * button, then plays every start set. false does the reverse and plays every end set.
     */
    private void showTitleFromStatus(boolean isCanEdit) {
        if (isCanEdit) {
            titleTv.setVisibility(View.GONE);
            leftIv.setVisibility(View.GONE);
            leftTv.setVisibility(View.VISIBLE);
            deleteTv.setVisibility(View.VISIBLE);
            deleteTv.setBackgroundColor(GetResourceUtil.getColor(R.color.t818181));
            rightTv.setText("取消");
            for (AnimatorSet startAnimator : startAnimationList) {
                startAnimator.start();
            }
            isEditMode = true;
        } else {
            titleTv.setVisibility(View.VISIBLE);
            leftIv.setVisibility(View.VISIBLE);
            leftTv.setVisibility(View.GONE);
            deleteTv.setVisibility(View.GONE);
            rightTv.setText("编辑");
            for (AnimatorSet endAnimator : endAnimationList) {
                endAnimator.start();
            }
            isEditMode = false;
            // Leaving edit mode drops all selections, so entering again always starts with nothing
            // chosen and the label reads "全选".
            for (Bean bean : list) {
                bean.confirmation = false;
            }
            adapter.notifyDataSetChanged();
            isChooseAll = false;
            leftTv.setText("全选");
        }
    }

    /**
     * Shows either the list with the edit toggle, or the empty-data layout without it, depending
     * on whether list has any beans.
     */
    private void checkListSize() {
        if (list != null && list.size() > 0) {
            noDataLy.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            rightTv.setVisibility(View.VISIBLE);
        } else {
            noDataLy.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            rightTv.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true as soon as one bean is confirmed. An empty list gives false.
     */
    private boolean checkIsHasDeleteItem() {
        for (Bean bean : list) {
            if (bean.confirmation) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so that the static reference does not outlive the destroyed activity.
        instance = null;
    }
    
    
    
    /**
     * Repeats initView's load-and-mark-read steps, but refills the existing list instead of making
     * a new one, then notifies the adapter created from it.
     */
    public void updateMsg() {
        list.clear();
        Cursor cursor = getContentResolver().query(SMSProvider.SMS_URI, null, null, null, null);
        cursor.moveToLast();
        for (int i = 0; i < cursor.getCount(); i++) {
            Bean msgBean = new Bean();
            msgBean.code = cursor.getString(cursor.getColumnIndex("msg_id"));
            msgBean.id = cursor.getString(cursor.getColumnIndex("_id"));
            msgBean.introduction = cursor.getString(cursor.getColumnIndex("message"));
            msgBean.time = cursor.getString(cursor.getColumnIndex("time"));
            msgBean.tagline = cursor.getString(cursor.getColumnIndex("title"));
            msgBean.type = cursor.getString(cursor.getColumnIndex("is_read"));
            list.add(msgBean);
            cursor.moveToPrevious();
        }
        cursor.close();
        
        //mark all messages as readed
        ContentValues readValues = new ContentValues();
        readValues.put("is_read", "true");
        getContentResolver().update(SMSProvider.SMS_URI, readValues, null, null);
        
        checkListSize();
        adapter.notifyDataSetChanged();
    }
}
