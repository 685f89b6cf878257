/*
 * Shares a hotel from its detail screen through the share popup, step by step. It taps share
 * before the detail has loaded, then shares to Weibo with the sign-in refused and again with a
 * grant set on SsoHandler. It then tests the Weibo text screen's 140-character limit and its send,
 * and a product sent before its picture. It ends with WeChat to a friend and to Moments. The SDK
 * classes are read back through static accessors for the last status, picture or request. The
 * steps therefore depend on this order and on share() idling the looper after each button.
 */
package com.zenrotro.xtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.zenrotro.xtravel.ui.HotelInfoActivity;
import com.zenrotro.xtravel.ui.InputSinaActivity;
import com.zenrotro.xtravel.util.Bean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** Share a hotel to Weibo (sign-in cancelled, then granted: the 140-character text screen sends) and to WeChat. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTest {

    /**
     * The share text expected for hotel 1: its description, its name, its share link and an
     * account mention. The counter on the text screen is derived from its length.
     */
    private static final String TEXT = "这个酒店很赞！大唐芙蓉园畔的一方静庐 西安曲江隐庐酒店 "
            + "http://m.travel.example/share/hotel?hotel_id=1  @示例账号";

    @Test
    public void shareAHotelToWeiboAndWeChat() {
        Harness.server();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HotelInfoActivity.class).putExtra("id", "1");
        // the share tapped before the detail has come does nothing
        System.setProperty("xtravel.server", "http://127.0.0.1:1");
        shadowOf(Robolectric.buildActivity(HotelInfoActivity.class, intent).setup().get())
                .clickMenuItem(R.id.activity_hotel_menu_share);
        // Harness.server() is called again before the second activity, which then does load the
        // detail, as the wait below confirms.
        Harness.server();
        HotelInfoActivity hotel = Robolectric.buildActivity(HotelInfoActivity.class, intent).setup().get();
        Harness.idleUntil("the hotel detail", () -> hotel.findViewById(android.R.id.list) != null);
        ImageView cover = (ImageView) hotel.findViewById(R.id.activity_hotel_info_pic);
        // Every share below happens after the cover drawable is set, because the Weibo and WeChat
        // checks expect a picture or thumbnail.
        Harness.idleUntil("the cover", () -> cover.getDrawable() != null);

        // Weibo: the sign-in is cancelled
        share(hotel, R.id.window_layout_share_sina_btn);
        assertEquals("取消授权", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(hotel).getNextStartedActivity());

        // Weibo with a grant: the text screen
        Bundle grant = new Bundle();
        grant.putString("access_token", "2.00weibo");
        grant.putString("expires_in", "3600");
        grant.putString("uid", "42");
        // The grant is static, so it is cleared in finally to keep it out of the later shares.
        SsoHandler.setGrant(grant);
        try {
            share(hotel, R.id.window_layout_share_sina_btn);
        } finally {
            SsoHandler.setGrant(null);
        }
        Intent next = shadowOf(hotel).getNextStartedActivity();
        assertEquals(InputSinaActivity.class.getName(), next.getComponent().getClassName());
        InputSinaActivity input = Robolectric.buildActivity(InputSinaActivity.class, next).setup().get();
        EditText text = (EditText) input.findViewById(R.id.activity_input_sina_input);
        TextView hint = (TextView) input.findViewById(R.id.activity_input_sina_input_hint);
        assertEquals(TEXT, text.getText().toString());
        // The counter shows 140 minus the current length. For example, a 60-character text shows
        // 80 left.
        assertEquals("还可以输入" + (140 - TEXT.length()) + "个字", hint.getText().toString());
        // Inserting one character at a time at the cursor fills the text to exactly 140, since a
        // single character fits whenever any room is left.
        while (text.length() < 140) {
            text.getText().insert(text.getSelectionStart(), "好");
        }
        assertEquals("还可以输入0个字", hint.getText().toString());
        // a two-character word at the limit is refused whole, the cursor stays where it was typed
        ShadowToast.reset();
        int cursor = text.getSelectionStart();
        // Two characters with no room left are refused whole with a toast, not cut to fit. The
        // length stays 140 and the cursor does not move.
        text.getText().insert(cursor, "多多");
        assertEquals("已经不能输入了", ShadowToast.getTextOfLatestToast());
        assertEquals(140, text.length());
        assertEquals(cursor, text.getSelectionStart());
        String typed = text.getText().toString();
        assertFalse(typed, typed.contains("多"));
        // The fill went in at the screen's cursor, which sat before the trailing space and
        // mention, so the text still ends with them.
        assertTrue(typed, typed.endsWith("好 @示例账号"));
        ImageView picture = (ImageView) input.findViewById(R.id.activity_input_sina_pic);
        // Send waits for the picture to show, so the status is posted with a picture.
        Harness.idleUntil("the shared picture", () -> picture.getDrawable() != null);
        shadowOf(input).clickMenuItem(R.id.action_send);
        assertEquals(typed, StatusesAPI.getLastStatus());
        assertNotNull(StatusesAPI.getLastPic());
        assertTrue(input.isFinishing());
        // A product's text sent before its picture has come (this one is missing): the text goes alone.
        Bean product = new Bean();
        product.id = "2002";
        product.name = "华山脚下温泉1晚";
        product.pic = "https://img.travel.example/pic/product2002_share.png";
        InputSinaActivity early = Robolectric.buildActivity(InputSinaActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                InputSinaActivity.class).putExtra("bean", product).putExtra("type", "product")).setup().get();
        shadowOf(early).clickMenuItem(R.id.action_send);
        assertTrue(StatusesAPI.getLastStatus().startsWith("这个超实惠！华山脚下温泉1晚 "));
        assertNull(StatusesAPI.getLastPic());
        assertTrue(early.isFinishing());

        // WeChat: a friend, then Moments
        share(hotel, R.id.window_layout_share_friend_btn);
        SendMessageToWX.Req friend = WXAPIFactory.getLastRequest();
        assertEquals(SendMessageToWX.Req.WXSceneSession, friend.scene);
        assertEquals("西安曲江隐庐酒店", friend.message.title);
        assertEquals("大唐芙蓉园畔的一方静庐", friend.message.description);
        assertEquals("http://m.hotelguide.example/share/hotel?hotel_id=1",
                ((WXWebpageObject) friend.message.mediaObject).webpageUrl);
        assertNotNull(friend.message.thumbData);
        share(hotel, R.id.window_layout_share_wechat_btn);
        SendMessageToWX.Req moments = WXAPIFactory.getLastRequest();
        // Each share builds a new request, checked by identity, so the Moments checks cannot pass
        // on the friend request left behind.
        assertNotSame(friend, moments);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
        assertEquals("西安曲江隐庐酒店", moments.message.title);
    }

    /** The share menu item, then a button of the share window. */
    private static void share(HotelInfoActivity hotel, int button) {
        // Opens the popup from the menu item and taps one of its buttons. The tap must close the
        // popup, and the main looper is idled so work the button posted has run before the caller
        // checks.
        shadowOf(hotel).clickMenuItem(R.id.activity_hotel_menu_share);
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        window.getContentView().findViewById(button).performClick();
        assertFalse(window.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
