/*
 * Holds static camera state shared across screens; AudioRecorder's capture thread reads
 * isRecording, which is why that field is volatile.
 */
package com.quavoria.main.camera;

import android.hardware.Camera;

import com.quavoria.main.CineActivity;

public class BaseCameraActivity extends CineActivity {
	protected static volatile boolean isRecording=false;
	protected static boolean isCapturingFirstTime;
	protected static int cameraToUse=Camera.CameraInfo.CAMERA_FACING_BACK;
	protected static final long MIN_RECORDING_TIME=400;
	public static final int MEDIA_TYPE_VIDEO = 2;
}
