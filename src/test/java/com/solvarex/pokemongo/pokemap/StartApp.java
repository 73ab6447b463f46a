/*
 * Launches MainActivity and its location service with no permissions granted, lets about 200 ms of
 * posted work run, then prints the visible text of the screen and of any dialog on top. Both are
 * also drawn into one bitmap, with the dialog dimmed over and centred as on a phone, and saved as
 * target/screen.png for a person to look at.
 */
package com.solvarex.pokemongo.pokemap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvarex.pokemongo.pokemap.services.LocationUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/** The app's start, as the phone does it: run with mvn test -Dtest=StartApp (not one of the tests). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent service = shadowOf(activity).getNextStartedService();
        // Robolectric only records startService, so the service is created and started here from
        // the recorded Intent.
        Robolectric.buildService(LocationUpdateService.class, service).create().startCommand(0, 1);
        // Twenty 10 ms sleeps, each followed by draining the main looper, give background threads
        // about 200 ms to post back.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen:");
        print(screen);
        // Sized to the decor view; under NATIVE graphics mode the draw calls below really render
        // into this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top:");
            View top = dialog.getWindow().getDecorView();
            print(top);
            // Alpha 0x99 of 0xFF is 60% opaque black, dimming the screen behind the dialog.
            canvas.drawColor(0x99000000);
            // Centres the dialog: a 1080 px wide screen and a 900 px wide dialog give an x offset
            // of 90.
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // target/ is relative to the working directory, the project root when run through Maven.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/screen.png");
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // left out.
        if (!view.isShown()) return;
        // Text wins over the content description; views with neither print nothing but their
        // children are still walked.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
