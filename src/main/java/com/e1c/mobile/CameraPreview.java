/*
 * Shows a Camera preview on a SurfaceView and keeps its measured width at a fixed proportion to
 * its height. The camera is bound to the surface when the surface is created; whenever the surface
 * changes or a different camera is set, setCameraDisplayOrientation picks a preview size and
 * rotation before the preview starts. setCamera with null stops the held camera's preview.
 */
package com.e1c.mobile;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Used both as the width/height factor in onMeasure and as the tolerance on aspect-ratio
	 * difference in getOptimalPreviewSize.
	 */
	final double ASPECT_RATIO = 0.75;
	private Camera mCamera;	
	private int mPreviewWidth;
	private int mPreviewHeight;	
	
	public void setCameraDisplayOrientation(int w, int h) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// See android.hardware.Camera.setCameraDisplayOrientation documentation.
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(0, info);
			int r;
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// Front camera with orientation 270 at rotation 0 gives 270, then 90 after the
				// mirror step.
				r = (info.orientation + Utils.getRotation() * 90) % 360;
				r = (360 - r) % 360;  // compensate the mirror
			} else {  // back-facing
				// Back camera with orientation 90 at rotation 1 gives (90 - 90 + 360) % 360 = 0.
				r = (info.orientation - Utils.getRotation() * 90 + 360) % 360;
			}
			Camera.Parameters params = mCamera.getParameters();
			Camera.Size prevSize = getOptimalPreviewSize(params.getSupportedPreviewSizes(), w, h);
			params.setPreviewSize(prevSize.width, prevSize.height);
			params.setRotation(r);
			// Separate try blocks, so a failed setParameters still lets setDisplayOrientation be
			// tried; errors are logged, not thrown.
			try {
				mCamera.setParameters(params);
			} catch (Throwable e1) {
				Utils.error(e1.toString());
			}
			try {
				mCamera.setDisplayOrientation(r);
			} catch (Throwable e2) {
				Utils.error(e2.toString());
			}
		}
	}
	
	/**
	 * Keeps sizes whose width/height ratio is within 0.75 of h/w and picks the height nearest h;
	 * for w 1080, h 1920 the target is 1.78 and a 1920x1080 size passes with a height gap of 840.
	 * Null or empty input gives null.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
	    Camera.Size optimalSize = null;
	    double minDiff = Double.MAX_VALUE;
	    int deviceHeight = h;
	    
	    double targetRatio = (double) deviceHeight / w;

	    if (sizes == null) return null;

	    for (Camera.Size size : sizes) {
	        double ratio = (double) size.width / size.height;
	        if (Math.abs(ratio - targetRatio) > ASPECT_RATIO) continue;
	        if (Math.abs(size.height - deviceHeight) < minDiff) {
	            optimalSize = size;
	            minDiff = Math.abs(size.height - deviceHeight);
	        }
	    }

	    // No size passed the ratio filter, so the nearest height is chosen regardless of ratio.
	    if (optimalSize == null) {
	        minDiff = Double.MAX_VALUE;
	        for (Camera.Size size : sizes) {
	            if (Math.abs(size.height - deviceHeight) < minDiff) {
	                optimalSize = size;
	                minDiff = Math.abs(size.height - deviceHeight);
	            }
	        }
	    }
	    return optimalSize;
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        mPreviewHeight = MeasureSpec.getSize(heightMeasureSpec);
        mPreviewWidth = MeasureSpec.getSize(widthMeasureSpec);
        
        
        // Height is kept. For 1000x600 the width becomes 600/0.75 = 800, and for 400x600 it
        // becomes 450, even if that exceeds the offered width.
        if (mPreviewWidth > mPreviewHeight * ASPECT_RATIO){
        	mPreviewWidth = (int) ((double)mPreviewHeight / ASPECT_RATIO + 0.5);
		} else {
        	mPreviewWidth = (int) ((double)mPreviewHeight * ASPECT_RATIO + 0.5);
		}

        // Do the resizing
        setMeasuredDimension(mPreviewWidth, mPreviewHeight);
    }

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		
		mPreviewWidth = 0;
		mPreviewHeight = 0;

		SurfaceHolder holder = getHolder();		
		holder.addCallback(this);
		// Older platform versions need this type for camera preview surfaces; newer ones set it
		// automatically.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	// Called once the holder is ready
	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, tell the camera where to draw.
		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(holder);				
			} catch (IOException exception) {
				exception.printStackTrace();
			}			
		}
	}

	// Called when the holder is destroyed
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	// Called when holder has changed
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {		
		if (mCamera != null) {			
			setCameraDisplayOrientation(w, h);
			mCamera.startPreview();
		}
	}
	
	public void setCamera(Camera aCamera){
		
		// Passing the camera already held does nothing. The null branch runs only when mCamera
		// differs from null, so stopPreview always has a camera.
		if (mCamera != aCamera){
			if (aCamera != null){
				// camera was opened
				mCamera = aCamera;
				// The new camera draws on the surface that already exists.
				surfaceCreated(getHolder());
				// Update orientation and preview size for the current view size.
				setCameraDisplayOrientation(getWidth(), getHeight());
				mCamera.startPreview();
			} else {
				// camera was closed.
				mCamera.stopPreview();
				mCamera = aCamera;
			}
		}		
	}
}
