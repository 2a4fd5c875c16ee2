// Stand-in for the Yixia recorder SDK's MediaRecorder base: pure Java, no native engine.
package com.yixia.camera;

import android.hardware.Camera;

import com.fenvoto.niurentang.Const;
import com.my.androidutils.CommonUtils;
import com.yixia.camera.model.MediaObject;

import java.io.File;
import java.util.List;

/**
 * Camera recorder base: opens the camera and names the files of each recorded part.
 */
public abstract class MediaRecorder implements Camera.PreviewCallback {
	protected boolean mPrepared;
	protected boolean mStartPreview;
	protected int mCameraId;
	protected Camera camera;
	protected Camera.Parameters mParameters;
	protected List<Camera.Size> mSupportedPreviewSizes;
	protected OnPreparedListener mOnPreparedListener;
	protected OnErrorListener mOnErrorListener;

	public interface OnPreparedListener {
		void onPrepared();
	}

	public interface OnErrorListener {
		void onVideoError(int what, int extra);
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		mOnErrorListener = l;
	}

	/** Opens the camera; the subclass does it. */
	public void prepare() {
	}

	/** Starts the preview, its frames going to onPreviewFrame; the subclass does it. */
	public void startPreview() {
	}

	/**
	 * A new part, its video and audio files named by the time under getAppSaveDir()/PATH_VIDEO.
	 * The subclass opens them with UtilityAdapter.RenderOpenOutputFile.
	 */
	public MediaObject.MediaPart startRecord() {
		File dir = new File(CommonUtils.getAppSaveDir(), Const.PATH_VIDEO);
		dir.mkdirs();
		String name = dir.getAbsolutePath() + "/" + System.currentTimeMillis();
		MediaObject.MediaPart part = new MediaObject.MediaPart();
		part.mediaPath = name + ".yuv";
		part.audioPath = name + ".pcm";
		return part;
	}

	/** Ends the part; the subclass closes its files. */
	public void stopRecord() {
	}

	/** Takes one read of audio samples; the subclass writes them. */
	public void receiveAudioData(byte[] sampleBuffer, int len) {
	}
}
