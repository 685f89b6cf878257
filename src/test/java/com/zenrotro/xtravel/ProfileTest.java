/*
 * Drives the profile screen of a newly registered, signed-in account through each edit it offers,
 * and checks every change both on screen and in the account record the fake server holds. One test
 * walks through the avatar (camera, then gallery, each through the cropper), the nickname, the
 * gender and the home city in that order. Later steps rely on state left by earlier ones: for
 * example, the second avatar is compared against the first upload. The static helpers wrap
 * main-looper idling, dialog lookup and the start-for-result handshake. openCities only peeks at
 * the city screen's request, so that deliver can later consume it when handing the picked city
 * back.
 */
package com.zenrotro.xtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrotro.xtravel.ui.LongLiveActivity;
import com.zenrotro.xtravel.ui.PersonDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The profile (avatar, nickname, gender, home city picked in LongLiveActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {

    /**
     * account() looks up the server's record by this number, and the profile shows it masked to
     * its first three and last four digits.
     */
    private static final String PHONE = "13730000010";

    /**
     * Runs everything queued on the main looper, so work the screens posted there has finished
     * before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the view, idles, then returns the AlertDialog shown last; if the click opened none,
     * an older dialog or null comes back instead.
     */
    private static AlertDialog tapForDialog(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * which is one of the DialogInterface.BUTTON_ constants; the idle lets the button's handler
     * and anything it posts run.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /**
     * The waits below call this again on every check instead of keeping one map, so each check
     * sees the record as it stands at that moment.
     */
    private Map<String, Object> account() {
        return Harness.server().user(PHONE);
    }

    @Test
    public void editProfile() throws Exception {
        Harness.newUser(PHONE, "pass1234");
        Harness.signIn(PHONE);
        // Set before the screen starts; the city list later shows this located city as its first
        // row.
        XTravel.putAddressData("西安市", "108.94", "34.34");
        PersonDetailActivity profile = Robolectric.buildActivity(PersonDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonDetailActivity.class)).setup().get();
        ShadowActivity shadow = shadowOf(profile);
        List<String> texts = Harness.texts(profile.findViewById(android.R.id.content));
        // These are the placeholder texts of the unset nickname, gender and city, and the phone
        // masked as 137****0010.
        assertTrue(texts.containsAll(Arrays.asList("未填写", "保密", "未设置", "137****0010")));

        // avatar: the camera writes its picture to the file asked for, the cropper hands back a bitmap
        tapForDialog(profile, R.id.activity_persondetail_head);
        // Chooser item 1 starts the camera; item 0, used further down, starts the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The screen chooses where the camera must write, and the test acts as the camera, writing
        // a 640x480 JPEG to that path after creating its folder.
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(photo)) {
            picture(640, 480).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // receiveResult runs the screen's result handling at once, so storage must already read as
        // mounted before it is called.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The cropper must be given the file that the camera wrote.
        assertEquals(Uri.fromFile(photo), crop.intent.getData());
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture(100, 100)));
        ImageView head = (ImageView) profile.findViewById(R.id.activity_persondetail_iv_head);
        // Kept so the locally set picture can be told apart from the one loaded later from the
        // uploaded avatar.
        Drawable cropped = head.getDrawable();
        // The account's avatar starts as an empty string, so any other value means the upload
        // reached the server.
        Harness.idleUntil("avatar uploaded", () -> !"".equals(account().get("avatar")));
        String avatar = (String) account().get("avatar");
        Harness.idleUntil("avatar shown", () -> head.getDrawable() != cropped && head.getDrawable() instanceof BitmapDrawable);
        assertEquals(avatar, XTravel.getUserData().getAvatar());
        Bitmap shown = ((BitmapDrawable) head.getDrawable()).getBitmap();
        assertEquals(100, shown.getWidth());
        // The source colour's blue is 0xcc (204), and the tolerance of 8 absorbs JPEG rounding;
        // together with the width of 100, this shows the cropped bitmap went up, not the 640x480
        // photo.
        assertEquals(0xcc, Color.blue(shown.getPixel(50, 50)), 8); // the picture taken

        // a gallery picture: its cropped copy goes up, the picked file stays as it was
        File picked = new File(photo.getParentFile(), "gallery.jpg");
        try (OutputStream out = new FileOutputStream(picked)) {
            picture(640, 480).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The length is recorded so the step can end by showing the picked file was not
        // overwritten.
        long size = picked.length();
        Uri image = Uri.parse("content://gallery/images/7");
        // Every column maps to index 0 and every string read returns the picked file's path, so
        // any lookup of a path for this content URI resolves to gallery.jpg.
        shadowOf(profile.getContentResolver()).setCursor(image, new BaseCursor() { // the picked file's row
            @Override
            public int getColumnIndexOrThrow(String column) {
                return 0;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return picked.getPath();
            }
        });
        tapForDialog(profile, R.id.activity_persondetail_head);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(image));
        crop = shadow.getNextStartedActivityForResult();
        // Gallery pictures reach the cropper by their content URI, not by a file path.
        assertEquals(image, crop.intent.getData());
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture(100, 100)));
        // Any avatar different from the first upload shows that the second one arrived.
        Harness.idleUntil("gallery avatar uploaded", () -> !avatar.equals(account().get("avatar")));
        assertEquals(size, picked.length());
        // The target's parent is a regular file, so nothing can be created there; the helper is
        // expected to return false rather than throw.
        assertFalse(PersonDetailActivity.saveBitmap2file(shown, new File(picked, "no.jpg").getPath()));

        // nickname: empty and over-long are refused and the dialog stays
        AlertDialog nickname = tapForDialog(profile, R.id.activity_persondetail_nickname);
        EditText name = (EditText) nickname.findViewById(R.id.etUserName);
        // A lone space is expected to count as empty.
        name.setText(" ");
        press(nickname, DialogInterface.BUTTON_POSITIVE);
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        // The dialog is still attached after a refusal, so the same field can be edited and
        // submitted again.
        assertTrue(nickname.getWindow().getDecorView().isAttachedToWindow());
        // Sixteen characters, one more than the 15 the toast allows.
        name.setText("一二三四五六七八九十一二三四五六");
        press(nickname, DialogInterface.BUTTON_POSITIVE);
        assertEquals("昵称不能超过15个字符", ShadowToast.getTextOfLatestToast());
        assertTrue(nickname.getWindow().getDecorView().isAttachedToWindow());
        name.setText("山间旅人");
        press(nickname, DialogInterface.BUTTON_POSITIVE);
        TextView nicknameTv = (TextView) profile.findViewById(R.id.activity_persondetail_tv_nickname);
        Harness.idleUntil("nickname", () -> "山间旅人".equals(nicknameTv.getText().toString()));
        // Only a valid name dismisses the dialog.
        assertTrue(!nickname.getWindow().getDecorView().isAttachedToWindow());
        assertEquals("山间旅人", account().get("nickname"));

        // gender
        AlertDialog gender = tapForDialog(profile, R.id.activity_persondetail_gender);
        // Item 0 is expected to show as 男 and to reach the server as that same string.
        shadowOf(gender).clickOnItem(0);
        press(gender, DialogInterface.BUTTON_POSITIVE);
        TextView genderTv = (TextView) profile.findViewById(R.id.activity_persondetail_tv_gender);
        Harness.idleUntil("gender", () -> "男".equals(genderTv.getText().toString()));
        assertEquals("男", account().get("gender"));

        // home city: search first, then the history and the located city's header
        TextView cityTv = (TextView) profile.findViewById(R.id.activity_persondetail_tv_address);
        LongLiveActivity cities = openCities(profile);
        ListView list = (ListView) cities.findViewById(R.id.activity_longlive_lv);
        // The located city set at the start heads the list.
        assertEquals("西安市", ((TextView) list.getChildAt(0).findViewById(R.id.city_name)).getText().toString());
        View bar = cities.findViewById(R.id.activity_longlive_bar);
        // Aims at the middle of the 24th of 26 equal bands along the index bar; for a height of
        // 520 that is y = 470. The list is then expected to scroll so that a row headed X comes
        // first.
        float y = bar.getHeight() * 23.5f / 26; // "X"
        bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        idle();
        assertEquals("X", ((TextView) list.getChildAt(0).findViewById(R.id.city_head)).getText().toString());

        EditText search = openSearch(cities);
        TextView hint = (TextView) cities.findViewById(R.id.activity_longlive_nohistory);
        // With no history yet, the hint shows its no-history text.
        assertEquals("暂无搜索历史", hint.getText().toString());
        assertEquals(View.VISIBLE, hint.getVisibility());
        search.setText("喀");
        idle();
        // A character that matches nothing switches the same hint to its no-match text.
        assertEquals("无匹配数据", hint.getText().toString());
        search.setText("宁");
        idle();
        ListView found = (ListView) cities.findViewById(R.id.activity_longlive_lv_search);
        // rows reads only laid-out children, so all three matches must fit on screen; the order
        // asserted is the list's own order.
        assertEquals(Arrays.asList("宁波市", "南宁市", "西宁市"), rows(found));
        pick(found, "南宁市");
        deliver(profile, cities);
        Harness.idleUntil("city", () -> "南宁市".equals(cityTv.getText().toString()));
        // The server stores the picked city's code, not its name.
        assertEquals("450100", account().get("city_code"));

        cities = openCities(profile);
        openSearch(cities);
        ListView history = (ListView) cities.findViewById(R.id.activity_longlive_lv_history);
        assertEquals(View.VISIBLE, history.getVisibility());
        // The earlier pick is now the only search-history entry.
        assertEquals(Arrays.asList("南宁市"), rows(history));
        // Back first closes the search while the activity stays open, so the plain list shows
        // again.
        cities.onBackPressed(); // closes the search
        idle();
        list = (ListView) cities.findViewById(R.id.activity_longlive_lv);
        // Row 0 is still the located city, and choosing it sets the home city back.
        list.getChildAt(0).findViewById(R.id.city_name).performClick();
        deliver(profile, cities);
        Harness.idleUntil("city", () -> "西安市".equals(cityTv.getText().toString()));
        assertEquals("610100", account().get("city_code"));
    }

    /**
     * A bitmap filled with one colour, so any pixel of a scaled or recompressed copy should keep
     * about the same channels.
     */
    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x33, 0x66, 0xcc));
        return bitmap;
    }

    private static LongLiveActivity openCities(PersonDetailActivity profile) {
        profile.findViewById(R.id.activity_persondetail_address).performClick();
        // Peeking leaves the request queued, so deliver can take it later and match the result to
        // it; consuming it here would leave deliver nothing to answer.
        Intent next = shadowOf(profile).peekNextStartedActivityForResult().intent;
        assertEquals(LongLiveActivity.class.getName(), next.getComponent().getClassName());
        LongLiveActivity cities = Robolectric.buildActivity(LongLiveActivity.class, next).setup().get();
        // Setup may post work, so the list is given a chance to fill before it is returned.
        idle();
        return cities;
    }

    /** Taps the search item, then the search icon of its SearchView; gives the query field. */
    private static EditText openSearch(LongLiveActivity cities) {
        View decor = cities.getWindow().getDecorView();
        decor.findViewById(R.id.menu_search).performClick();
        idle();
        decor.findViewById(cities.getResources().getIdentifier("android:id/search_button", null, null)).performClick();
        idle();
        return (EditText) decor.findViewById(cities.getResources().getIdentifier("android:id/search_src_text", null, null));
    }

    /**
     * Only children currently laid out are read, so rows scrolled off screen are missing; children
     * without a city_name view are skipped.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.city_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static void pick(ListView list, String city) {
        // If the city is not among the visible rows, indexOf gives -1, getChildAt(-1) returns
        // null, and the click fails with a NullPointerException.
        list.getChildAt(rows(list).indexOf(city)).findViewById(R.id.city_name).performClick();
    }

    /** Hands LongLiveActivity's result back to the profile, as the system does when it finishes. */
    private static void deliver(PersonDetailActivity profile, LongLiveActivity cities) {
        // The city screen must have closed itself with RESULT_OK before its result is handed on.
        assertTrue(cities.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cities).getResultCode());
        // Consumes the request that openCities only peeked at, and passes the city screen's own
        // result intent through unchanged.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(cities).getResultIntent());
    }
}
