package com.quavoria.main.camera;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the camera preview's GL surface. The camera draws the preview itself through
 * setPreviewDisplay, so the renderer only keeps the viewport and clears to black behind it.
 */
public class GLRenderer implements GLSurfaceView.Renderer {

	/**
	 * The activity is not kept.
	 */
	public GLRenderer(Activity activity) {
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Called again for each new EGL context, so GL state is set here rather than once.
		GLES20.glClearColor(0f, 0f, 0f, 1f);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Follows every size change, such as a rotation.
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}
}
