package it.norsatix.mobile.baron;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera preview and, once the surface exists, starts the preview frames (to the
 * preview callback) and the auto-focus. A null camera (none could be opened) shows nothing.
 * The activity releases the camera.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera mCamera;
	private Camera.PreviewCallback mPreviewCallback;
	private Camera.AutoFocusCallback mAutoFocusCallback;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		mPreviewCallback = previewCb;
		mAutoFocusCallback = autoFocusCb;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	/**
	 * The preview is stopped and started again on the changed surface (stopping it also drops
	 * the pending auto-focus callback).
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Without a camera or a surface there is nothing to restart, so the change is ignored.
		if (mCamera == null || holder.getSurface() == null) return;
		try {
			// The preview is stopped before it is pointed at the changed surface.
			mCamera.stopPreview();
		} catch (Exception e) {
			// not started
		}
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// the activity stops and releases the camera
	}

	/**
	 * Order matters: display and frame callback are set before startPreview so the first frame
	 * reaches the callback, and autoFocus is only valid while a preview runs.
	 */
	private void startPreview(SurfaceHolder holder) {
		if (mCamera == null) return;
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(mPreviewCallback);
			mCamera.startPreview();
			mCamera.autoFocus(mAutoFocusCallback);
		} catch (IOException | RuntimeException e) {
			Log.e("BARON", "camera preview not started", e);
		}
	}
}
