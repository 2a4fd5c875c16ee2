/*
 * Extends the camera library's MediaRecorder so preview frames and recorded audio are handed to
 * UtilityAdapter's renderer. startPreview opens the camera at 640×480 NV21 and 15 fps, and
 * attaches it to the CameraNdkView given to setSurfaceView. The renderer is set to a 480×480
 * output. startRecord opens a renderer output file for each new part, and stopRecord closes that
 * file before the base class stops. setCameraFilter switches between the named filters.
 */
package com.fenvoto.niurentang.common;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.yixia.camera.MediaRecorder;
import com.yixia.camera.UtilityAdapter;
import com.yixia.camera.model.MediaObject;
import com.yixia.camera.util.Log;
import com.yixia.camera.view.CameraNdkView;

public class MyMediaRecorder extends MediaRecorder {
		//无
	public static final String CAMERA_FILTER_NO = "";
	//马赛克
	public static final String CAMERA_FILTER_MOSAICS = "earlyBird";
	//怀旧
	public static final String CAMERA_FILTER_REMINISCENCE = "lomo";
	//霓虹灯光
	public static final String CAMERA_FILTER_NEON_LIGHT = "edge";
	//锐化
	public static final String CAMERA_FILTER_SHARPEN = "pro";
	//旧照片
	public static final String CAMERA_FILTER_OLD_PHOTOS = "oldFilm";
	//黑白效果
	public static final String CAMERA_FILTER_BLACKWHITE = "blackWhite";
	//通透效果
	public static final String CAMERA_FILTER_PASS_THROUGH = "radial";
	//反色效果
	public static final String CAMERA_FILTER_ANTICOLOR = "antiColor";
	private CameraNdkView mSurfaceView;

	/**
	 * Must be called before prepare or startPreview, since startPreview calls setCamera and
	 * getHolder on this view.
	 */
	public void setSurfaceView(final CameraNdkView cameraView) {
		this.mSurfaceView = cameraView;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		UtilityAdapter.RenderDataYuv(data);
	}

	@Override
	public void prepare() {
		// Marks the recorder prepared and always goes on to startPreview, whose own flag prevents
		// a second camera open.
		if (!mPrepared) {
			mPrepared = true;
		}

		startPreview();
	}

	/**
	 * 设置滤镜
	 **/
	public void setCameraFilter(String filter) {
		if (filter == null)
			return;
		// The name is lowercased first, so a constant such as oldFilm reaches the renderer as
		// oldfilm. Both branches set slot 0, including for the empty name.
		String r = filter.toLowerCase();
		if ("".equals(r)) {
			UtilityAdapter.RenderSetFilter(0, "");
		} else {
			UtilityAdapter.RenderSetFilter(0, r);
		}
	}

	@Override
	public MediaObject.MediaPart startRecord() {
		MediaObject.MediaPart part = super.startRecord();
		// When the base returns null, no output file is opened and null is passed back.
		if (part != null) {
			UtilityAdapter.RenderOpenOutputFile(part.mediaPath, part.audioPath);
		}

		return part;
	}

	/**
	 * 结束录制
	 *
	 */
	@Override
	public void stopRecord() {
		// Closes the renderer's file before the base class stops, pairing with the open in
		// startRecord.
		UtilityAdapter.RenderCloseOutputFile();
		super.stopRecord();
	}


	@Override
	public void startPreview() {
		// The flag is set before the try, so after a failed open, later calls return at once
		// without trying again.
		if (!mStartPreview) {
			mStartPreview = true;
			try {
				// Camera id 0 uses the no-argument Camera.open, which opens the first back-facing
				// camera.
				if (mCameraId == 0) {
					camera = android.hardware.Camera.open();// 打开摄像机
				} else {
					camera = android.hardware.Camera.open(mCameraId);// 打开摄像机
				}

				mParameters = camera.getParameters(); // 通过Camera对象获取相机的参数
				mSupportedPreviewSizes = mParameters.getSupportedPreviewSizes();
				mParameters.setPreviewFrameRate(15);
				mParameters.setPreviewSize(640, 480); // 640 × 480

				// Output is a square 480×480 at the same 15 fps as the preview, while input frames
				// are 640×480; the surface is fixed to 480×480 to match the output.
				UtilityAdapter.RenderOutputSettings(480,
						480, 15);

				mParameters.setPreviewFormat(ImageFormat.NV21); // 设置每一帧的格式


				camera.setParameters(mParameters);

				camera.setPreviewCallback(this);

				mSurfaceView.setCamera(camera);
				mSurfaceView.getHolder().setFixedSize(480, 480);

				camera.startPreview();

				// Camera 0 is given 0 and 0 for the last two arguments; any other camera is given
				// 180 and 1.
				if (mCameraId == 0) {
					UtilityAdapter.RenderInputSettings(
							640, 480, 0, 0);
				} else {
					UtilityAdapter.RenderInputSettings(
							640, 480, 180, 1);
				}

				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared();
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (mOnErrorListener != null) {
					mOnErrorListener.onVideoError(102, 0);
				}
				Log.e("Yixia", "showCamera fail " + e.getMessage());
			}
		}
	}


	@Override
	public void receiveAudioData(byte[] sampleBuffer, int len) {
		// Empty reads are skipped; RenderDataPcm receives the whole buffer, not len.
		if (len > 0) {
			UtilityAdapter.RenderDataPcm(sampleBuffer);
		}
	}
}
