/*
 * Draws every visible, attached window root onto one ARGB bitmap sized to the activity's decor
 * view, each at its on-screen offset, so dialogs and popups land over the activity. The result is
 * written as a PNG named after the caller's name under target/screenshots, relative to the working
 * directory, and the file is returned.
 */
package io.vrp.intelligentrouting;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * PNG of every visible window (activity, dialogs, popups) under target/screenshots.
 * Needs @GraphicsMode(GraphicsMode.Mode.NATIVE).
 */
public final class Screenshots {
    private Screenshots() {
    }

    public static File screen(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] at = new int[2];
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Hidden, zero-width or detached roots are skipped, so closed dialogs and unlaid
            // windows leave no blank patch.
            if (root.getVisibility() != View.VISIBLE || root.getWidth() == 0 || !root.isAttachedToWindow()) {
                continue;
            }
            root.getLocationOnScreen(at);
            // Saving and restoring around the translate makes each root start from the
            // untranslated canvas rather than adding up earlier offsets.
            int save = canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File out = new File(dir, name + ".png");
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
