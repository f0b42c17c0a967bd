/*
 * Records mono 16-bit PCM from the device microphone on a background thread and keeps each read as
 * a ShortBuffer in a growing list. A player task then streams that list through an AudioTrack,
 * either forwards or reversed. Samples are stored only while the camera activity is recording and
 * the frame recorder has captured its first frame. Forward and reversed snapshot arrays of the
 * list are cached, and both caches are cleared whenever a buffer is added. Playback speed follows
 * the cinemagraph's playback fps relative to its recorded fps, and silence is written once the
 * player passes the last buffer.
 */
package com.quavoria.main.camera;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;

import com.quavoria.main.AppUtils;
import com.quavoria.main.cineplayer.CinemagraphGenerator;
import com.quavoria.utils.FfmpegUtils;
import com.quavoria.utils.Utils;

import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AudioRecorder {
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	public static final int DEFAULT_RECORDER_SAMPLERATE = 44100;
	private AudioRecord recorder = null;
	/**
	 * Set once in the constructor from the default rate; every capture read and the silent buffer
	 * use this many shorts, even after setOriginalSampleRate changes the rate.
	 */
	private int bufferSize = 0;
	private Thread recordingThread = null;
	private boolean isRecording = false;
	private AudioTrack audioTrack;
	/**
	 * Written in place of audio once the player index passes the end, with its limit set to the
	 * first buffer's length.
	 */
	private ShortBuffer silentBuffer;
	private float volume=1.0f;
	private boolean isSettingReverseBuffer=false;
	private volatile boolean stopRecording=false;
	/**
	 * Runs the player Thread's run method as a plain Runnable on a pool thread. With a queue of
	 * one, a submission beyond the pool and queue capacity is rejected, and that exception is
	 * logged in play.
	 */
	private ThreadPoolExecutor playbackExecutor=new ThreadPoolExecutor(1, 15, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(1, false));
	
	private Thread playerThread;
	private boolean playbackStarted=false;
	private volatile boolean interruptAudio=false;
	private boolean playBackwards=false;
	/**
	 * Index into the forward or reversed array; a value equal to the array length means silence.
	 */
	private int currentBuffer=0;
	private boolean firstBufferAfterInitialized=true;
	private ArrayList<ShortBuffer> shortBufferArray=new ArrayList<ShortBuffer>();
	private ShortBuffer[] reverseBuffers;
	private static final int MAX_AVAILABLE = 100;
	/**
	 * Fair semaphore with 100 permits: the capture thread holds one for its whole run, and
	 * building either snapshot takes one briefly.
	 */
	private final Semaphore available = new Semaphore(MAX_AVAILABLE, true);
	private ShortBuffer[] forwardBuffers=null;
	
	private int originalSampleRate=DEFAULT_RECORDER_SAMPLERATE;
	
	// CONSTRUCTOR
	public AudioRecorder() {
		bufferSize = AudioRecord.getMinBufferSize(originalSampleRate,
				RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
		silentBuffer=ShortBuffer.wrap(new short[bufferSize]);
	}
	
	// PUBLIC METHODS
	
	/**
	 * Start audio recording.
	 */
	public void start() {
		try {
			// Audio sources are tried in turn (DEFAULT, then MIC, then CAMCORDER), and the first
			// one that reports STATE_INITIALIZED is kept.
			recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, originalSampleRate,
					RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize);
			
			// If the above fails, let's try again with the MIC as the audio source
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED){
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, originalSampleRate,
						RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize);
			}
			
			// If the above fails, let's try again with the CAMCORDER as the audio source
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED){
				recorder = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, originalSampleRate,
						RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize);
			}
			
		} catch (Exception e) {
			AppUtils.logException(e);
			recorder = null;
		}
		
		// On failure the exception is only logged, so the caller continues with a null recorder
		// and no capture thread.
		if (recorder==null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			recorder=null;
			try {
				throw new RuntimeException("Could not initialize audio recorder");
			} catch (Exception e) {
				AppUtils.logException(e);
			}
		}else{
			if(Utils.hasJellyBean() && NoiseSuppressor.isAvailable()){
				NoiseSuppressor.create(recorder.getAudioSessionId());
			}
			recorder.startRecording();
			isRecording = true;
			firstBufferAfterInitialized=true;
			// Only one capture thread runs at a time, and it clears this field itself when its
			// loop ends; one still ending after stopRecorder is waited for, so a new one starts.
			Thread endingThread=recordingThread;
			if(endingThread!=null && stopRecording){
				try {
					endingThread.join();
				} catch (InterruptedException e) {
					AppUtils.logException(e);
				}
			}
			// If an earlier thread is still running and was not told to stop, no new thread is
			// made; that thread keeps reading from the recorder just assigned.
			if(recordingThread==null){
				recordingThread = new Thread(new Runnable() {
					@Override
					public void run() {
						writeAudioDataToMemory();
						recordingThread=null;
					}
				}, "AudioRecorder Thread");
				// This flag is cleared only when a new thread is created.
				stopRecording=false;
				recordingThread.start();
			}	
		}
	}
	
	public void stopRecorder(){
		this.stopRecording=true;
	}
	
	/**
	 * Stop audio recording.
	 */
	public void stop() {
		if (null != recorder) {
			isRecording = false;
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}
	
	public synchronized void addShortBuffer(ShortBuffer sBuffer){
		shortBufferArray.add(sBuffer);
		forwardBuffers=null;
		reverseBuffers=null;
	}
	
	public synchronized ShortBuffer[] getAudioBuffers(){
		if(forwardBuffers==null){
			try {
				available.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			forwardBuffers=new ShortBuffer[shortBufferArray.size()];
			for(int i=0;i<shortBufferArray.size();i++){
				forwardBuffers[i]=shortBufferArray.get(i);
			}
			available.release();
			return forwardBuffers;
		}else{
			return forwardBuffers;
		}
	}
	
	/**
	 * write audio data to memory.
	 */
	private void writeAudioDataToMemory() {
		try {
			// One permit is held until the loop ends and released at the bottom, even when the
			// loop exits through an exception.
			available.acquire();
		} catch (InterruptedException e) {
			AppUtils.logException(e);
		}
		try{
			while (!stopRecording) {
				if(BaseCameraActivity.isRecording==true && CineFrameRecorder.hasRecordedFirstFrame){
					short bufferToWriteTo[] = new short[bufferSize];
					int shortsRead = recorder.read(bufferToWriteTo, 0,
							bufferToWriteTo.length);
					if (AudioRecord.ERROR_INVALID_OPERATION != shortsRead) {
						if (firstBufferAfterInitialized) {
							firstBufferAfterInitialized = false;
						}
						
						// The wrap covers only the shorts actually read, and its limit marks the
						// valid samples; adding it clears the cached forward and reverse arrays.
						addShortBuffer(ShortBuffer.wrap(bufferToWriteTo, 0, shortsRead));
					}
				}else{
					//Let's yield....
			         try {
						// Sleeping 1 ms while the camera is idle stops the loop from spinning a
						// core as it polls the two flags.
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}catch(Exception ex){
			AppUtils.logException(ex);
		}
		try{
			available.release();
		}catch(Exception ex){
			AppUtils.logException(ex);
		}
		
	}
	
	/**
	 * Builds the reversed snapshot so the whole recording plays end to start: buffers [a, b, c]
	 * become [c', b', a'], where each primed buffer has its valid samples passed to
	 * FfmpegUtils.reverse. isSettingReverseBuffer makes the player skip writing while this runs.
	 */
	private synchronized void setReversedBuffers(){
		if(this.getAudioBuffers()!=null){
			this.isSettingReverseBuffer=true;
			try {
				available.acquire();
				// A cached array of matching length is reused, so only a size change triggers a
				// rebuild.
				if(reverseBuffers!=null && this.reverseBuffers.length==this.getAudioBuffers().length){
					available.release();
					this.isSettingReverseBuffer=false;
					return;
				}
				this.reverseBuffers=new ShortBuffer[shortBufferArray.size()];
				//populate the array
				int i=shortBufferArray.size()-1;
				for(ShortBuffer sBuffer : shortBufferArray){
					short[] sRev=new short[sBuffer.capacity()];
					// Only the valid samples up to limit are copied; the rest of the
					// capacity-sized array stays zero.
					System.arraycopy(sBuffer.array(), 0, sRev, 0, sBuffer.limit());
					FfmpegUtils.reverse(sRev, sBuffer.limit());
					reverseBuffers[i]=ShortBuffer.wrap(sRev, 0, sBuffer.limit());
					i--;
				}
			} catch (Exception e) {
				AppUtils.logException(e);
			}
			available.release();
			this.isSettingReverseBuffer=false;
		}
		
	}
	
	public synchronized ShortBuffer[] getReversedAudioBuffers(){
		if(reverseBuffers==null){
			setReversedBuffers();
		}
		return reverseBuffers;
	}
	
	public void play(boolean playBackwards){
		play(playBackwards, true);
	}
	
	public synchronized void play(boolean playBackwards, boolean syncToBeginning){
		// With nothing captured there is nothing to play, and no player is started.
		if(this.getAudioBuffers().length==0){
			return;
		}
		// Playing calls off a stop still pending, so a running player goes on.
		interruptAudio=false;
		if(playerThread!=null){
			if(syncToBeginning){
				this.currentBuffer=0;
			}else{
				if(playBackwards!=this.playBackwards){
					// Forward index i and reversed index length-i-1 hold the same audio, so
					// flipping direction keeps the position. With 10 buffers, forward 3 becomes
					// reversed 6; a past-the-end 10 gives -1 and is clamped to 0.
					currentBuffer= this.getAudioBuffers().length-this.currentBuffer-1;
					if(currentBuffer<0){
						currentBuffer=0;
					}
				}
			}
			this.playBackwards=playBackwards;
		}else{
			// set up player thread
			playerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (!interruptAudio) {	
						try{
							if(audioTrack==null){
								int buffSize=AudioTrack.getMinBufferSize(originalSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
								audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, originalSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buffSize,  AudioTrack.MODE_STREAM);
								audioTrack.setStereoVolume(volume, volume);
							}
							if(audioTrack.getPlayState()!= AudioTrack.PLAYSTATE_PLAYING){
								audioTrack.play();
							}
							playAudioClip();
						}catch(Exception ex){
							AppUtils.logException(ex);
						}
					}
					
					//empty the audiotrack buffer
					try{
						audioTrack.flush();
						audioTrack.stop();
						audioTrack.release();
					}catch (Exception e) {}
					
					audioTrack=null;
					synchronized (AudioRecorder.this) {
						playbackStarted=false;
						playerThread=null;
						// A play call after the loop ended called the stop off, so a new player starts.
						if(!interruptAudio){
							play(AudioRecorder.this.playBackwards, false);
						}
						interruptAudio=false;
					}
				}
				
				public void playAudioClip() {
					if(!isSettingReverseBuffer && getAudioBuffers()!=null){
						//find out how fast the original movie is, and play the audio at the same speed
						int targetRate=(int) ((float) originalSampleRate * (CinemagraphGenerator.getInstance().getFps()/CinemagraphGenerator.getInstance().getRecordedFps()));
						audioTrack.setPlaybackRate(targetRate);
						AppUtils.log("buffer number:",currentBuffer+"");
						if(!AudioRecorder.this.playBackwards){
							ShortBuffer sBuffer;
							if(currentBuffer<getAudioBuffers().length){
								sBuffer=getAudioBuffers()[currentBuffer];
							}else{
								// Matching the first buffer's length makes each silent write last
								// about as long as one captured read.
								silentBuffer.limit(getAudioBuffers()[0].limit());
								sBuffer=silentBuffer;
							}
							try{
								audioTrack.write(sBuffer.array(), 0, sBuffer.limit());
							}catch(Exception ex){
								AppUtils.logException(ex);
							}
						}else{
							// Reversed audio is written only when its snapshot covers every
							// forward buffer; otherwise the mismatch is logged and nothing is
							// written on this pass.
							if(getReversedAudioBuffers()!=null && getReversedAudioBuffers().length==getAudioBuffers().length){
								ShortBuffer sBuffer;
								if(currentBuffer<getReversedAudioBuffers().length){
									sBuffer=getReversedAudioBuffers()[currentBuffer];
								}else{
									silentBuffer.limit(getAudioBuffers()[0].limit());
									sBuffer=silentBuffer;
								}
								try{
									audioTrack.write(sBuffer.array(), 0, sBuffer.limit());
								}catch (Exception ex) {
									AppUtils.logException(ex);
								}
							}else{
								try {
									throw new RuntimeException("Reverse buffers not set");
								} catch (Exception e) {
									AppUtils.logException(e);
								}
							}
						}
						updateBufferNumber();
					}
				}
				
				/**
				 * update the buffer number, stopping one past the last buffer
				 */
				private void updateBufferNumber(){
					// The index stops at the array length. With 5 buffers it goes 4 → 5 and then
					// stays at 5, so silence repeats until play or stopPlayback resets it.
					currentBuffer=(currentBuffer+1>getAudioBuffers().length)?currentBuffer:currentBuffer+1;
				}
			}, "AudioRecorder Thread");
			
			playbackStarted=true;
			this.playBackwards=playBackwards;
			try{
				playbackExecutor.execute(playerThread);
			}catch(Exception ex){
				AppUtils.logException(ex);
			}
		}
	}
	
	/**
	 * The player ends after its current write; the index is reset so the next play starts at the
	 * first buffer.
	 */
	public void stopPlayback(){
		this.interruptAudio=true;
		this.currentBuffer=0;
	}
	
	public boolean isMuted(){
		// setMuted only stores 0 or 1, so the 0.5 threshold separates those two values.
		if(this.volume<0.5f){
			return true;
		}else{
			return false;
		}
	}
	public void setMuted(boolean mute){
		this.volume=(mute)?0.0f:1.0f;
		try{
			// If the track does not exist yet, the call fails and is logged; the player applies the
			// volume to the track it creates.
			audioTrack.setStereoVolume(volume, volume);
		}catch(Exception ex){
			AppUtils.logException(ex);
		}
	}
	
	public void setOriginalSampleRate(int sampleRate){
		// Takes effect on the next start and in each rate calculation. An AudioTrack that already
		// exists keeps the rate it was created with until the player restarts.
		this.originalSampleRate=sampleRate;
	}
	
	public int getOriginalSampleRate(){
		return originalSampleRate;
	}
}
