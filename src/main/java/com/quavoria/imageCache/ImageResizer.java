package com.quavoria.imageCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * An ImageWorker that decodes images scaled down close to a requested size, to save memory.
 */
public abstract class ImageResizer extends ImageWorker {
    private static final String TAG = "ImageResizer";
    /**
     * The image header must be read within these 16 MB, or reset fails.
     */
    private static final int MARK_LIMIT = 1024 * 1024 * 16;

    protected int mImageWidth;
    protected int mImageHeight;

    public ImageResizer(Context context, int imageWidth, int imageHeight) {
        super(context);
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    public ImageResizer(Context context, int imageSize) {
        this(context, imageSize, imageSize);
    }

    /**
     * Decodes a stream to a bitmap at least reqWidth x reqHeight where the image allows. The
     * stream must support mark/reset, since it is read twice: once for the size, once for the
     * pixels.
     */
    public static Bitmap decodeSampledBitmapFromStream(InputStream is, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Marks the start so the pixel pass rereads from the beginning. A stream without mark
        // support fails reset, and null is returned.
        is.mark(MARK_LIMIT);
        BitmapFactory.decodeStream(is, null, options);
        try {
            is.reset();
        } catch (IOException e) {
            Log.e(TAG, "decodeSampledBitmapFromStream - " + e);
            return null;
        }

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeStream(is, null, options);
    }

    /**
     * The largest power of two that keeps both sides at or above the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // A zero or negative requested side means no scaling.
        if (reqWidth > 0 && reqHeight > 0) {
            // For example, 2000x1500 with a request of 400x300: halving gives 1000x750 and then
            // 500x375. The next step, 250x187, is too small, so the result is 4.
            while ((height / (inSampleSize * 2)) >= reqHeight && (width / (inSampleSize * 2)) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
