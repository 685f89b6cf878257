/*
 * Builds each row of an order list from a Bean: the title, the name, the picture, and a status
 * area chosen by the bean's status string. getView matches that string against fixed codes and
 * shows either a plain label through showNoBg or an action button through showBlueBg or
 * showYellowBg. The button opens booking, opens the comment screen, or starts payment through
 * PayUtil. Rendering also writes bean.type and bean.statusName, so those fields hold their values
 * only after the row has been drawn. The adapter is itself the PayUtil listener and reports the
 * pay result with a toast.
 */
package com.zenrotro.xtravel.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.ui.CommentActivity;
import com.zenrotro.xtravel.ui.FillBookingActivity;
import com.zenrotro.xtravel.util.Bean;
import com.zenrotro.xtravel.util.GetResourceUtil;
import com.zenrotro.xtravel.util.PayUtil;
import com.zenrotro.xtravel.util.ToastUtil;

import java.util.ArrayList;

/**
 * 行程单列表
 */
public class OrderListAdapter extends BaseListAdapter<Bean> implements PayUtil.PayListener {
	/**
	 * Set only by the two-argument constructor and left null by the one-argument one; the pay
	 * click hands it to PayUtil.initOrder.
	 */
	private Activity mActivity;

	public OrderListAdapter(ArrayList<Bean> datas) {
		super(datas);
	}
	
