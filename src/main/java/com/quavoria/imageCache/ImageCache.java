/*
 * Keeps bitmaps in an in-memory LRU cache measured in kilobytes and as compressed files in one
 * directory, both keyed by the data string; the file name is the key's hex MD5. findOrCreateCache
 * stores one instance in a retained, view-less fragment, so the same cache survives activity
 * recreation. addBitmapToCache writes both tiers, and each getter reads one tier. flush trims the
 * directory by deleting the oldest-modified files first; disk reads refresh a file's timestamp, so
 * that order tracks recent use. Every file operation runs under one lock object.
 */
package com.quavoria.imageCache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.LruCache;

import com.quavoria.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Holds bitmaps in a memory LRU cache and as files in a disk cache directory, keyed by the string
 * of the loaded data (usually its URL).
 */
public class ImageCache {
    private static final String TAG = "ImageCache";

    /**
     * In kilobytes because sizeOf reports kilobytes, and the LRU cache compares that total against
     * this maximum: 1024 * 5 = 5120 KB.
     */
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5; // 5MB, in KB
    /**
     * In bytes, since flush sums File.length values against it.
     */
    private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    private static final CompressFormat DEFAULT_COMPRESS_FORMAT = CompressFormat.JPEG;
    private static final int DEFAULT_COMPRESS_QUALITY = 70;

    private LruCache<String, Bitmap> mMemoryCache;
    private ImageCacheParams mCacheParams;
    /**
     * Held around every path lookup, write, read, delete and trim, so a flush never deletes a file
     * that is being written or decoded.
     */
    private final Object mDiskCacheLock = new Object();

    /**
     * Settings of a cache: where its files go and how much memory and disk it may use.
     */
    public static class ImageCacheParams {
        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
        public long diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
        public File diskCacheDir;
        public CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
        public int compressQuality = DEFAULT_COMPRESS_QUALITY;
        public boolean memoryCacheEnabled = true;
        public boolean diskCacheEnabled = true;

        public ImageCacheParams(File diskCacheDir) {
            this.diskCacheDir = diskCacheDir;
        }

        /**
         * Sizes the memory cache as a share (0.05 to 0.8) of the memory the app may use.
         */
        public void setMemCacheSizePercent(Context context, float percent) {
            if (percent < 0.05f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                        + "between 0.05 and 0.8 (inclusive)");
            }
            // getMemoryClass gives megabytes, so multiplying by 1024 yields kilobytes: with a 64
            // MB class and 0.25, 0.25 * 64 * 1024 = 16384 KB.
            memCacheSize = Math.round(percent * getMemoryClass(context) * 1024);
        }

