/*
 * Contract for a pull-to-refresh header drawn straight onto a canvas. The owner moves it through
 * the six state constants with stateChange, which may carry a message. It then calls draw with a
 * position, height and offset, and reads back the height and state, for example to tell success
 * from failure.
 */
package com.zenrotro.xtravel.ui.view.zrc.widget;

import android.content.Context;
import android.graphics.Canvas;

/**
 * 头部view实现此接口
 * 
 */

public interface Headable {
	
	public static final int STATE_REST = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_SUCCESS = 2;
	public static final int STATE_FAIL = 3;
	public static final int STATE_PULL = 4;
	public static final int STATE_RELEASE = 5;
	
	/**
	 * 设置当前状态，实现类经需要重画刷新
	 */
	public void stateChange(int state,String message);
	
	/**
	 * 画头部
	 * @return 本次操作是否导致view当前的状态发生变化
	 */
	public boolean draw(Canvas canvas,int x,int y,int height, int offset);
	
	/**
	 * 得到当前的高度
	 */
	public int getHeight();
	
	/**
	 * 得到当前的状态，更多的时候给外部判断是成功还是失败用
	 */
	public int getState();
	
	/**
	 * 当view的状态为成功/失败时，用其他方式提示结果，
	 * 注意过段时间后状态会被系统置为STATE_REST状态，即隐藏
	 * @param state 显示状态
	 * @param context 参数
	 */
	public void toastResultInOtherWay(Context context,int state);

}
