package com.quavoria.main.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import com.quavoria.main.AppUtils;

import java.io.IOException;

public class CameraPreview extends GLSurfaceView implements SurfaceHolder.Callback {
	    private static final String TAG = "CameraPreview";
	    
	    private final Camera mCamera;
	    private final CineFrameRecorder frameRecorder;
	    private final boolean adjustScreenRatio=true;
	    private final SurfaceHolder mHolder;
	    private final GLRenderer renderer;
	    private boolean isReady=false;
	    public CameraPreview(Activity context, Camera camera, CineFrameRecorder recorder) {
	        super(context);
	        
	        frameRecorder=recorder;
	        mCamera = camera;
	        renderer = new GLRenderer(context);
	        setEGLContextClientVersion(2);
	        
	        // Install a SurfaceHolder.Callback so we get notified when the
	        // underlying surface is created and destroyed.
	        mHolder = getHolder();
	        mHolder.addCallback(this);
	        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    }

	    public void surfaceCreated(SurfaceHolder holder) {
	        // The Surface has been created, now tell the camera where to draw the preview.
	        try {
	            // If this fails with an IllegalStateException or RuntimeException, it is ignored
	            // without logging, and surfaceChanged sets up the preview again.
	            mCamera.setPreviewDisplay(holder);
	            setRenderer(renderer);
	            mCamera.startPreview();
	        } catch (IllegalStateException ex){
	        	
	        } catch (RuntimeException ex){
	        	
	        } catch (IOException e) {
	        	AppUtils.logException(e);
	            Log.e(TAG, "Error setting camera preview: " + e.getMessage());
	        } catch (Exception e) {
	        	AppUtils.logException(e);
	            Log.e(TAG, "Error setting camera preview: " + e.getMessage());
	        }
	    }

	    public void surfaceDestroyed(SurfaceHolder holder) {
	      
	    }

	    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	        // If your preview can change or rotate, take care of those events here.
	        // Make sure to stop the preview before resizing or reformatting it.

	        if (mHolder.getSurface() == null){
	          // preview surface does not exist
	          return;
	        }

	        // stop preview before making changes
	        try {
	        	// The preview must be stopped before its parameters or display change.
	        	mCamera.stopPreview();
	        } catch (Exception e){
	          // ignore: tried to stop a non-existent preview
	        }

	        Camera.Parameters cameraParams = null; 
	        try{
	        	//get some supported params from the camera
		        cameraParams = mCamera.getParameters();
	        }catch(RuntimeException ex){
	        	// A RuntimeException here means the camera can no longer be used, so setup stops
	        	// without logging.
	        	return;
	        }catch(Exception ex){
	        	AppUtils.logException(ex);
	        	return;
	        }
	        int previewFormat=cameraParams.getPreviewFormat();
	        // The NV21 format is set on the local parameters only; they are never applied, so
	        // previewFormat still gives the recorder the camera's own format.
	        if(previewFormat!=ImageFormat.NV21){
	        	try {
					throw new RuntimeException("Default preview format is not NV21!");
				} catch (Exception e) {
					AppUtils.logException(e);
				}
	        	//try to set the prefered preview format 
	        	cameraParams.setPreviewFormat(ImageFormat.NV21);
	        }
	        Camera.Size optimalSize=cameraParams.getPreviewSize();
	        Camera.Size preferredSizeForVideo=cameraParams.getPreferredPreviewSizeForVideo();
	        
	        // The recorder prefers the video size when the camera reports one, and falls back to
	        // the current preview size.
	        try{
		        if(preferredSizeForVideo!=null){
		        	 frameRecorder.setPreferredFrameSize(preferredSizeForVideo);
		        }else{
		        	 frameRecorder.setPreferredFrameSize(optimalSize);
		        }
		        frameRecorder.setFrameSize(optimalSize);
		        frameRecorder.setPreviewFormat(previewFormat);
	        	frameRecorder.setCamera(mCamera);
	        }catch(Exception ex){
	        	AppUtils.logException(ex);
	        	return;
	        }
	        try{
		        // set the frame record callback for realz
		        mCamera.setPreviewCallback(frameRecorder.getPreviewCallback());
	        }catch (Exception e){
	        	Log.e(TAG, "Error starting camera preview: " + e.getMessage());
	        	AppUtils.logException(e);
	        }
	        try{
	        	//set the new preview surface
	        	mCamera.setPreviewDisplay(mHolder);
	        }catch(IOException ex){
	        	ex.printStackTrace();
	        	AppUtils.logException(ex);
	        }
	        catch(RuntimeException ex){
	        	if(ex!=null){
	        		AppUtils.log(ex.getMessage());
	        	}
	        	
	        	AppUtils.logException(ex);
	        	return;
	        }
	        try {	
		        // start preview with new settings
		        mCamera.startPreview();
	        } catch (Exception e){
	        	if(e!=null){
	        		AppUtils.log(e.getMessage());
	        	}
	        	AppUtils.logException(e);
	        	((Activity) this.getContext()).finish();
	        }
	    }

	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    	try{
		        Camera.Parameters cameraParams = mCamera.getParameters();
		        Camera.Size preferredSizeForVideo = cameraParams.getPreferredPreviewSizeForVideo();
		        Camera.Size optimalSize = cameraParams.getPreviewSize();
		        
		        int specWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		        // This ratio is height over width in sensor terms; its inverse times the view
		        // width gives the height, so 640x480 on a 720 wide view gives 960.
		        float previewValue=optimalSize.height/(float) optimalSize.width;
		        int width;
		        int height;
		        
		        // keep the full width and derive the height from the aspect ratio of the frames
		        if(BaseCameraActivity.cameraToUse==Camera.CameraInfo.CAMERA_FACING_BACK && CineFrameRecorder.PRESERVE_FRAME_ASPECT_RATIO && preferredSizeForVideo!=null){
		        	CineFrameRecorder.shouldAdjustAspectRatio=true;
		        	previewValue=(preferredSizeForVideo.height/(float) preferredSizeForVideo.width);
			        width = specWidth;
			        height = (int) (specWidth * (1f/previewValue));
		        }else{
		        	CineFrameRecorder.shouldAdjustAspectRatio=false;
		        	width = specWidth;
			        height = (int) (specWidth * (1f/previewValue));
		        }
		        
		        setMeasuredDimension(width, height);
	    	}catch(RuntimeException ex){
	    		// If the camera cannot report its parameters, the default measuring is used, and
	    		// the view is still marked ready.
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
	    	isReady=true;
	    }
	    
	    public boolean isReady(){
	    	return isReady;
	    }
}
