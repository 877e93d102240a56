package com.ralrebex.sipua.ui;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceView;

import org.zoolu.tools.MyLog;

import java.io.IOException;

/**
 * The video of a call: this camera's preview in the local view.
 */
public class CameraCallManager {

	private static final String TAG = "CameraCallManager";

	private static CameraCallManager sInstance;

	private Camera mCamera;

	public static synchronized CameraCallManager getDefault() {
		if (sInstance == null) {
			sInstance = new CameraCallManager();
		}
		return sInstance;
	}

	/**
	 * @param selfView   where this camera's preview is shown
	 * @param otherView  the far end's picture
	 */
	public synchronized void initUI(Context context, SurfaceView selfView, Surface otherView) {
		if (mCamera != null) {
			stopVideo();
		}
		try {
			if (Camera.getNumberOfCameras() == 0) {
				MyLog.e(TAG, "no camera");
				return;
			}
			mCamera = Camera.open(0);
			mCamera.setPreviewDisplay(selfView.getHolder());
			mCamera.startPreview();
		} catch (IOException | RuntimeException e) {
			MyLog.e(TAG, "initUI: " + e);
			stopVideo();
		}
	}

	public synchronized void stopVideo() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
