package com.quavoria.main;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quavoria.main.coredata.Cinemagraph;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Downloads the movies of feed cines into the feed cache, one at a time, on a background thread.
 * Delegates hear about progress, completion, failure and cancellation on the main thread.
 */
public class CinemagraphAssetManager {
	private static final String TAG = "CinemagraphAssetManager";
	private static final int IO_BUFFER_SIZE = 1024 * 8;
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	private static CinemagraphAssetManager defaultManager = null;

	// Delegates are held weakly, as on iOS: feed rows add themselves on every bind and never
	// remove themselves, so a strong list would keep every row of every closed feed alive.
	private final List<WeakReference<CinemagraphAssetManagerDelegate>> delegates = new ArrayList<WeakReference<CinemagraphAssetManagerDelegate>>();
	/**
	 * Queue state is changed by taskEnded on the main thread, so the public methods are called
	 * there too.
	 */
	private final LinkedList<DownloadTask> pendingTasks = new LinkedList<DownloadTask>();
	// Movies that failed since the last reset are not fetched again, so a feed that asks for the
	// next uncached cine after every completion does not retry a broken one forever.
	private final Set<String> failedPaths = new HashSet<String>();
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private DownloadTask currentTask = null;

	public static synchronized CinemagraphAssetManager defaultManager() {
		if (defaultManager == null) {
			defaultManager = new CinemagraphAssetManager();
		}
		return defaultManager;
	}

	/**
	 * One movie download. Several cines (a cine and its reposts) can wait on the same file.
	 */
	public class DownloadTask implements Runnable {
		private final URL url;
		private final File target;
		private final List<Cinemagraph> cinemagraphs = new ArrayList<Cinemagraph>();
		/**
		 * Set from the main thread, read on the download thread between buffers.
		 */
		private volatile boolean cancelled = false;
		private volatile HttpURLConnection connection;
		/**
		 * Only touched on the download thread.
		 */
		private int lastProgress = -1;

		DownloadTask(URL url, File target) {
			this.url = url;
			this.target = target;
		}

		public File getTarget() {
			return target;
		}

		public void cancel() {
			cancelled = true;
			// Copied once, since the download thread may set the field between the check and the
			// call.
			HttpURLConnection conn = connection;
			if (conn != null) {
				// Disconnecting ends a blocked read, so the thread stops without waiting for the
				// read timeout.
				conn.disconnect();
			}
		}

		@Override
		public void run() {
			// Returns without posting taskEnded. Only a reset cancels, and it has already cleared
			// currentTask.
			if (cancelled)
				return;
			boolean success = false;
			File partFile = new File(target.getPath() + ".part");
			InputStream in = null;
			OutputStream out = null;
			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				int status = connection.getResponseCode();
				// Any redirect not followed by the connection, and any error status, counts as a
				// failure.
				if (status >= 300) {
					throw new IOException("HTTP " + status + " for " + url);
				}
				// -1 when the server gives no length. Then no progress is posted.
				long length = connection.getContentLength();
				in = connection.getInputStream();
				out = new FileOutputStream(partFile);
				byte[] buffer = new byte[IO_BUFFER_SIZE];
				long read = 0;
				int n;
				while (!cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					read += n;
					if (length > 0) {
						// For example, 3 MB read of 12 MB posts 25. postProgress drops repeats, so
						// there are at most 101 posts.
						postProgress((int) (read * 100 / length));
					}
				}
				out.close();
				out = null;
				// The movie only appears under its cache name once complete, so an existing cache
				// file is always a whole movie.
				if (!cancelled) {
					// renameTo over an existing file is not guaranteed, so the old file is removed
					// first.
					if (target.exists())
						target.delete();
					success = partFile.renameTo(target);
				}
			} catch (Exception e) {
				if (!cancelled)
					Log.e(TAG, "download failed: " + url + " - " + e);
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {}
				try {
					if (out != null)
						out.close();
				} catch (IOException e) {}
				if (connection != null)
					connection.disconnect();
				// A failure or cancel removes the partial file, so a stale .part never builds up.
				if (!success)
					partFile.delete();
			}

