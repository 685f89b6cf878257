/*
 * Answers whether the running device's SDK level is at least apiNo.
 */
package com.zenrotro.xtravel.ui.view.zrc.util;

import android.os.Build;

public class APIUtil {
	/**
	 * 判断终端是否属于该API及以上版本
	 * @param apiNo 需要支持的API版本号
	 * */
	public static boolean isSupport(int apiNo){
		return !(Build.VERSION.SDK_INT < apiNo);
	}
}
