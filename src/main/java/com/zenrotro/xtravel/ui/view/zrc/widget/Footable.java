package com.zenrotro.xtravel.ui.view.zrc.widget;

import android.graphics.Canvas;

/**
 * 底部View要实现此接口
 * 
 */

public interface Footable {
	/**
	 * 画底部
	 * 
	 * @return 如果正在加载，则绘画完之后返回true，让系统去自动刷新；否则一定返回false，即不值得刷新
	 */
	public boolean draw(Canvas canvas, int x, int y, int height, int offset);

	/**
	 * 获得高度
	 */
	public int getHeight();

}
