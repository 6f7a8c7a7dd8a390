/*
 * Shows the camera's live picture on a SurfaceView. The camera is opened in the constructor and
 * its preview starts once the surface exists. When the view leaves the window, the preview is
 * stopped and the camera released.
 */
package com.dordafen.metro;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/** The back camera's live picture behind the AR overlay; the camera is released when it is removed. */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	public Camera camera;

	public CameraPreview (Context context) {
		super(context);
		// The camera is held from construction until the view is detached, even before any surface
		// exists to draw on.
		camera = Camera.open();
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated (SurfaceHolder holder) {
		try {
			// The preview display must be set before startPreview. A failure here is only logged,
			// which leaves the view blank.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		}
		catch (IOException e) {
			Log.e("app", "camera preview", e);
		}
	}

	@Override
	public void surfaceChanged (SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed (SurfaceHolder holder) {
	}

	@Override
	protected void onDetachedFromWindow () {
		super.onDetachedFromWindow();
		// The preview is stopped before the camera is released, and the field is set to null
		// afterwards.
		camera.stopPreview();
		camera.release();
		camera = null;
	}
}
