package com.sensetime.senseid.sdk.liveness.silent;

/**
 * Stand-in for the SenseTime silent liveness SDK (not served by any registry here). It detects
 * nothing: once started, it takes the next camera frame it is given as the detected face image
 * and hands it to the listener; then, like after stop(), it waits to be started again.
 */
public final class SilentLivenessApi {
	private static OnLivenessListener sListener;

	public interface OnLivenessListener {
		void onDetectOver(byte[] faceImage);
	}

	public static synchronized void start(OnLivenessListener listener) {
		sListener = listener;
	}

	public static void inputData(byte[] frame) {
		OnLivenessListener listener;
		synchronized (SilentLivenessApi.class) {
			listener = sListener;
			sListener = null;
		}
		if (listener != null) {
			listener.onDetectOver(frame);
		}
	}

	public static synchronized void stop() {
		sListener = null;
	}
}
