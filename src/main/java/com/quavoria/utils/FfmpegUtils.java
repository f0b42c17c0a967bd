/*
 * Extracts a time window from a video file as rotated, cropped bitmaps plus mono 16-bit sound, and
 * offers in-place sample reversal. getDataFromVideo reads metadata and frames through a
 * MediaMetadataRetriever and converts each frame with toCineFrame. It then calls decodeAudio,
 * which feeds a MediaExtractor into a MediaCodec decoder and passes the sound to an AudioRecorder
 * in chunks. The frames, the sound and the rate the frames were actually sampled at come back
 * together in a VideoData. Failures are logged rather than thrown, so a caller may get fewer
 * frames or no sound.
 */
package com.quavoria.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.quavoria.main.AppUtils;
import com.quavoria.main.camera.AudioRecorder;
import com.quavoria.main.camera.CineFrameRecorder;
import com.quavoria.main.cineplayer.CinemagraphGenerator;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * Media helpers for imported clips: frames and sound of a time window, and sample reversal.
 */
public class FfmpegUtils {

	/** Frames per second taken from an imported clip, unless the clip itself has fewer. */
	private static final float IMPORT_FPS = 20f;
	/**
	 * Each dequeue of an input or output buffer waits at most 10 ms for the codec.
	 */
	private static final long CODEC_TIMEOUT_US = 10000;
	/**
	 * The decode loop stops after 100 polls in a row that give neither an output buffer nor a
	 * format change, so a decoder that never signals end of stream cannot hang it.
	 */
	private static final int MAX_IDLE_POLLS = 100;

	/**
	 * Result holder whose fps may be below IMPORT_FPS, either because the clip is slower or
	 * because the frame cap stretched the spacing.
	 */
	public static class VideoData {
		private final ArrayList<Bitmap> bitmaps;
		private final AudioRecorder audio;
		private final float fps;

		VideoData(ArrayList<Bitmap> bitmaps, AudioRecorder audio, float fps) {
			this.bitmaps = bitmaps;
			this.audio = audio;
			this.fps = fps;
		}

		public ArrayList<Bitmap> getBitmaps() {
			return bitmaps;
		}

		public AudioRecorder getAudio() {
			return audio;
		}

		public float getFps() {
			return fps;
		}
	}

	/**
	 * Reverses the first length samples in place.
	 */
	public static void reverse(short[] samples, int length) {
		// The two indices meet in the middle, so a length of 0 or 1 changes nothing. With length
		// 5, the pairs (0,4) and (1,3) are swapped and index 2 stays put.
		for (int i = 0, j = length - 1; i < j; i++, j--) {
			short tmp = samples[i];
			samples[i] = samples[j];
			samples[j] = tmp;
		}
	}

	/**
	 * Frames from startMs to endMs, evenly spaced at up to 20 fps and at most
	 * CineFrameRecorder.MAX_FRAMES, turned by orientation degrees (the rotation the stored frames
	 * need to stand upright) and cut to the cine size like captured frames; plus the window's
	 * sound. Progress is reported in percent.
	 */
	public static VideoData getDataFromVideo(File video, long startMs, long endMs, int orientation,
			CinemagraphGenerator.Callback progress) {
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
		AudioRecorder audio = new AudioRecorder();
		float fps = IMPORT_FPS;
		// With no file, the caller gets no frames, an empty recorder and 20 fps.
		if (video == null) {
			return new VideoData(bitmaps, audio, fps);
		}

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(video.getPath());
			// the retriever already turns frames by the clip's own rotation
			int clipRotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
			// The turn still needed is the requested orientation minus what the retriever already
			// applied, brought into 0..359 even when negative. With orientation 90 and clip
			// rotation 270: -180 % 360 is -180, +360 gives 180.
			int rotation = ((orientation - clipRotation) % 360 + 360) % 360;

			long durationMs = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			int clipFrames = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
			// The rate is lowered only when both duration and frame count are known. For example,
			// 3000 frames over 200000 ms is 15 fps, which replaces 20.
			if (durationMs > 0 && clipFrames > 0) {
				float clipFps = clipFrames * 1000f / durationMs;
				if (clipFps < fps) {
					fps = clipFps;
				}
			}

			long windowMs = Math.max(0, endMs - startMs);
			// There is always at least one frame, so a zero or reversed window yields the single
			// frame at startMs. A 2500 ms window at 20 fps gives 50.
			int count = Math.max(1, Math.round(windowMs / 1000f * fps));
			if (count > CineFrameRecorder.MAX_FRAMES) {
				count = CineFrameRecorder.MAX_FRAMES;
				// When capped, the rate is recomputed so the fewer frames still span the whole
				// window.
				fps = count * 1000f / windowMs;
			}

			for (int i = 0; i < count; i++) {
				// Timestamps are in microseconds. At 20 fps, frame 3 lies 150000 µs after the
				// start. OPTION_CLOSEST asks for the nearest frame rather than only a sync frame.
				long timeUs = startMs * 1000 + Math.round(i * 1000000.0 / fps);
				Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
				// A missing frame is skipped, so the list can be shorter than count while fps is
				// unchanged.
				if (frame != null) {
					bitmaps.add(toCineFrame(frame, rotation));
				}
				if (progress != null) {
					// Integer percent; the last call reports 100.
					progress.onProgress((i + 1) * 100 / count);
				}
			}
		} catch (RuntimeException e) {
			AppUtils.logException(e);
		} finally {
			try {
				// Released in finally so the retriever is freed even after an error. Frames
				// gathered before a RuntimeException are kept.
				retriever.release();
			} catch (Exception e) {
				AppUtils.logException(e);
			}
		}

