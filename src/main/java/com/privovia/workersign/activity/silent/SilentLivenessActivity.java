/*
 * Runs the camera preview for face sign-in and feeds each frame to SilentLivenessApi. When
 * detection reports a face, the image is saved as a JPEG file and its path is handed to the
 * ISilentLiveNessImpl business object, which also gets the lifecycle callbacks. The camera is
 * opened on resume and released on pause, when detection also stops, so it is held only while the
 * screen is visible.
 */
package com.privovia.workersign.activity.silent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.privovia.workersign.R;
import com.privovia.workersign.impl.silentlivenessimpl.ISilentLiveNessImpl;
import com.privovia.workersign.impl.silentlivenessimpl.SilentLiveWorkerAttendImpl;
import com.sensetime.senseid.sdk.liveness.silent.SilentLivenessApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * @Description:静默活体人脸签到页: 摄像头的每一帧交给活体检测, 检测完成后保存人脸照片交给 ISilentLiveNessImpl
 */
public class SilentLivenessActivity extends Activity implements Camera.PreviewCallback,
		SilentLivenessApi.OnLivenessListener {
	private ISilentLiveNessImpl silentLiveNessImpl;
	private SurfaceView sv_preview;
	private Camera mCamera;
	/**
	 * Starts on the front camera; changeCamera flips it between front and back.
	 */
	private int mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_silent_liveness);
		sv_preview = findViewById(R.id.sv_preview);
		silentLiveNessImpl = new SilentLiveWorkerAttendImpl(this);
		silentLiveNessImpl.init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
		// Detection is restarted on each resume because onPause stops it.
		reBegin(null);
		silentLiveNessImpl.contextResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SilentLivenessApi.stop();
		releaseCamera();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		silentLiveNessImpl.contextDestroy();
	}

	@Override
	public void finish() {
		silentLiveNessImpl.contextFinish();
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		silentLiveNessImpl.handlerStartActivityForResult(requestCode, resultCode, data);
	}

	/**
	 * 切换前后摄像头
	 */
	public void changeCamera() {
		mCameraFacing = mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT
				? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		// The open camera is released before the other is opened, since Camera.open fails on a
		// camera still in use.
		releaseCamera();
		openCamera();
	}

	private void openCamera() {
		int cameraId = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Picks the last camera whose facing matches, and cameraId stays 0 if none does; with back
		// at index 0 and front at 1, front facing opens camera 1.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == mCameraFacing) {
				cameraId = i;
			}
		}
		mCamera = Camera.open(cameraId);
		try {
			// A failure to attach the surface is only logged, and the preview still starts.
			mCamera.setPreviewDisplay(sv_preview.getHolder());
		} catch (IOException e) {
			e.printStackTrace();
		}
		mCamera.setPreviewCallback(this);
		mCamera.startPreview();
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// The callback is cleared first so no frame arrives during or after release.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		SilentLivenessApi.inputData(data);
	}

	/**
	 * 检测完成: 保存人脸照片, 交给业务上传
	 */
	@Override
	public void onDetectOver(byte[] faceImage) {
		// The name carries the current time in milliseconds, so successive detections in the app's
		// external files directory do not overwrite each other.
		File photo = new File(getExternalFilesDir(null), "face_" + System.currentTimeMillis() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(faceImage);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The path is passed on even if writing failed, so the receiver may get a missing or
		// partial file.
		silentLiveNessImpl.onDetectOver(photo.getAbsolutePath());
	}

	/**
	 * 重新开始检测
	 */
	public void reBegin(View view) {
		// The View argument is ignored, so callers without a view pass null.
		SilentLivenessApi.start(this);
	}

	/**
	 * 关闭工人信息对话框, 重新开始检测
	 */
	public void reStartScan(AlertDialog dialog) {
		// A null dialog is allowed, so this also serves as a plain restart.
		if (dialog != null) {
			dialog.dismiss();
		}
		reBegin(null);
	}

	public void showToastMsgShort(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
