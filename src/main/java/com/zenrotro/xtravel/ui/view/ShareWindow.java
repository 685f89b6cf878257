/*
 * Builds a full-width, content-high popup with three share buttons and a semi-transparent
 * backdrop; the caller chooses where to show it.
 */
package com.zenrotro.xtravel.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.zenrotro.xtravel.R;

public class ShareWindow extends PopupWindow {

    public ShareWindow(Context context, View.OnClickListener onClickListener) {
        super(context);

        View view = LayoutInflater.from(context).inflate(R.layout.window_layout_share, null);

        // All three buttons share the one listener passed in, so it receives the clicked view and
        // must tell the buttons apart by view id.
        view.findViewById(R.id.window_layout_share_sina_btn).setOnClickListener(onClickListener);

        view.findViewById(R.id.window_layout_share_friend_btn).setOnClickListener(onClickListener);

        view.findViewById(R.id.window_layout_share_wechat_btn).setOnClickListener(onClickListener);

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.Share_Window_Style);
        setBackgroundDrawable(new ColorDrawable(0xb0000000));
    }
}
