package com.quavoria.imageCache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads bitmaps into ImageViews: from the memory cache at once, otherwise from the disk cache or
 * processBitmap on a background executor, then shown on the main thread. A load started for a
 * recycled ImageView replaces the earlier one.
 */
public abstract class ImageWorker {
    private static final String TAG = "ImageWorker";

    /**
     * Shared by all workers. Cache flush and close run here too, alongside loads; ImageCache's
     * disk lock keeps those apart.
     */
    private static final Executor IMAGE_EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    private ImageCache mImageCache;
    private Bitmap mLoadingBitmap;
    /**
     * Set on the main thread and read by background tasks.
     */
    private volatile boolean mExitTasksEarly = false;
    // Which load each ImageView is waiting for; only touched on the main thread.
    private final Map<ImageView, BitmapWorkerTask> mPendingTasks = new WeakHashMap<ImageView, BitmapWorkerTask>();

    protected Resources mResources;

    public interface OnCloseCacheListener {
        public void onCacheClosed();
    }

    protected ImageWorker(Context context) {
        mResources = context.getResources();
    }

    /**
     * Shows the image for data (a URL, a path or a content URI) in imageView with overlay drawn
     * on top, and the loading image until it is there.
     */
    public void loadImage(Object data, ImageView imageView, Drawable overlay) {
        loadImage(data, imageView, overlay, mLoadingBitmap);
    }

    public void loadImage(Object data, ImageView imageView, Drawable overlay, Bitmap loadingBitmap) {
        if (data == null) {
            // Cancels any earlier load so it cannot later cover the placeholder.
            cancelWork(imageView);
            imageView.setImageDrawable(withOverlay(loadingDrawable(loadingBitmap), overlay));
            return;
        }

        // The same string keys both the memory and the disk cache.
        final String key = String.valueOf(data);
        Bitmap bitmap = null;
        if (mImageCache != null) {
            bitmap = mImageCache.getBitmapFromMemCache(key);
        }

        if (bitmap != null) {
            // A load for an older key would otherwise replace this bitmap when it finished.
            cancelWork(imageView);
            imageView.setImageDrawable(withOverlay(new BitmapDrawable(mResources, bitmap), overlay));
        } else if (cancelPotentialWork(key, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(data, key, imageView, overlay);
            // Registered before starting, so the next call for this view sees it and onPostExecute
            // accepts it.
            mPendingTasks.put(imageView, task);
            imageView.setImageDrawable(withOverlay(loadingDrawable(loadingBitmap), overlay));
            task.executeOnExecutor(IMAGE_EXECUTOR);
        }
    }

    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.findOrCreateCache(fragmentManager, cacheParams);
    }

    /**
     * While set, running loads stop before doing more work and show nothing.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
    }

    public void flushCache() {
        // Queued on the same executor as image loads, so it waits behind them.
        new CacheTask(CacheTask.FLUSH, null).executeOnExecutor(IMAGE_EXECUTOR);
    }

    public void closeCache(OnCloseCacheListener listener) {
        new CacheTask(CacheTask.CLOSE, listener).executeOnExecutor(IMAGE_EXECUTOR);
    }

    /**
     * Forgets the image stored under key (the string of the loaded data), in memory and on disk.
     */
    public void removeFromCache(String key) {
        if (mImageCache != null) {
            mImageCache.remove(key);
        }
    }

    /**
     * Makes the bitmap for data; runs on a background thread. Null when it cannot be had.
     */
    protected abstract Bitmap processBitmap(Object data);

    private Drawable loadingDrawable(Bitmap loadingBitmap) {
        return loadingBitmap != null ? new BitmapDrawable(mResources, loadingBitmap) : null;
    }

    private Drawable withOverlay(Drawable image, Drawable overlay) {
        if (overlay == null) {
            return image;
        }
        // Callers share one overlay among many views, so each view gets its own copy.
        Drawable.ConstantState state = overlay.getConstantState();
        // A drawable without a constant state cannot be copied and is shared as is.
        Drawable overlayCopy = state != null ? state.newDrawable(mResources) : overlay;
        if (image == null) {
            return overlayCopy;
        }
        // Later layers draw on top, so the overlay covers the image.
        return new LayerDrawable(new Drawable[] { image, overlayCopy });
    }

    private void cancelWork(ImageView imageView) {
        final BitmapWorkerTask task = mPendingTasks.remove(imageView);
        if (task != null) {
            // Interrupts the worker if it is running. A cancelled AsyncTask gets onCancelled
            // instead of onPostExecute, so it never sets an image.
            task.cancel(true);
        }
    }

    /**
     * False when imageView is already waiting for key; otherwise cancels its other load.
     */
    private boolean cancelPotentialWork(String key, ImageView imageView) {
        final BitmapWorkerTask task = mPendingTasks.get(imageView);
        if (task != null) {
            if (key.equals(task.key)) {
                return false;
            }
            cancelWork(imageView);
        }
        return true;
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final Object data;
        private final String key;
        private final WeakReference<ImageView> imageViewReference;
        private final Drawable overlay;

        public BitmapWorkerTask(Object data, String key, ImageView imageView, Drawable overlay) {
            this.data = data;
            this.key = key;
            this.imageViewReference = new WeakReference<ImageView>(imageView);
            this.overlay = overlay;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;

            if (mImageCache != null && !isCancelled() && !mExitTasksEarly) {
                bitmap = mImageCache.getBitmapFromDiskCache(key);
            }

            if (bitmap == null && !isCancelled() && !mExitTasksEarly) {
                bitmap = processBitmap(data);
            }

            // Even a task cancelled after producing a bitmap still stores it in the cache.
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToCache(key, bitmap);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            final ImageView imageView = imageViewReference.get();
            // Only the task still registered for the view may set it. A reused view now waiting
            // for another key drops this result.
            if (imageView == null || mPendingTasks.get(imageView) != this) {
                return;
            }
            mPendingTasks.remove(imageView);
            // While exiting early, the bitmap is cached but not shown.
            if (bitmap != null && !mExitTasksEarly) {
                imageView.setImageDrawable(withOverlay(new BitmapDrawable(mResources, bitmap), overlay));
            }
        }
    }

    private class CacheTask extends AsyncTask<Void, Void, Void> {
        static final int FLUSH = 1;
        static final int CLOSE = 2;

        private final int what;
        private final OnCloseCacheListener listener;

        CacheTask(int what, OnCloseCacheListener listener) {
            this.what = what;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Null before addImageCache or after a close.
            if (mImageCache != null) {
                switch (what) {
                    case FLUSH:
                        mImageCache.flush();
                        break;
                    case CLOSE:
                        mImageCache.close();
                        break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (what == CLOSE) {
                // Runs on the main thread after close finished. Later loads then skip the cache
                // entirely.
                mImageCache = null;
                if (listener != null) {
                    listener.onCacheClosed();
                }
            }
        }
    }
}
