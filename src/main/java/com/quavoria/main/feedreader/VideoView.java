package com.quavoria.main.feedreader;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quavoria.main.AppUtils;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.filters.Sizei;

import java.io.File;

/**
 * The video of a feed row: loops a downloaded movie file through a MediaPlayer. A player is only
 * opened while the row is ready for prepare, so a feed holds no more players than it plays.
 */
public class VideoView extends SurfaceView {
	private static final String TAG = "VideoView";

	private Cinemagraph cinemagraph = null;
	/**
	 * The path outlives release, so a player can be opened for it again.
	 */
	private String path = null;
	private MediaPlayer mediaPlayer = null;
	private SurfaceHolder surfaceHolder = null;
	/**
	 * True only from onPrepared until release.
	 */
	private boolean isPrepared = false;
	private boolean isReadyForPrepare = false;
	/**
	 * Zero until the player reports a size; onMeasure uses the cine's size meanwhile.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;

	private MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnCompletionListener onCompletionListener;
	private MediaPlayer.OnErrorListener onErrorListener;

	public VideoView(Context context) {
		super(context);
		getHolder().addCallback(surfaceCallback);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		onCompletionListener = listener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		onErrorListener = listener;
	}

	/**
	 * The cine whose movie this view shows; its size keeps the picture's proportions until the
	 * movie itself is open.
	 */
	public void setCinemagraph(Cinemagraph cine) {
		cinemagraph = cine;
		requestLayout();
	}

	public void setVideoPath(String path) {
		// The old player goes first, so a new path never plays in a player opened for the last
		// one.
		release();
		this.path = path;
		openVideo();
		requestLayout();
	}

	public Uri getVideoURI() {
		return path != null ? Uri.fromFile(new File(path)) : null;
	}

	/**
	 * Ready opens the player for the movie set (and plays it once prepared); not ready frees it.
	 */
	public void setIsReadyForPrepare(boolean isReady) {
		// Repeated calls with the same value do nothing, so a playing movie is not torn down and
		// reopened.
		if (isReadyForPrepare == isReady)
			return;
		isReadyForPrepare = isReady;
		if (isReady)
			openVideo();
		else
			release();
	}

	public boolean isReadyForPrepare() {
		return isReadyForPrepare;
	}

	public boolean isPlaying() {
		return mediaPlayer != null && isPrepared && mediaPlayer.isPlaying();
	}

	/**
	 * Silent while feed playback is muted, full volume otherwise.
	 */
	public void setToAppropriateVolume() {
		if (mediaPlayer != null) {
			float volume = AppUtils.FactAppData().isPlaybackMuted() ? 0f : 1f;
			mediaPlayer.setVolume(volume, volume);
		}
	}

	public void release() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		isPrepared = false;
	}

	private void openVideo() {
		// Needs a path, readiness and no existing player; a missing surface is attached later in
		// surfaceCreated.
		if (path == null || !isReadyForPrepare || mediaPlayer != null)
			return;

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(preparedListener);
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnErrorListener(errorListener);
		mediaPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
		try {
			mediaPlayer.setDataSource(path);
			if (surfaceHolder != null)
				mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setLooping(true);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			// As on a device, a movie that cannot be opened is reported to the error listener.
			Log.w(TAG, "Unable to open " + path + ": " + e);
			// That listener releases the half-built player, so a later ready call or new surface
			// can try again.
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		int contentWidth = videoWidth;
		int contentHeight = videoHeight;
		if ((contentWidth <= 0 || contentHeight <= 0) && cinemagraph != null) {
			Sizei size = cinemagraph.getSize();
			contentWidth = size.width;
			contentHeight = size.height;
		}
		// The picture keeps its proportions inside the space given.
		if (contentWidth > 0 && contentHeight > 0 && width > 0 && height > 0) {
			// Example: a 640x480 movie in a 1080x1920 space is the wider shape, so height becomes
			// 1080 * 480 / 640 = 810.
			if (contentWidth * height > width * contentHeight)
				height = width * contentHeight / contentWidth;
			else
				width = height * contentWidth / contentHeight;
		}
		setMeasuredDimension(width, height);
	}

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Ignores a late callback from a player already released and replaced.
			if (mp != mediaPlayer)
				return;
			isPrepared = true;
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			requestLayout();
			setToAppropriateVolume();
			// Playback starts once prepared; looping was set in openVideo.
			mp.start();
			if (onPreparedListener != null)
				onPreparedListener.onPrepared(mp);
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (onCompletionListener != null)
				onCompletionListener.onCompletion(mp);
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e(TAG, "Error " + what + "," + extra + " playing " + path);
			boolean handled = onErrorListener != null && onErrorListener.onError(mp, what, extra);
			// The player is released whether or not the outer listener handled the error.
			release();
			return handled;
		}
	};

	private final MediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			videoWidth = width;
			videoHeight = height;
			requestLayout();
		}
	};

	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// A player released with the last surface is opened again here if still ready.
			surfaceHolder = holder;
			if (mediaPlayer != null)
				mediaPlayer.setDisplay(holder);
			else
				openVideo();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The player cannot outlive its surface; it opens again with the next surface.
			surfaceHolder = null;
			release();
		}
	};
}