	public OrderListAdapter(ArrayList<Bean> datas,Activity activity) {
		super(datas);
		this.mActivity = activity;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Inflates only when no recycled row is given; every status branch below sets the
		// visibility of both status views, so a reused row does not keep the previous item's
		// layout.
		if (view == null) {
			view = View.inflate(parent.getContext(),
					R.layout.activity_order_list_lv_item, null);
		}
		final Bean bean = getItem(position);

		TextView title = ViewHolder.get(view, R.id.order_list_item_title);
		TextView content = ViewHolder.get(view, R.id.order_list_item_content);
		TextView actionTv = ViewHolder.get(view, R.id.order_list_item_action);
		TextView action_no_bg_tv = ViewHolder.get(view,
				R.id.order_list_item_action_no_bg);
		ImageView pic = ViewHolder.get(view, R.id.order_list_item_pic);

		title.setText(bean.tagline);
		content.setText(bean.name);
		
		XTravel.displayImage(bean.pic, pic);

		// Codes are compared as exact strings with equals called on bean.status, so status must be
		// non-null; a code matching no branch falls to the final else, which hides both status
		// views.
		if (bean.status.equals("900")) {
			showNoBg(action_no_bg_tv, actionTv, "已取消",bean);
		} 
		//待预约
		else if (bean.status.equals("901")) {
			// Type and statusName are written before the click, so the bean put into the intent
			// extra for FillBookingActivity already carries "booking" and the button label.
			showBlueBg(action_no_bg_tv, actionTv,"立即预约");
			bean.type = "booking";
			bean.statusName = "立即预约";
			actionTv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					parent.getContext().startActivity(
							new Intent(parent.getContext(),FillBookingActivity.class)
							.putExtra("id", bean.id)
							.putExtra("bean", bean));
				}
			});
		} 
		//已失效-自动退款中
		else if (bean.status.equals("902")) {
			showNoBg(action_no_bg_tv, actionTv, "已失效-自动退款中",bean);
		} 
		//已失效-自动退款完成
		else if (bean.status.equals("903")) {
			showNoBg(action_no_bg_tv, actionTv, "已失效-自动退款完成",bean);
		} 
		//退款中-系统处理中
		else if (bean.status.equals("904")) {
			showNoBg(action_no_bg_tv, actionTv, "退款中-系统处理中",bean);
		} 
		//退款完成
		else if (bean.status.equals("905")) {
			showNoBg(action_no_bg_tv, actionTv, "退款完成",bean);
		} 
		//待预约-预约申请中
		else if (bean.status.equals("906")) {
			showNoBg(action_no_bg_tv, actionTv, "已预约-审核中",bean);
		} 
		//待预约的失败
		else if (bean.status.equals("907")) {
			showNoBg(action_no_bg_tv, actionTv, "已预约-失败",bean);
			// Like 912 and 918, this code shows only a label yet marks the bean as "booking"; the
			// other label-only codes leave type unchanged.
			bean.type = "booking";
		} 
		//已失效-自动退款中
		else if (bean.status.equals("908")) {
			showNoBg(action_no_bg_tv, actionTv, "已失效-自动退款中",bean);
		} 
		//已失效-自动退款完成
		else if (bean.status.equals("909")) {
			showNoBg(action_no_bg_tv, actionTv, "已失效-自动退款完成",bean);
		} 
		//退款中-系统处理中
		else if (bean.status.equals("910")) {
			showNoBg(action_no_bg_tv, actionTv, "退款中-系统处理中",bean);
		} 
		//退款完成
		else if (bean.status.equals("911")) {
			showNoBg(action_no_bg_tv, actionTv, "退款完成",bean);
		} 
		//待预约-预约申请成功
		else if (bean.status.equals("912")) {
			showNoBg(action_no_bg_tv, actionTv,"已预约-成功",bean);
			bean.type = "booking";
		} 
		//待消费的
		else if (bean.status.equals("913")) {
			showNoBg(action_no_bg_tv, actionTv, "已预约-成功",bean);
		} 
		//待评价的
		else if (bean.status.equals("914")) {
			// Codes 914 and 921 render the same way: a blue button whose click opens
			// CommentActivity with only the order id as an extra.
			bean.type = "comment";
			bean.statusName = "我要评价";
			showBlueBg(action_no_bg_tv, actionTv,"我要评价");
			actionTv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					parent.getContext().startActivity(
							new Intent(parent.getContext(),CommentActivity.class)
							.putExtra("id", bean.id));
				}
			});
		} 
		//已消费的
		else if (bean.status.equals("915")) {
			showNoBg(action_no_bg_tv, actionTv,"已消费",bean);
		} 
		//已过期的
		else if (bean.status.equals("916")) {
			showNoBg(action_no_bg_tv, actionTv,"已作废-过期未消费",bean);
		} 
		//改期中
		else if (bean.status.equals("917")) {
			showNoBg(action_no_bg_tv, actionTv,"已预约-申请改期-审核中",bean);
		} 
		//改期失败
		else if (bean.status.equals("918")) {
			showNoBg(action_no_bg_tv, actionTv, "已预约-申请改期-失败",bean);
			bean.type = "booking";
		} 
		//改期失败
		else if (bean.status.equals("919")) {
			showNoBg(action_no_bg_tv, actionTv, "已预约-申请改期-失败",bean);
		} 
		//改期成功
		else if (bean.status.equals("920")) {
			showNoBg(action_no_bg_tv, actionTv, "已预约-申请改期-成功",bean);
		} 
		//待评价
		else if (bean.status.equals("921")) {
			bean.type = "comment";
			bean.statusName = "我要评价";
			showBlueBg(action_no_bg_tv, actionTv,"我要评价");
			actionTv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					parent.getContext().startActivity(
							new Intent(parent.getContext(),CommentActivity.class)
							.putExtra("id", bean.id));
				}
			});
		} 
		//已消费
		else if (bean.status.equals("922")) {
			showNoBg(action_no_bg_tv, actionTv, "已消费",bean);
		} 
		//已作废
		else if (bean.status.equals("923")) {
			showNoBg(action_no_bg_tv, actionTv, "已作废-过期未消费",bean);
		} 
		//待支付
		else if (bean.status.equals("0")) {
			// Code "0" is the only case that uses showYellowBg; its click passes id, order time,
			// name, tagline and amount to the PayUtil singleton, then goPay reports back to this
			// adapter's onPayResponse.
			bean.type = "pay";
			bean.statusName = "立即支付";
			showYellowBg(action_no_bg_tv, actionTv);
			actionTv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ToastUtil.showToast("立即支付");
					PayUtil pu = PayUtil.getInstance();
					pu.initOrder(mActivity, XTravel.getUserData(),
							bean.id, bean.orderTime, bean.name, bean.tagline, bean.orderMoney);
					pu.goPay(OrderListAdapter.this);
				}
			});
		} else {
			// Unknown codes get no label and no button.
			action_no_bg_tv.setVisibility(View.GONE);
			actionTv.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Shows the plain label, hides the button and stores the label as bean.statusName.
	 */
	private void showNoBg(TextView labelTv, TextView actionTv, String text,Bean bean) {
		labelTv.setVisibility(View.VISIBLE);
		actionTv.setVisibility(View.GONE);
		labelTv.setText(text);
		bean.statusName = text;
	}

	/**
	 * Only the pay branch calls this; the label is fixed here rather than passed in, and the
	 * background comes from btn_red_selector.
	 */
	private void showYellowBg(TextView labelTv, TextView actionTv) {
		labelTv.setVisibility(View.GONE);
		actionTv.setVisibility(View.VISIBLE);
		actionTv.setTextColor(GetResourceUtil.getColor(R.color.white));
		actionTv.setText("立即支付");
		actionTv.setBackgroundDrawable(GetResourceUtil.getDrawable(R.drawable.btn_red_selector));
	}
	
	/**
	 * Shared by the booking and comment branches: hides the plain label and shows the button with
	 * white text on btn_button_selector.
	 */
	private void showBlueBg(TextView labelTv, TextView actionTv,String text) {
		labelTv.setVisibility(View.GONE);
		actionTv.setVisibility(View.VISIBLE);
		actionTv.setTextColor(GetResourceUtil.getColor(R.color.white));
		actionTv.setText(text);
		actionTv.setBackgroundDrawable(GetResourceUtil.getDrawable(R.drawable.btn_button_selector));
	}

	@Override
	public void onPayResponse(boolean result) {
		if(result){
			ToastUtil.showToast("支付成功");
		}else{
			ToastUtil.showToast("支付失败");
		}
	}
	

}
