package io.vrp.intelligentrouting.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/*
 Decodes images sampled down to thumbnail size.
 */
public class ImageUtils {

    /*longest side, in pixels, that a sampled image keeps at least*/
    private static final int REQUIRED_SIZE = 256;

    public static Bitmap getSampleBitmapFromFile(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        sampleOptions.inSampleSize = calculateInSampleSize(options);
        return BitmapFactory.decodeFile(file.getAbsolutePath(), sampleOptions);
    }

    /**
     * The largest power of two that keeps both sides of the image at REQUIRED_SIZE or more.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options) {
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= REQUIRED_SIZE
                && options.outHeight / (inSampleSize * 2) >= REQUIRED_SIZE) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
