/*
 * Central place for the app's storage paths and the shared thumbnail image cache. Path getters
 * resolve a folder under getCacheDir, the app files directory or public Pictures, then create it
 * on first use, most of them with a .nomedia marker inside, and throw ExternalMediaException when
 * creation fails. The thumbnail fetcher is a static field built lazily by setThumbnailCache, then
 * paused, resumed, closed and cleared by the other cache methods. Free-space helpers report
 * megabytes, and removeOldVideoCacheFiles prunes the feed video cache on a background task.
 */
package com.quavoria.utils;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.quavoria.imageCache.ImageCache;
import com.quavoria.imageCache.ImageFetcher;
import com.quavoria.imageCache.ImageWorker;
import com.quavoria.main.AppUtils;
import com.quavoria.main.CineActivity;
import com.quavoria.main.QuavoriaApplication;
import com.quavoria.main.R;

import java.io.File;
import java.io.IOException;

public class CineLocations {

	private static final String IMAGE_CACHE_DIR = "thumbs";
	/**
	 * Shared across all activities; null until setThumbnailCache assigns it and again after
	 * nullThumbnailCache.
	 */
	private static ImageFetcher mImageFetcher = null;


	public static long getAvailableSpaceInMB(File path)
	{
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Block count times block size gives bytes, divided by 1024 × 1024 with truncation; e.g.
		// 2,621,440 free blocks of 4096 bytes give 10,737,418,240 bytes, reported as 10240.
		return (availableBlocks * blockSize) / 1048576; // MB available
	}
	
	public static long getAvailableSpaceInFeedCacheLocation()
	{
		long result = 0;
		try {
			// Returns 0 when the feed cache directory cannot be created, the same value as a full
			// disk.
			result = getAvailableSpaceInMB(CineLocations.getFeedVideoCacheDirectory());
		} catch (ExternalMediaException e) {}
		return result;
	}
	
	public static long getAvailableSpaceExternalStorageInMB()
	{
		return getAvailableSpaceInMB(Environment.getExternalStorageDirectory());
	}

