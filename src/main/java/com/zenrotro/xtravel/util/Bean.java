/*
 * Flat model for hotel, product and order data, mostly kept as strings, plus five flags, two
 * string lists and a nested Bean. It travels between components as a Parcelable. A Parcel is read
 * strictly in sequence with no field names. So writeToParcel and CREATOR.createFromParcel must
 * handle the same fields in the same order and with the same calls. A field added to one and not
 * the other shifts every later value.
 */
package com.zenrotro.xtravel.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Bean implements Parcelable {
	public String id;
	public String code;
	// 酒店名称
	public String name;
	// 酒店价格
	public String price;
	// 上架理由
	public String reason;
	// 图片
	public String pic;
	public String lat;
	public String lng;
	// 预备知识
	public String tips;
	// 惊喜玩法
	public String introduction;
	// 酒店电话
	public String phone;
	// 预约时间
	public String time;
	// 乘车路线
	public String trafficStr;
	// 开业时间
	public String openTime;
	// 偏好
	public String browsingTime;
	public String srcUrl;
	public String device;
	public String type;
	// 提示小时
	public String hint;
	// 句子
	public String tagline;
	// 对酒店的期望
	public String wish;
	// 有无WIFI
	public String wifi;
	// 区域
	public String area;
	// 隐藏小图片
	public String gift;
	// 楼层状况
	public String floor;
	// 经过的省
	public String province;
	// 经过的站
	public String place;
	public String other;
	// 自助早餐
	public String buffet;
	// 取消订单
	public String cancel;
	// 酒店全名
	public String product;
	// 当前售价
	public String currentPrice;
	// 评论状态
	public String status;
	// 购买时间
	public String purchase;
	// 可以预订时间
	public String reserve;
	// 政策
	public String policy;
	// 订单数量
	public String count;
	// 预定成功多少天后入住
	public String day;
	// 支付时间
	public String payTime;
	// 下单时间
	public String orderTime;
	// 实际支付价格
	public String orderMoney;
	// 订单状态
	public String begin;
	// 可以改签的时间
	public String change;
	// 入住人名
	public List<String> realName;
	// 订单状态
	public String statusName;
	// 产品id
	public String productId;
	// 服务器时间
	public String serverTime;
	public String useStartTime;
	public String unableTime;
	public String useEndTime;
	public boolean isRecommend;// 酒店是被推荐
	public boolean confirmation;// 能否立即确认
	public boolean payment;// 能否在线支付
	public boolean hasRoom;// 是否有房
	
	// 是否可以取消订单
	public boolean isCancel;
	
	/**
	 * The nested Bean is parceled with this same class, so its own reserveInfo is written and read
	 * recursively in turn.
	 */
	public Bean reserveInfo;

	public List<String> picList;

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Layout in the parcel: 49 strings from id through useEndTime, then five one-element
		// boolean arrays, then picList, then realName, then reserveInfo.
		dest.writeString(id);
		dest.writeString(code);
		dest.writeString(name);
		dest.writeString(price);
		dest.writeString(reason);
		dest.writeString(pic);
		dest.writeString(lat);
		dest.writeString(lng);
		dest.writeString(tips);
		dest.writeString(introduction);
		dest.writeString(phone);
		dest.writeString(time);
		dest.writeString(trafficStr);
		dest.writeString(openTime);
		dest.writeString(browsingTime);
		dest.writeString(srcUrl);
		dest.writeString(device);
		dest.writeString(type);
		dest.writeString(hint);
		dest.writeString(tagline);
		dest.writeString(wish);
		dest.writeString(wifi);
		dest.writeString(area);
		dest.writeString(gift);
		dest.writeString(floor);
		dest.writeString(province);
		dest.writeString(place);
		dest.writeString(other);
		dest.writeString(buffet);
		dest.writeString(cancel);
		dest.writeString(product);
		dest.writeString(currentPrice);
		dest.writeString(status);
		dest.writeString(purchase);// 购买时间
		dest.writeString(reserve);
		dest.writeString(policy);// 政策
		dest.writeString(count);// 订单数量
		dest.writeString(day);
		dest.writeString(payTime);// 支付时间
		dest.writeString(orderTime);// 下单时间
		dest.writeString(orderMoney);// 订单支付金额
		dest.writeString(begin);
		dest.writeString(change);// 可以改签的时间
		dest.writeString(statusName);
		dest.writeString(productId);
		dest.writeString(serverTime);
		dest.writeString(useStartTime);
		dest.writeString(unableTime);
		dest.writeString(useEndTime);
		// Each flag goes out as its own one-element array. The reader must read it back with an
		// array of length 1, or the read fails on the length mismatch.
		dest.writeBooleanArray(new boolean[] {isRecommend});
		dest.writeBooleanArray(new boolean[] {confirmation});
		dest.writeBooleanArray(new boolean[] {payment});
		dest.writeBooleanArray(new boolean[] {hasRoom});
		dest.writeBooleanArray(new boolean[] {isCancel});
		// 图片列表
		dest.writeStringList(picList);
		// 入住人
		dest.writeStringList(realName);
		// writeParcelable records the object's class before its contents, which lets the reader
		// locate the right creator for the nested object.
		dest.writeParcelable(reserveInfo, flags);
	}

	/**
	 * Android finds this creator through the public static field named CREATOR when unparceling a
	 * Bean.
	 */
	public static final Creator<Bean> CREATOR = new Creator<Bean>() {

		@Override
		public Bean createFromParcel(Parcel source) {
			Bean b = new Bean();
			b.id = source.readString();
			b.code = source.readString();
			b.name = source.readString();
			b.price = source.readString();
			b.reason = source.readString();
			b.pic = source.readString();
			b.lat = source.readString();
			b.lng = source.readString();
			b.tips = source.readString();
			b.introduction = source.readString();
			b.phone = source.readString();
			b.time = source.readString();
			b.trafficStr = source.readString();
			b.openTime = source.readString();
			b.browsingTime = source.readString();
			b.srcUrl = source.readString();
			b.device = source.readString();
			b.type = source.readString();
			b.hint = source.readString();
			b.tagline = source.readString();
			b.wish = source.readString();
			b.wifi = source.readString();
			b.area = source.readString();
			b.gift = source.readString();
			b.floor = source.readString();
			b.province = source.readString();
			b.place = source.readString();
			b.other = source.readString();
			b.buffet = source.readString();
			b.cancel = source.readString();
			b.product = source.readString();
			b.currentPrice = source.readString();
			b.status = source.readString();
			b.purchase = source.readString();
			b.reserve = source.readString();
			b.policy = source.readString();
			b.count = source.readString();
			b.day = source.readString();
			b.payTime = source.readString();
			b.orderTime = source.readString();
			b.orderMoney = source.readString();
			b.begin = source.readString();
			b.change = source.readString();
			b.statusName = source.readString();
			b.productId = source.readString();
			b.serverTime = source.readString();
			b.useStartTime = source.readString();
			b.unableTime = source.readString();
			b.useEndTime = source.readString();
			// One array is reused for all five flags; each read overwrites array[0] before it is
			// copied into its field.
			boolean[] array = new boolean[1];
			source.readBooleanArray(array);
			b.isRecommend = array[0];
			source.readBooleanArray(array);
			b.confirmation = array[0];
			source.readBooleanArray(array);
			b.payment = array[0];
			source.readBooleanArray(array);
			b.hasRoom = array[0];
			source.readBooleanArray(array);
			b.isCancel = array[0];
			
			// readStringList fills a list that already exists, so fresh lists are made first.
			// After unparceling, both lists are therefore never null.
			b.picList = new ArrayList<String>();
			source.readStringList(b.picList);

			b.realName = new ArrayList<String>();
			source.readStringList(b.realName);

			// Bean's own class loader is passed so the nested object's class can be resolved when
			// it is read.
			b.reserveInfo = source.readParcelable(Bean.class.getClassLoader());
			return b;
		}

		@Override
		public Bean[] newArray(int size) {
			return new Bean[size];
		}
	};
}