		// Sound is decoded after the retriever is released and separately from it, so a frame
		// error does not prevent sound.
		decodeAudio(video, startMs, endMs, audio);
		return new VideoData(bitmaps, audio, fps);
	}

	/**
	 * Upright frame of 360x480 (480x360 for landscape), centre cropped, in RGB_565.
	 */
	private static Bitmap toCineFrame(Bitmap frame, int rotation) {
		// True for rotations of 90 and 270, where the upright frame swaps width and height.
		boolean sideways = (rotation / 90) % 2 != 0;
		int width = sideways ? frame.getHeight() : frame.getWidth();
		int height = sideways ? frame.getWidth() : frame.getHeight();
		int longSide = Math.max(AppUtils.FINAL_CINE_WIDTH, AppUtils.FINAL_CINE_HEIGHT);
		int shortSide = Math.min(AppUtils.FINAL_CINE_WIDTH, AppUtils.FINAL_CINE_HEIGHT);
		// The output is landscape only when the upright frame is wider; square frames go portrait.
		int outWidth = width > height ? longSide : shortSide;
		int outHeight = width > height ? shortSide : longSide;
		// The larger factor makes the frame cover the whole output, and the overflow is cut
		// equally from both sides. Taking 360 and 480 as the sizes, an upright 1080x1920 frame
		// scales by max(0.333, 0.25), which gives 360x640 with 80 px cut top and bottom.
		float scale = Math.max(outWidth / (float) width, outHeight / (float) height);

		Matrix matrix = new Matrix();
		// The post calls apply in order: move the centre to the origin, rotate and scale about it,
		// then move it to the output's centre. Rotating before centring would swing the frame
		// around its corner.
		matrix.postTranslate(-frame.getWidth() / 2f, -frame.getHeight() / 2f);
		matrix.postRotate(rotation);
		matrix.postScale(scale, scale);
		matrix.postTranslate(outWidth / 2f, outHeight / 2f);

		// RGB_565 has no alpha and uses half the memory of ARGB_8888.
		Bitmap result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.RGB_565);
		new Canvas(result).drawBitmap(frame, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	/**
	 * Decodes the first sound track of the window to 16 bit mono and hands it to the recorder in
	 * buffers of the microphone's size. A clip without sound, or one the device can't decode,
	 * leaves the recorder empty.
	 */
	private static void decodeAudio(File video, long startMs, long endMs, AudioRecorder audio) {
		MediaExtractor extractor = new MediaExtractor();
		MediaCodec decoder = null;
		try {
			extractor.setDataSource(video.getPath());
			MediaFormat format = null;
			// Only the first audio track is selected; any others are ignored.
			for (int i = 0; i < extractor.getTrackCount(); i++) {
				MediaFormat trackFormat = extractor.getTrackFormat(i);
				String mime = trackFormat.getString(MediaFormat.KEY_MIME);
				if (mime != null && mime.startsWith("audio/")) {
					extractor.selectTrack(i);
					format = trackFormat;
					break;
				}
			}
			if (format == null) {
				// Without a sound track the recorder is left empty; finally still releases the
				// extractor.
				return;
			}
			int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			// Decoding starts at the sync point before the window. Earlier output is then dropped
			// by the time check on outputs.
			extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

			decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
			decoder.configure(format, null, null, 0);
			decoder.start();

			// The microphone's minimum buffer size is used as the number of samples per chunk. A
			// value of 0 or less, which signals an error, falls back to 2048.
			int bufferLength = AudioRecord.getMinBufferSize(AudioRecorder.DEFAULT_RECORDER_SAMPLERATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (bufferLength <= 0) {
				bufferLength = 2048;
			}
			short[] pending = new short[bufferLength];
			int pendingLength = 0;

			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			boolean inputDone = false;
			boolean outputDone = false;
			int idlePolls = 0;
			while (!outputDone && idlePolls < MAX_IDLE_POLLS) {
				if (!inputDone) {
					int inIndex = decoder.dequeueInputBuffer(CODEC_TIMEOUT_US);
					if (inIndex >= 0) {
						ByteBuffer input = decoder.getInputBuffer(inIndex);
						int size = extractor.readSampleData(input, 0);
						long sampleTime = extractor.getSampleTime();
						// Input ends when the extractor has no more data or the next sample lies
						// past endMs. The empty end-of-stream buffer lets the decoder flush its
						// remaining output.
						if (size < 0 || sampleTime > endMs * 1000) {
							decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputDone = true;
						} else {
							decoder.queueInputBuffer(inIndex, 0, size, sampleTime, 0);
							extractor.advance();
						}
					}
				}
				int outIndex = decoder.dequeueOutputBuffer(info, CODEC_TIMEOUT_US);
				if (outIndex >= 0) {
					idlePolls = 0;
					// Whole output buffers are kept or dropped by their presentation time.
					if (info.size > 0 && info.presentationTimeUs >= startMs * 1000 && info.presentationTimeUs <= endMs * 1000) {
						ByteBuffer output = decoder.getOutputBuffer(outIndex);
						output.position(info.offset);
						output.limit(info.offset + info.size);
						// The valid bytes are read as 16-bit samples in native byte order.
						ShortBuffer samples = output.order(ByteOrder.nativeOrder()).asShortBuffer();
						// Interleaved channels are averaged into one sample; stereo 1000 and -200
						// become 400. An incomplete trailing frame is left unread.
						while (samples.remaining() >= channels) {
							int sum = 0;
							for (int c = 0; c < channels; c++) {
								sum += samples.get();
							}
							pending[pendingLength++] = (short) (sum / channels);
							if (pendingLength == pending.length) {
								audio.addShortBuffer(ShortBuffer.wrap(pending));
								// A new array is made because ShortBuffer.wrap shares the array
								// handed to the recorder, so reusing it would overwrite those
								// samples.
								pending = new short[bufferLength];
								pendingLength = 0;
							}
						}
					}
					// Every output buffer goes back to the codec, otherwise it runs out of
					// buffers.
					decoder.releaseOutputBuffer(outIndex, false);
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						outputDone = true;
					}
				} else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					MediaFormat outputFormat = decoder.getOutputFormat();
					sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
					// Sample rate and channel count follow the decoder's real output. The channel
					// count is kept at least 1 so the averaging never divides by zero.
					channels = Math.max(1, outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
				} else {
					idlePolls++;
				}
			}
			// The last, partial chunk is passed with only its filled length.
			if (pendingLength > 0) {
				audio.addShortBuffer(ShortBuffer.wrap(pending, 0, pendingLength));
			}
			audio.setOriginalSampleRate(sampleRate);
		} catch (Exception e) {
			AppUtils.logException(e);
		} finally {
			if (decoder != null) {
				try {
					decoder.stop();
					decoder.release();
				} catch (Exception e) {
					AppUtils.logException(e);
				}
			}
			extractor.release();
		}
	}

	/**
	 * Missing or non-numeric metadata reads as 0, so unknown rotation means none and unknown
	 * duration skips the rate check.
	 */
	private static int parseInt(String value) {
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
