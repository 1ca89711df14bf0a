/*
 * Starts StandInServer, then builds and resumes MainActivity and runs the main looper's pending
 * tasks. It then draws the window's decor view into a bitmap and walks the same view tree for its
 * texts. The server is stopped at the end.
 */
package com.appyet;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import standin.StandInServer;

/**
 * The program's start here: runs MainActivity under Robolectric, with the stand-in server of stubs/
 * running, and leaves what its screen shows in
 * target/screen.png and target/screen.txt (the visible texts, then the options menu).
 * Run by the README's start command (mvn test -Dtest=Start); it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Idling runs what was posted to the main thread during setup, so layout and data posted
        // there are in the drawing; background work is not waited for.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // At hdpi a dp is 1.5 pixels, so the 360dp by 640dp screen of @Config makes a bitmap of
        // about 540 by 960 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 does not change the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter("target/screen.txt", "UTF-8")) {
            printTexts(root, out);
            out.println("Options menu:");
            Menu menu = shadowOf(activity).getOptionsMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    out.println("  " + menu.getItem(i).getTitle());
                }
            }
        }
        StandInServer.stop();
        System.out.println("Screen: " + new File("target/screen.png").getAbsolutePath() + ", texts: "
                + new File("target/screen.txt").getAbsolutePath());
    }

    private static void printTexts(View view, PrintWriter out) {
        // isShown is false when the view or any ancestor is not visible, so the whole subtree of a
        // hidden group is skipped.
        if (!view.isShown()) {
            return;
        }
        // Texts come out in depth-first order, parents before children, and empty ones print
        // nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
