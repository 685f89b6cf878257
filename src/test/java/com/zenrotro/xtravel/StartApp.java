/*
 * Launches MainActivity with a launcher intent against the backend from Harness. It waits until
 * the home list holds rows besides its headers and footers, then lets two seconds pass for
 * pictures. It then lays the window out at 480 by 800 pixels, prints every text found in it and
 * draws it into a PNG file. Native graphics mode is what lets the canvas produce real pixels.
 */
package com.zenrotro.xtravel;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: runs the backend stand-in, points the app at it, starts MainActivity as the launcher
 * would, prints the texts on screen and saves a picture of it to target/screens/main.png.
 * Run with {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in: " + Harness.server().url());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.fragment_choice_lv);
        Harness.idleUntil("the home list", () -> list.getAdapter() != null
                && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // Waits on wall-clock time, not on a view state: idleUntil keeps polling until two seconds
        // have passed, giving picture loads time to finish.
        long picturesLoaded = System.currentTimeMillis() + 2000;
        Harness.idleUntil("the pictures", () -> System.currentTimeMillis() > picturesLoaded);

        View decor = activity.getWindow().getDecorView();
        // Measuring and laying out the decor view at exactly 480 by 800 sets the size that the
        // bitmap below has to match.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        for (String text : Harness.texts(decor)) {
            System.out.println(text);
        }
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File file = new File("target/screens/main.png");
        // Creates the screens directory if needed. The assertion fails the test when the directory
        // can be neither found nor made.
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }
}