        private static int getMemoryClass(Context context) {
            return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        }
    }

    private ImageCache(ImageCacheParams cacheParams) {
        init(cacheParams);
    }

    /**
     * Finds the cache kept by the retained fragment of this FragmentManager, or makes one, so the
     * cache outlives a configuration change.
     */
    public static ImageCache findOrCreateCache(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
        final RetainFragment mRetainFragment = findOrCreateRetainFragment(fragmentManager);

        ImageCache imageCache = (ImageCache) mRetainFragment.getObject();

        // Only the first call creates a cache; later calls return the stored one and ignore the
        // cacheParams passed in.
        if (imageCache == null) {
            imageCache = new ImageCache(cacheParams);
            mRetainFragment.setObject(imageCache);
        }

        return imageCache;
    }

    private void init(ImageCacheParams cacheParams) {
        mCacheParams = cacheParams;

        // When disabled, mMemoryCache stays null, and each memory-cache use below checks for null
        // first.
        if (mCacheParams.memoryCacheEnabled) {
            mMemoryCache = new LruCache<String, Bitmap>(mCacheParams.memCacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Kilobytes, to match the maximum; a bitmap under 1 KB still counts as 1, so
                    // no entry is free. A 100x100 ARGB_8888 bitmap is 40000 bytes, which counts as
                    // 39.
                    final int bitmapSize = getBitmapSize(bitmap) / 1024;
                    return bitmapSize == 0 ? 1 : bitmapSize;
                }
            };
        }
    }

    public void addBitmapToCache(String data, Bitmap bitmap) {
        if (data == null || bitmap == null) {
            return;
        }

        // An entry already present is kept, not replaced by the new bitmap.
        if (mMemoryCache != null && mMemoryCache.get(data) == null) {
            mMemoryCache.put(data, bitmap);
        }

        synchronized (mDiskCacheLock) {
            File file = getDiskCacheFile(data);
            // An existing file is never overwritten, so the first bitmap written for a key stays
            // on disk.
            if (file != null && !file.exists()) {
                // The directory is made on first use, off the main thread.
                file.getParentFile().mkdirs();
                OutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    bitmap.compress(mCacheParams.compressFormat, mCacheParams.compressQuality, out);
                } catch (final IOException e) {
                    Log.e(TAG, "addBitmapToCache - " + e);
                    // Removes a partly written file so a later disk read does not find it.
                    file.delete();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {}
                }
            }
        }
    }

    public Bitmap getBitmapFromMemCache(String data) {
        if (mMemoryCache != null) {
            return mMemoryCache.get(data);
        }
        return null;
    }

    /**
     * Reads a bitmap from the disk cache; does I/O, so not on the main thread.
     */
    public Bitmap getBitmapFromDiskCache(String data) {
        synchronized (mDiskCacheLock) {
            File file = getDiskCacheFile(data);
            if (file != null && file.exists()) {
                // decodeFile gives null for an unreadable file; then the timestamp is left alone
                // and null is returned.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) {
                    // Touched so the trimming in flush keeps recently used files.
                    file.setLastModified(System.currentTimeMillis());
                }
                return bitmap;
            }
        }
        return null;
    }

    public void remove(String data) {
        if (mMemoryCache != null) {
            mMemoryCache.remove(data);
        }
        synchronized (mDiskCacheLock) {
            File file = getDiskCacheFile(data);
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * Drops the least recently used files until the disk cache fits its size.
     */
    public void flush() {
        synchronized (mDiskCacheLock) {
            File[] files = listDiskCacheFiles();
            long total = 0;
            for (File file : files) {
                total += file.length();
            }
            // Returns before sorting when the directory already fits.
            if (total <= mCacheParams.diskCacheSize) {
                return;
            }
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // Ascending last-modified time puts the oldest files first. With 12 MB of
                    // files and a 10 MB limit, deleting a 3 MB oldest file leaves 9 MB, and the
                    // loop stops.
                    return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
                }
            });
            for (File file : files) {
                // Checked before each delete, so trimming stops as soon as the total fits.
                if (total <= mCacheParams.diskCacheSize) {
                    break;
                }
                total -= file.length();
                file.delete();
            }
        }
    }

    public void close() {
        // Trims the disk before evicting memory entries; files within the size limit remain for a
        // later session.
        flush();
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    private File getDiskCacheFile(String data) {
        // A null result makes add, get and remove skip the disk entirely.
        if (!mCacheParams.diskCacheEnabled || mCacheParams.diskCacheDir == null) {
            return null;
        }
        return new File(mCacheParams.diskCacheDir, hashKeyForDisk(data));
    }

    private File[] listDiskCacheFiles() {
        File[] files = null;
        if (mCacheParams.diskCacheDir != null) {
            files = mCacheParams.diskCacheDir.listFiles();
        }
        // listFiles returns null when the directory is missing or not a directory; the empty array
        // lets flush sum zero and return.
        return files != null ? files : new File[0];
    }

    /**
     * A file name for a key: the hex MD5 of the key, or its hash code when MD5 is unavailable.
     */
    public static String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same key gives the same name only
            // under the same charset.
            mDigest.update(key.getBytes());
            cacheKey = bytesToHexString(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Hash codes can collide, so two keys may then share one file.
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a negative byte into 0 to 255, and single digits get a leading zero:
            // -1 becomes "ff" and 10 becomes "0a". A 16-byte MD5 digest therefore always gives 32
            // characters.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    public static int getBitmapSize(Bitmap bitmap) {
        // getByteCount is only available from API 12; earlier versions multiply bytes per row by
        // the height.
        if (Utils.hasHoneycombMR1()) {
            return bitmap.getByteCount();
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public static boolean isExternalStorageRemovable() {
        if (Utils.hasGingerbread()) {
            return Environment.isExternalStorageRemovable();
        }
        // Before Gingerbread there is no query, so the storage is assumed removable.
        return true;
    }

    public static File getExternalCacheDir(Context context) {
        if (Utils.hasFroyo()) {
            return context.getExternalCacheDir();
        }

        // Builds the same per-package cache path that getExternalCacheDir returns on newer
        // versions.
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    private static RetainFragment findOrCreateRetainFragment(FragmentManager fm) {
        RetainFragment mRetainFragment = (RetainFragment) fm.findFragmentByTag(TAG);

        if (mRetainFragment == null) {
            mRetainFragment = new RetainFragment();
            // Added under TAG so findFragmentByTag finds it on the next call.
            // commitAllowingStateLoss lets the add proceed even after the activity's state has
            // been saved.
            fm.beginTransaction().add(mRetainFragment, TAG).commitAllowingStateLoss();
        }

        return mRetainFragment;
    }

    /**
     * A view-less fragment kept across configuration changes, holding the cache.
     */
    public static class RetainFragment extends Fragment {
        /**
         * Holds the cache as a plain Object; findOrCreateCache casts it back.
         */
        private Object mObject;

        public RetainFragment() {}

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this instance, and so mObject, when the activity is recreated after a
            // configuration change.
            setRetainInstance(true);
        }

        public void setObject(Object object) {
            mObject = object;
        }

        public Object getObject() {
            return mObject;
        }
    }
}