	public static void setThumbnailCache(CineActivity activity)
	{
		// Any exception is logged and swallowed; if it occurs before the fetcher is assigned, the
		// field stays null and a later resumeImageCache call tries again.
		try {
			// Built only once; later calls do nothing until nullThumbnailCache clears the field.
			if(mImageFetcher == null){
				int imageThumbSize = QuavoriaApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.image_cache_thumbnail_size);
				File cacheDir = CineLocations.getDiskCacheDir(IMAGE_CACHE_DIR);
				ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(cacheDir);
				cacheParams.setMemCacheSizePercent(QuavoriaApplication.getInstance(), 0.25f); // Set memory cache to 25% of app memory

				mImageFetcher = new ImageFetcher(QuavoriaApplication.getInstance(), imageThumbSize);
				mImageFetcher.setLoadingImage(R.drawable.icon_user_loading);
				// The cache is attached through the activity's fragment manager, while the fetcher
				// itself holds the application context.
				mImageFetcher.addImageCache(activity.getSupportFragmentManager(), cacheParams);
			}
		} catch (Exception e) {AppUtils.logException(e);}
	}


	public static void pauseImageCache()
	{
		if(mImageFetcher != null){
			// Sets the early-exit flag on pending tasks, then flushes the cache; a null fetcher
			// makes this a no-op.
			mImageFetcher.setExitTasksEarly(true);
			mImageFetcher.flushCache();
		}
	}

	public static void resumeImageCache(CineActivity activity)
	{
		// Clears the early-exit flag when a fetcher exists; otherwise it builds a new one from
		// this activity.
		if(mImageFetcher != null)
			mImageFetcher.setExitTasksEarly(false);
		else
			setThumbnailCache(activity);
	}

	public static void destroyImageCache(ImageWorker.OnCloseCacheListener closeCacheListener)
	{
		// Closing does not clear the field, so the same closed fetcher is still returned until
		// nullThumbnailCache is called.
		if(mImageFetcher != null)
			mImageFetcher.closeCache(closeCacheListener);
	}

	public static ImageFetcher getThumbnailCache()
	{
		return mImageFetcher;
	}

	public static void nullThumbnailCache()
	{
		mImageFetcher= null;
	}

	public static File getGeneratedTempDirectory() throws ExternalMediaException
	{
		File result = new File(getCacheDir(),"Quavoria");
		return createDirIfNeeded(result);
	}
	
	public static File getGeneratedGifDirectory() throws ExternalMediaException
	{
		// The temp, gif, final video and frame directories all resolve to the same "Quavoria"
		// cache folder.
		File result = new File(getCacheDir(),"Quavoria");
		return createDirIfNeeded(result);
	}
	
	public static File getTestVideoDirectory() throws ExternalMediaException
	{
		// Pictures/Quavoria on external storage; if this call creates the folder it gets a
		// .nomedia marker, unlike getExternalGifShareDir, which creates the same folder without
		// one.
		File result = new File(Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_PICTURES), "Quavoria");
		return createDirIfNeeded(result);
	}
	
	public static File getLibraryPath() throws ExternalMediaException
	{
		File result = new File(QuavoriaApplication.getInstance().getFilesDir(), "cineLib");
		return createDirIfNeeded(result);
	}
	
	public static File getTestVideo() throws ExternalMediaException
	{
		// Only builds the path; the test.mp4 file itself is not created or checked.
		return new File(getTestVideoDirectory(), "test.mp4");
	}

	public static File getSaveDirectory() throws ExternalMediaException
	{
		File dir = new File(QuavoriaApplication.getInstance().getFilesDir(), "saveData");
		
		return createDirIfNeeded(dir);
	}
	
	public static File getFeedVideoCacheDirectory() throws ExternalMediaException
	{
		// Kept apart from the shared "Quavoria" folder; removeOldVideoCacheFiles prunes it and
		// getAvailableSpaceInFeedCacheLocation measures its volume.
		File dir = new File(getCacheDir(), "QuavoriaFeedCache");
		return createDirIfNeeded(dir);
	}

	public static File getFinalVideoCacheDirectory() throws ExternalMediaException
	{
		File dir = new File(getCacheDir(), "Quavoria");
		return createDirIfNeeded(dir);
	}

	public static File getFrameCacheDirectory() throws ExternalMediaException
	{
		File dir = new File(getCacheDir(), "Quavoria");
		return createDirIfNeeded(dir);
	}

	private static File createDirIfNeeded(File dir) throws ExternalMediaException
	{
		return createDirIfNeeded(dir, true);
	}
	
	private static File createDirIfNeeded(File dir, boolean addNoMediaFile) throws ExternalMediaException
	{
		// A null or already existing directory is returned unchanged, so the .nomedia marker is
		// written only when this call creates the folder.
		if(dir != null && !dir.exists()){
			
			boolean success = dir.mkdirs();

			if(!success){
				Log.d("CineLocations","failed to create directory");
				throw new ExternalMediaException("error create directory");
			}
			
			if (addNoMediaFile)
			{
				// Add a .nomedia file so Android Doesn't try to scan the file
				File noMedia = new File(dir, ".nomedia");
				try {
					// createNewFile returning false for an existing marker is not treated as an
					// error; only an IOException is.
					noMedia.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					throw new ExternalMediaException("error create .nomedia file");
				}
			}
		}
		
		return dir;
	}

	public static File getCacheDir(){
		// Falls back from the external app cache, to the internal app cache, to the public
		// Downloads folder, using the first that is not null.
		File cachePath = QuavoriaApplication.getInstance().getExternalCacheDir();

		if(cachePath == null)
			cachePath = QuavoriaApplication.getInstance().getCacheDir();

		if(cachePath == null)
			cachePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

		return cachePath;
	}

	public static File getDiskCacheDir(String uniqueName) {

		// Check if media is mounted or storage is built-in, if so, try and use external cache dir
		// otherwise use internal cache dir
		final boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !ImageCache.isExternalStorageRemovable();
		File cachePath;
		if (externalStorageAvailable)
			cachePath = ImageCache.getExternalCacheDir(QuavoriaApplication.getInstance());
		else
		{
			try{
				cachePath = QuavoriaApplication.getInstance().getCacheDir();
			}catch (Exception e){
				cachePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

			}
		}

		// A null path from either branch falls back to the getCacheDir chain.
		if(cachePath == null)
			cachePath = getCacheDir();

		String cachePathString = cachePath.getPath();

		// Only joins the path, e.g. "thumbs" becomes <cache>/thumbs; the directory is not created
		// here.
		return new File(cachePathString + File.separator + uniqueName);
	}
	
	public static void removeOldVideoCacheFiles()
	{
		// Deletion runs off the main thread; any failure, including a cache folder that cannot be
		// created, is silently dropped and nothing is reported back.
		AsyncTask<Void, Integer, Void> deleteTask = new AsyncTask<Void, Integer, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				try
				{
					File dirFile = getFeedVideoCacheDirectory();
					// listFiles returns null when the folder cannot be read, which leaves nothing
					// to delete; file.delete results are not checked.
					File[] files = dirFile.listFiles();
					if (files != null)
					{
						 long now = System.currentTimeMillis();
						 // Files are dropped when their last change is more than 7 days old.

						 for (File file : files)
							 if(now - file.lastModified() > Tweakables.KEEP_VIDEO_CACHE_TIME)
								 file.delete();
					}
				}
				catch (Exception e)
				{
					
				}
				return null;
			}
			
		};

		deleteTask.execute();
	}
	
	public static File getExternalGifShareDir() throws ExternalMediaException
	{

		File file = Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_PICTURES);
		
		File miscDirectory = new File(file, "Quavoria");
	
		// No .nomedia marker is written, so media scanners can index files saved here; a creation
		// failure still throws.
		createDirIfNeeded(miscDirectory, false);
		
		return miscDirectory;
	}
	
}
