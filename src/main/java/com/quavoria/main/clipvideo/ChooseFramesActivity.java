/*
 * Lets the user pick a time window of a shared video and turns that window into frames for a
 * cinemagraph. onCreate reads the stream URI and makes sure a local file in a listed format
 * exists, copying the content into the cache directory in the background when needed. It then
 * loops the video while a polling thread keeps playback inside the window set on FramesSeekBar,
 * and another task fills a ten-cell film strip. Next runs ProcessVideo, right away or once a
 * pending copy ends; it stores bitmaps, audio and frame rate in the CinemagraphGenerator
 * singleton, and endActivity saves them and opens the editor.
 */
package com.quavoria.main.clipvideo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.quavoria.main.AppUtils;
import com.quavoria.main.CineActivity;
import com.quavoria.main.R;
import com.quavoria.main.cineplayer.CinemagraphGenerator;
import com.quavoria.main.landing.MainActivity;
import com.quavoria.utils.CineIntentManager;
import com.quavoria.utils.CineLocations;
import com.quavoria.utils.ExternalMediaException;
import com.quavoria.utils.FfmpegUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChooseFramesActivity extends CineActivity implements OnCompletionListener, OnSeekCompleteListener,
		OnPreparedListener {

	public static final String ARG_FILE = "com.quavoria.main.clipvideo.file";

	private FramesSeekBar seekBar;
	private Uri videoUri = null;
	/**
	 * Video duration in milliseconds as reported by MediaMetadataRetriever.
	 */
	private long length = 0;

	/**
	 * Start of the window the user asked for; playback seeks here.
	 */
	private long minVal = 0;
	/**
	 * One-shot flag: when set, the next completed seek records where the player actually landed.
	 */
	private boolean updateActualMinVal;
	/**
	 * Position the player really reached after seeking to minVal, which can differ when the player
	 * lands elsewhere.
	 */
	private long actualMinVal = 0;
	/**
	 * End of the window; CheckEndThread restarts playback once the position passes it.
	 */
	private long maxVal = 0;

	private VideoView videoView = null;

	/**
	 * Ten cells, matching the ten thumbnails setupThumbnails extracts; the thumbnail index selects
	 * the cell.
	 */
	private final int[] filmCellViews = { R.id.filmCell00, R.id.filmCell01, R.id.filmCell02, R.id.filmCell03,
			R.id.filmCell04, R.id.filmCell05, R.id.filmCell06, R.id.filmCell07, R.id.filmCell08, R.id.filmCell09 };

	private FrameLayout seekBarLayout;
	private CheckEndThread checkThread;

	private int recordedOrientation = 90;

	private ProgressDialog progressDialog;
	private ProcessVideo processVideo;
	private String type;

	/**
	 * Matches by case-sensitive suffix only, so "clip.MP4" or a path with no extension returns
	 * false, and null returns false.
	 */
	private boolean isSupportedFormat(String path) {
		if (path == null) {
			return false;
		}
		if (path.endsWith(".mp4") || path.endsWith(".3gp") || path.endsWith(".avi") || path.endsWith(".webm")
				|| path.endsWith(".mkv") || path.endsWith(".mpeg")) {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.choose_frames_activity);

		// Get the URI of the video to load.
		Intent intent = getIntent();
		// The video arrives as the EXTRA_STREAM extra, so the intent must carry extras or this
		// throws.
		videoUri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
		getContentResolver().getType(videoUri);

		// We have no guarantees that the uri we've got is a file,
		// actually supported by ffmpeg or anyone else we use.
		// So, we need to ensure it we've got a video file, before
		// we really got to working.
		downloadVideoIfNecessary();
		if (isFinishing()) {
			return;
		}

		videoView = (VideoView) findViewById(R.id.surface);

		videoView.setOnCompletionListener(this);
		videoView.setOnPreparedListener(this);
		videoView.setVideoURI(videoUri);
		videoView.requestFocus();
		videoView.start();

		MediaMetadataRetriever metaData = new MediaMetadataRetriever();
		try {
			metaData.setDataSource(this, videoUri);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		String value = metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		// No duration means the retriever cannot read this video, for example when setDataSource
		// failed above.
		if (value == null) {
			AppUtils.showToastToUser(this, R.string.file_type_not_supported);
			finish();
			return;
		}
		length = Long.parseLong(value);

		// Set the max value
		int clipSize = CinemagraphGenerator.getMaxTimeCine() * 1000;
		maxVal = clipSize;

		// A window cannot exceed the video itself: a limit of 5000 with a 3000 ms video gives
		// 3000.
		long absMax = Math.min(clipSize, length);
		seekBar = new FramesSeekBar(0, (int) length, absMax, 1L, this);
		seekBar.setOnFramesSeekBarChangeListener(new FramesSeekBar.OnFramesSeekBarChangeListener() {

			@Override
			public void onFramesSeekBarValuesChanged(FramesSeekBar seekBar, long newMinVal, long newMaxVal) {
				minVal = newMinVal;
				maxVal = newMaxVal;
				// Passing true makes onSeekComplete record the real landing position and nudge the
				// seek bar to it.
				seekToValueAndStart(newMinVal, true);
			}

		});

		ViewGroup layout = (ViewGroup) findViewById(R.id.seekBar);
		layout.addView(seekBar);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Must follow the seek bar's creation, since the film strip's margins come from its trim
		// tool padding.
		setupFramesBarLayout();

		seekBarLayout = (FrameLayout) findViewById(R.id.filmStripFrameLayout);

		setupThumbnails(videoUri);
	}

	/**
	 * Null until downloadVideoIfNecessary runs; afterwards videoFile is set either at once or when
	 * the background copy completes.
	 */
	VideoInfo vidInfo = null;

	/**
	 * True while the background copy runs; Next uses it to decide between waiting and finishing.
	 */
	boolean isDownloading = false;
	/**
	 * Set when Next was chosen during a copy, so the copy's completion starts processing itself.
	 */
	boolean isPendingDownload = false;

	private void downloadVideoIfNecessary() {

		File cachePathFile = CineLocations.getCacheDir();

		String videoPath = videoUri.getPath();
		// Try to go lazy.
		if (!isSupportedFormat(videoPath)) {
			vidInfo = getVideoInfo(this, videoUri);
			if (vidInfo.videoFile != null) {
				videoPath = vidInfo.videoFile.getPath();
			}
		}
		// We got the file, and it's a supported one!?
		if (!isSupportedFormat(videoPath)) {
			// Evidently not, so let's download it...
			if (vidInfo.videoFile == null && (vidInfo.fileName == null || isSupportedFormat(vidInfo.fileName))) {
				String fileName = vidInfo.fileName;
				if (fileName != null) {
					// Keeps only the last path segment of the display name so it cannot point
					// outside the cache directory; empty, "." and ".." fall back to the fixed
					// temp name.
					fileName = new File(fileName).getName();
					if (fileName.length() == 0 || fileName.equals(".") || fileName.equals("..")) {
						fileName = null;
					}
				}
				if (fileName == null) {
					fileName = "tempFile.mp4";
				}
				// The copy lands in the app cache directory under the sanitized display name, or
				// "tempFile.mp4" when none is usable.
				File outputFile = new File(cachePathFile, fileName);
				// And it was reported to exist, but not actually be in the file system (hence null videoFIle).

				downloadUri(videoUri, outputFile);
				// Set after the task is started; the task's result always arrives later on the
				// main thread, so the flag is in place before onPostExecute clears it.
				isDownloading = true;
			} else {
				AppUtils.showToastToUser(this, R.string.file_type_not_supported);
				// onCreate stops once this returns, as the activity is finishing.
				finish();
				return;
			}
		} else {
			// Video file supported!
			vidInfo = new VideoInfo();
			vidInfo.videoFile = new File(videoPath);
		}
	}

	public void downloadUri(Uri uri, File destFile) {
		// Download the file from URI.
		new AsyncTask<Object, Integer, Boolean>() {

			@Override
			protected Boolean doInBackground(Object... params) {
				Uri uri = (Uri) params[0];
				File destFile = (File) params[1];
				// Any existing file of the same name in the app's cache directory, an earlier copy,
				// is deleted and replaced by the copy.
				if (destFile.exists()) {
					// We don't need the old file.
					destFile.delete();
				}
				if (!destFile.exists()) {
					try {
						destFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
					InputStream source = null;
					FileOutputStream destination = null;
					try {
						source = getContentResolver().openInputStream(uri);
						destination = new FileOutputStream(destFile);
						byte[] buf = new byte[32768];
						int len;
						long totalSoFar = 0;
						// Fallback divisor when the reported size is missing or is not a number
						// (getVideoInfo stores "Unknown" then).
						long total = 1000000;
						try {
							total = Long.parseLong(vidInfo.size);
						} catch (Exception e) {
						}
						while ((len = source.read(buf)) > 0) {
							destination.write(buf, 0, len);
							totalSoFar += len;
							// Percent of the reported size copied so far: 327,680 bytes of a
							// 2,000,000-byte file gives 16.
							int progress = (int) ((totalSoFar * 100) / total);
							publishProgress(progress);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (source != null) {
							try {
								source.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						if (destination != null) {
							try {
								destination.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					}
				} else {
					return false;
				}
				return true;
			}

			protected void onProgressUpdate(Integer... progress) {
				updateProgress(progress[0]);
			}

			// Runs on the main thread; a failed file creation closes the screen, while a read
			// error still counts as success with whatever was written.
			protected void onPostExecute(Boolean result) {
				isDownloading = false;
				if (!result) {
					hideProgressDialog();
					finish();
				} else {
					// The file is handed over only once the copy is complete.
					vidInfo.videoFile = destFile;
					// Processing starts here only when Next was chosen during the copy; otherwise
					// the file simply waits for Next.
					if (vidInfo.videoFile != null && isPendingDownload) {
						processVideo = new ProcessVideo();
						processVideo.execute();
					}
				}
			}

		}.execute(uri, destFile);

	}

	/**
	 * Reads the first row the provider returns; with no cursor or no rows all three fields stay
	 * null.
	 */
	public VideoInfo getVideoInfo(Context context, Uri contentUri) {
		VideoInfo info = new VideoInfo();

		Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			int dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);

			int displayNameIndex = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);

			int sizeIndex = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);

			if (dataIndex >= 0) {
				String path = cursor.getString(dataIndex);
				File file = new File(path);
				// A DATA path is kept only if the file exists on disk, so a stale path leaves
				// videoFile null and triggers a copy.
				if (file.exists()) {
					info.videoFile = file;
				}
			}
			if (displayNameIndex >= 0 && !cursor.isNull(displayNameIndex)) {
				String displayName = cursor.getString(displayNameIndex);
				if (displayName.length() > 0) {
					info.fileName = displayName;
				}
			}
			// Non-numeric placeholder; the copy task then falls back to its fixed size when
			// computing progress.
			String size = "Unknown";
			if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
				size = cursor.getString(sizeIndex);
			}
			info.size = size;
		}
		if (cursor != null) {
			cursor.close();
		}
		return info;
	}

	private void setupFramesBarLayout() {

		LinearLayout framesBarLayout = (LinearLayout) findViewById(R.id.filmStripLinearLayout);

		FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Insets the film strip on both sides by the seek bar's trim tool padding, keeping
		// thumbnails under the bar's track.
		lParams.setMargins(seekBar.getTrimToolPadding(), 0, seekBar.getTrimToolPadding(), 0);
		framesBarLayout.setLayoutParams(lParams);

		framesBarLayout.setOrientation(LinearLayout.HORIZONTAL);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.choose_frames_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.menu_next:
				videoView.stopPlayback();
				// If we already read the infromation, we can proceed.
				if (vidInfo.videoFile != null) {
					showProgressDialog();
					processVideo = new ProcessVideo();
					processVideo.execute();
				} else {
					// We haven't read it yet.
					if (!isDownloading) {
						// Nothing to process and nothing being downloaded.
						finish();
					} else {
						// Proceed after the download...
						showProgressDialog();
						// The copy task checks this flag in onPostExecute and starts ProcessVideo
						// itself.
						isPendingDownload = true;
					}
				}
				break;
			// Up navigation returns to the landing screen, clearing activities above it.
			case android.R.id.home:
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void showProgressDialog() {
		// Created once with a maximum of 100 and reused for both copy and frame-extraction
		// progress.
		if (progressDialog == null) {
			progressDialog = AppUtils.getDeterminateProgressDialog(this, 100);
		}
		try {
			progressDialog.show();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	private void hideProgressDialog() {
		if (progressDialog != null) {
			AppUtils.dismissDialog(progressDialog);
		}
	}

	private void updateProgress(int update) {
		// Progress reported before the dialog is shown, such as early copy progress, is dropped.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setProgress(update);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissed so the dialog does not outlive the visible activity.
		hideProgressDialog();
	}

	private void seekToValueAndStart(long value, boolean updateActualValue) {
		if (videoView != null) {
			try {
				// Seeks to the current minVal; the flag tells onSeekComplete whether to record the
				// landing point.
				videoView.seekTo((int) minVal);
				updateActualMinVal = updateActualValue;
				videoView.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		seekToValueAndStart(actualMinVal, false);
		// A new polling thread per resume, since onPause stops the previous one.
		checkThread = new CheckEndThread();
		checkThread.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (videoView != null) {
			videoView.pause();
		}
		if (checkThread != null) {
			// Only asks the loop to exit; the thread ends after its current 20 ms sleep.
			checkThread.stopChecking();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Loops the clip from the recorded start instead of stopping at the end of the video.
		seekToValueAndStart(actualMinVal, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Another screen has requested that the whole flow close, so this one finishes regardless
		// of the result.
		if (CineIntentManager.getQuitAllActivities()) {
			finish();
		} else {
			switch (requestCode) {
				case CineIntentManager.CREATE_CINEMAGRAPH_ACTIVITY_REQUEST_CODE:
					if (resultCode == RESULT_OK) {
						// We're finished our customization.
						setResult(RESULT_OK);
						finish();
					}
					break;
			}
		}
	}

	private void endActivity() {

		File stubFile = null;
		try {
			// The stub file only gives saveOriginalFramesAsync a location in the final video cache
			// directory; if creating it fails the activity finishes without saving.
			stubFile = new File(CineLocations.getFinalVideoCacheDirectory(), "temp.dat");
			stubFile.createNewFile();
		} catch (ExternalMediaException e1) {
			hideProgressDialog();
			finish();
			e1.printStackTrace();
			return;
		} catch (IOException e1) {
			hideProgressDialog();
			finish();
			e1.printStackTrace();
			return;
		}

		// Read before saving starts so progress can be turned into a percentage.
		final int totalBitmaps = CinemagraphGenerator.getInstance().getBitmapList().size();

		CinemagraphGenerator
				.getInstance()
				.saveOriginalFramesAsync(CinemagraphGenerator.getInstance().getBitmapList(), stubFile, false,
						new CinemagraphGenerator.Callback() {

							@Override
							public void onProgress(Integer progress) {
								// Converts frames saved into percent: 10 of 40 bitmaps gives 25.
								int percentDone = (progress * 100) / totalBitmaps;
								updateProgress(percentDone);
							}

							@Override
							public void onComplete(boolean succeeded, File finalFile) {
								// Opens the editor with the saved file; its result comes back
								// through onActivityResult.
								CineIntentManager.startCreateCinemagraphActivity(ChooseFramesActivity.this,
										finalFile.getPath(), true);
							}

							@Override
							public void anchorHasBeenProcessed() {
							}
						});

	}

	private void setupThumbnails(Uri uri) {
		// The actual "show the images!" will happen on the "onProgressUpdate"
		// function. To reduce stress on the main thread, we keep the
		// "getFrameAtTime" on the background thread as well.
		new AsyncTask<Uri, Object, Bitmap[]>() {

			@Override
			protected Bitmap[] doInBackground(Uri... params) {
				MediaMetadataRetriever metaData = new MediaMetadataRetriever();
				try {
					metaData.setDataSource(ChooseFramesActivity.this, params[0]);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				String value = metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				long length = Long.parseLong(value);
				// Duration in ms times 1000 gives microseconds, the unit getFrameAtTime takes,
				// split into ten steps: a 5000 ms video gives 500,000 and frames at 0, 0.5 s and
				// so on up to 4.5 s.
				long frameStep = (1000 * length) / 10;
				int totalNumberOfFrames = 10;
				for (int i = 0; i < totalNumberOfFrames; i++) {
					// Uses the nearest sync frame, which may differ from the exact step time.
					Bitmap thumb = metaData.getFrameAtTime(i * frameStep, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
					publishProgress(thumb, i);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Bitmap[] result) {

			}

			@Override
			protected void onProgressUpdate(Object... progress) {
				// A frame the retriever could not produce is skipped, leaving that cell unchanged.
				Bitmap bitmap = (Bitmap) progress[0];
				if (bitmap != null) {
					int frameNum = (Integer) progress[1];
					ImageView filmCell = (ImageView) findViewById(filmCellViews[frameNum]);
					filmCell.setImageBitmap(bitmap);
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (updateActualMinVal) {
			// We got to start the video, we need to set the actual minVal to be where we got, not where we tried.
			updateActualMinVal = false;
			// Records where the player really landed, which can differ from the requested
			// position.
			actualMinVal = mp.getCurrentPosition();
			if (actualMinVal != minVal) {
				// Moves the seek bar's start to the real position so the window shown matches
				// playback.
				seekBar.moveToValueAnimated(actualMinVal, 300);
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Registered once the player exists, since VideoView offers no seek-complete listener
		// before that.
		mp.setOnSeekCompleteListener(this);
	}

	/**
	 * Polls playback every 20 ms on a background thread and sends it back to the start once it
	 * passes maxVal, so the chosen window loops.
	 */
	private class CheckEndThread extends Thread {

		boolean shouldStop = false;

		public void stopChecking() {
			shouldStop = true;
		}

		@Override
		public void run() {
			// Exits either when stopChecking was called or when the thread was interrupted during
			// sleep.
			while (!Thread.currentThread().isInterrupted() && !shouldStop) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				try {
					if (videoView != null && videoView.isPlaying()) {
						if (videoView.getCurrentPosition() > maxVal) {
							seekToValueAndStart(actualMinVal, false);
						}
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Facts about the source video: display name, a readable local file, and the size as text.
	 */
	public class VideoInfo {
		public String fileName = null;
		public File videoFile = null;
		public String size = null;

	}

	/**
	 * Extracts frames for the chosen window in the background and hands them to the cinemagraph
	 * generator singleton.
	 */
	private class ProcessVideo extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// Waits, checking every 10 ms, until the seek bar is no longer busy, so the selected
			// values read below are final.
			while (seekBar.isBusy()) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}

			FfmpegUtils.VideoData data = FfmpegUtils.getDataFromVideo(vidInfo.videoFile, seekBar.getSelectedMinValue(),
					seekBar.getSelectedMaxValue(), recordedOrientation, new CinemagraphGenerator.Callback() {

						@Override
						public void onProgress(Integer progress) {
							publishProgress(progress);
						}

						@Override
						public void onComplete(boolean succeeded, File finalFile) {}

						@Override
						public void anchorHasBeenProcessed() {}
					});

			CinemagraphGenerator.getInstance().setBitmapList(data.getBitmaps());
			CinemagraphGenerator.getInstance().setAudio(data.getAudio());
			CinemagraphGenerator.getInstance().setRecordedFps(data.getFps());
			// The selection is always stored as a single clip.
			CinemagraphGenerator.getInstance().setNumberOfClips(1);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Continues only if at least one bitmap was extracted; otherwise the generator's state
			// is discarded and the screen closes.
			if (CinemagraphGenerator.getInstance().getBitmapList() != null
					&& CinemagraphGenerator.getInstance().getBitmapList().size() > 0) {
				endActivity();
			} else {
				AppUtils.showToastToUser(ChooseFramesActivity.this, R.string.error_generating_video);
				CinemagraphGenerator.getInstance().cleanOnAbandon();
				finish();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			updateProgress(progress[0]);
		}

	}

}