			final boolean finished = success;
			// Posted even after a cancel. taskEnded then ignores it, because the reset already
			// reported the task.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					taskEnded(DownloadTask.this, finished);
				}
			});
		}

		private void postProgress(final int progress) {
			if (progress == lastProgress)
				return;
			lastProgress = progress;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (cancelled)
						return;
					// Copies, since delegates may change the lists during the callbacks. Each cine
					// is reported to each delegate.
					for (Cinemagraph cine : new ArrayList<Cinemagraph>(cinemagraphs)) {
						for (CinemagraphAssetManagerDelegate delegate : delegatesCopy()) {
							delegate.didProgress(progress, cine, CinemagraphAssetManager.this);
						}
					}
				}
			});
		}
	}

	public void addDelegate(CinemagraphAssetManagerDelegate delegate) {
		// Keeps one entry per delegate. delegatesCopy also drops collected ones.
		if (delegate != null && !delegatesCopy().contains(delegate)) {
			delegates.add(new WeakReference<CinemagraphAssetManagerDelegate>(delegate));
		}
	}

	public void removeDelegate(CinemagraphAssetManagerDelegate delegate) {
		for (Iterator<WeakReference<CinemagraphAssetManagerDelegate>> it = delegates.iterator(); it.hasNext();) {
			// Matched by identity, not equals.
			if (it.next().get() == delegate) {
				it.remove();
			}
		}
	}

	/**
	 * The delegates still alive, in the order they were added; cleared references are dropped.
	 */
	private List<CinemagraphAssetManagerDelegate> delegatesCopy() {
		List<CinemagraphAssetManagerDelegate> live = new ArrayList<CinemagraphAssetManagerDelegate>();
		for (Iterator<WeakReference<CinemagraphAssetManagerDelegate>> it = delegates.iterator(); it.hasNext();) {
			CinemagraphAssetManagerDelegate delegate = it.next().get();
			if (delegate == null)
				it.remove();
			else
				live.add(delegate);
		}
		return live;
	}

	/**
	 * Returns the file the cine's movie is (or will be) cached in, and queues its download when it
	 * is not there yet. With prioritize the download goes before the other waiting ones.
	 * Returns null when the cine has no cache location.
	 */
	public File asyncLoadAssetForCinemagraph(final Cinemagraph cine, boolean prioritize) {
		if (cine == null)
			return null;
		String cachePath = cine.finalMovieCachePath();
		if (cachePath == null) {
			notifyFailed(cine);
			return null;
		}
		File target = new File(cachePath);

		// A cine and its reposts share the cache path, so one download serves them all.
		DownloadTask task = findTask(cachePath);
		if (task != null) {
			if (!task.cinemagraphs.contains(cine)) {
				task.cinemagraphs.add(cine);
			}
			cine.setIsDownloading(true);
			cine.setDownloadTask(task);
			// The running task is not moved. remove is false when the task is not waiting.
			if (prioritize && task != currentTask && pendingTasks.remove(task)) {
				pendingTasks.addFirst(task);
			}
			return target;
		}

		// Only complete movies get the cache name, so an existing file is ready to play.
		if (target.exists()) {
			return target;
		}

		URL url = cine.finalMovieURLAutoQuality();
		// A failed path is not retried until cancelAllAndReset. The target is still returned so
		// the caller knows where the file would be.
		if (url == null || failedPaths.contains(cachePath)) {
			notifyFailed(cine);
			return target;
		}

		task = new DownloadTask(url, target);
		task.cinemagraphs.add(cine);
		cine.setIsDownloading(true);
		cine.setDownloadTask(task);
		// Goes ahead of waiting tasks but never interrupts the running one.
		if (prioritize)
			pendingTasks.addFirst(task);
		else
			pendingTasks.addLast(task);
		startNextTask();
		return target;
	}

	public boolean isDownloadingCinemagraph(Cinemagraph cine) {
		if (cine == null)
			return false;
		String cachePath = cine.finalMovieCachePath();
		return cachePath != null && findTask(cachePath) != null;
	}

	/**
	 * Cancels the running and all waiting downloads and forgets earlier failures.
	 */
	public void cancelAllAndReset() {
		List<DownloadTask> cancelled = new ArrayList<DownloadTask>(pendingTasks);
		if (currentTask != null) {
			// The running task is cancelled first, then the waiting ones in queue order.
			cancelled.add(0, currentTask);
		}
		pendingTasks.clear();
		currentTask = null;
		// Forgotten failures make the next request retry those movies.
		failedPaths.clear();

		for (DownloadTask task : cancelled) {
			task.cancel();
			for (Cinemagraph cine : task.cinemagraphs) {
				cine.setIsDownloading(false);
				cine.setDownloadTask(null);
				for (CinemagraphAssetManagerDelegate delegate : delegatesCopy()) {
					// Called directly rather than posted, before this method returns.
					delegate.didCancelCinemagraph(cine, this);
				}
			}
		}
	}

	private DownloadTask findTask(String cachePath) {
		if (currentTask != null && currentTask.target.getPath().equals(cachePath))
			return currentTask;
		for (DownloadTask task : pendingTasks) {
			if (task.target.getPath().equals(cachePath))
				return task;
		}
		return null;
	}

	private void startNextTask() {
		if (currentTask == null && !pendingTasks.isEmpty()) {
			currentTask = pendingTasks.removeFirst();
			executor.execute(currentTask);
		}
	}

	private void taskEnded(DownloadTask task, boolean success) {
		// A task cancelled by a reset has already been reported.
		if (task != currentTask)
			return;
		currentTask = null;

		if (!success)
			failedPaths.add(task.target.getPath());

		// All flags are cleared before any delegate hears, so callbacks see the ended state.
		for (Cinemagraph cine : task.cinemagraphs) {
			cine.setIsDownloading(false);
			cine.setDownloadTask(null);
		}
		for (Cinemagraph cine : task.cinemagraphs) {
			for (CinemagraphAssetManagerDelegate delegate : delegatesCopy()) {
				if (success)
					delegate.didLoadAsset(task.target, cine, this);
				else
					delegate.didFailCinemagraph(cine, this);
			}
		}

		// A delegate may have queued and started another download during the callbacks above. Then
		// this does nothing and no all-complete notice is sent.
		startNextTask();
		if (currentTask == null) {
			for (CinemagraphAssetManagerDelegate delegate : delegatesCopy()) {
				delegate.didCompleteAllPendingCinemagraphsForManager(this);
			}
		}
	}

	private void notifyFailed(final Cinemagraph cine) {
		// Posted, so the caller gets its return value before the failure notice arrives.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (CinemagraphAssetManagerDelegate delegate : delegatesCopy()) {
					delegate.didFailCinemagraph(cine, CinemagraphAssetManager.this);
				}
			}
		});
	}
}
