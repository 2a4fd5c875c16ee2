/*
 * Records a video as a series of clips while the user holds the record button, writing each clip
 * to its own file in a folder made for this session. The camera opens in onCreate, and the preview
 * follows the surface callbacks. Each touch-down configures the single MediaRecorder for a new
 * clip. A Handler tick every 100 ms then advances the total and per-clip counters, which drive the
 * progress bar and enable the buttons, until touch-up stops the clip. Delete removes the last clip
 * in two taps. Confirm joins all clips into one MP4 and opens the share screen.
 */
package com.fenvoto.niurentang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.utils.FileUtil;
import com.my.androidutils.CommonUtils;
import com.my.androidutils.DialogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AppendTrack;

public class MediaRecorderActivity extends Activity implements View.OnClickListener,SurfaceHolder.Callback {

	private SurfaceHolder mHolder;
	private Dialog dialog;
	private MediaRecorder mMediaRecorder;
	private Camera mCamera;
	private Camera.Parameters mParameters;
	private ImageView ivLight,ivAdd,ivDelete,ivConfirm;
	private CamcorderProfile mProfile;
	private int duration;
	/**
	 * 1 is the value that switchCamera and startRecord treat as back-facing and 0 as front-facing;
	 * the camera opened first is index 0.
	 */
	private int cameraPosition = 1;  // 摄像头方向
	private int height;
	private int width;
	private FrameLayout flProgressBar;
	private ProgressBar progressBar;
	private View vTag;
	private int progressBarWidth; // 总进度条的宽度
	private int dp2;
	private int dp1;
	private int MAX_LENGTH = 1800; // 最长为3分钟
	/**
	 * Counted in 100 ms ticks like MAX_LENGTH, so 100 ticks is 10 s, the total below which delete
	 * and confirm stay disabled.
	 */
	private int MIN_LENGTH = 100; 
	/**
	 * Summed in ticks over all kept clips; undo subtracts a deleted clip's length, and the
	 * progress bar shows this value.
	 */
	private int totalTimePass; // 总共写了的时间
	/**
	 * True after the first delete tap has highlighted the last clip, so the next tap deletes it.
	 */
	private boolean isConfirm; // 是否确认
	private String dirPath; // 储存这个视频的集合
	private final int WHAT_TOTAL_TIME_PASS = 1; // 每次递增0.1秒
	private int curTimePass; // 每次按下视频键后的时间
	/**
	 * Index of the last clip in videoList, or -1 when there is none; startRecord, its failure path
	 * and delete each move it together with the list, keeping it at size minus one.
	 */
	private int videoIndex = -1;
	private class VideoInfo {
		String path; // 视频路径
		/**
		 * Tick count of the clip, written only when stop() succeeds; it stays 0 otherwise.
		 */
		int length; // 视频长度
	}
	private List<VideoInfo> videoList = new ArrayList<VideoInfo>();  // 视频路径集合
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.act_paishe);
		initView();
		// One recorder serves every clip; startRecord resets it before each configuration, and
		// onDestroy releases it.
		mMediaRecorder = new MediaRecorder();
		dp1 = CommonUtils.dp2px(this, 1);
		dp2 = CommonUtils.dp2px(this, 2);
		// The timestamp gives each session a fresh folder; mkdir creates only this last level, so
		// the parent must already exist.
		dirPath = CommonUtils.getAppSaveDir().getAbsolutePath() + "/" + Const.PATH_VIDEO + "/" +System.currentTimeMillis();
		File fileDir = new File(dirPath);
		if(!fileDir.exists())
			fileDir.mkdir();
		// The surface callback is registered in initView first; surfaceCreated starts the preview
		// only when mCamera is non-null.
		initCamera();
	}
	/**
	 * 初始化相机信息
	 */
	private void initCamera() {
		mCamera = getCamera();
		if (mCamera != null) {
			initCameraParameters();
		}
	}

	/**
	 * 开启预览
	 */
	private void startPreview(SurfaceHolder holder) {
		try {
			// A failure here is only printed, and startPreview is still called.
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mCamera.startPreview();
		mCamera.cancelAutoFocus();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with surfaceCreated, which starts the preview again when the surface comes back.
		stopPreview();
	}
	
	/**
	 * 切换摄像头
	 */
	private void switchCamera(){
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo(); 
		int cameraCount = 0; 
		cameraCount = Camera.getNumberOfCameras();//得到摄像头的个数 
		// Picks the first camera whose facing is opposite to cameraPosition; if none matches, the
		// loop ends and the current camera stays open.
		for(int i = 0; i < cameraCount; i++){ 
			Camera.getCameraInfo(i, cameraInfo);//得到每一个摄像头的信息 
			if(cameraPosition ==1){ 
				//改变为前置摄像头 
				if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
					//关闭相机闪光灯
					if(mParameters!=null){
						// Only torch mode is cleared; other flash modes are left as they are.
						if(mParameters.getFlashMode()!=null && mParameters.getFlashMode().equals("torch")){
							mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						}
						if(mCamera!=null){
							mCamera.setParameters(mParameters);
						}
					}
					stopPreview();
					if(mCamera!=null){
						// The old camera is released before Camera.open(i), because a camera can
						// be held by only one client at a time.
						mCamera.release();
					}
					mCamera = Camera.open(i);
					mCamera.setDisplayOrientation(90);
					mCamera.lock();
					startPreview(mHolder);
					cameraPosition=0; 
					break; 
				} 
			} else{ 
				//改变为后置摄像头 
				if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK){ 
					stopPreview();
					if(mCamera!=null){
						mCamera.release();
					}
					mCamera = Camera.open(i);
					mCamera.setDisplayOrientation(90);
					mCamera.lock();
					startPreview(mHolder);
					cameraPosition=1; 
					break; 
				} 
			} 
		} 
	}

	private void stopPreview() {
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}
	@SuppressWarnings("deprecation")
	private void initCameraParameters() {
		// Kept in mParameters so that later flash and focus changes can be applied through
		// setParameters.
		mParameters = mCamera.getParameters();
		// 屏幕朝向
		setDispaly();
		mParameters.setPictureFormat(ImageFormat.JPEG);
		mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
		mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		mCamera.setParameters(mParameters);
	}

	private void setDispaly() {
		// Build.VERSION.SDK is the API level as a string; from level 8 the display is rotated by
		// reflection, and below that only the picture rotation parameter is set.
		if (Integer.parseInt(Build.VERSION.SDK) >= 8){
			setDisplayOrientation(mCamera, 90);
		}else{
			mParameters.setRotation(90);
		}
	}

	private void setDisplayOrientation(Camera camera, int rotate) {
		try {
			// Reflection finds the int overload at run time; any exception, including a missing
			// method, is swallowed and the display keeps its orientation.
			Method downPolymorphic = camera.getClass().getMethod("setDisplayOrientation", int.class);
			if (downPolymorphic != null) {
				downPolymorphic.invoke(camera, rotate);
			}
		} catch (Exception e) {
		}
	}

	private Camera getCamera() {
		Camera camera = null;
		try {
			// Any exception leaves camera null, and initCamera then skips the parameter setup.
			camera = Camera.open(0);
		} catch (Exception e) {}
		return camera;
	}

	private void initView() {
		SurfaceView surface = (SurfaceView) findViewById(R.id.surface);
		surface.setOnClickListener(this);
		ImageView ivPaishe = (ImageView)findViewById(R.id.ivPaishe);
		flProgressBar = (FrameLayout)findViewById(R.id.flProgressBar);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		// 获取进度条宽度
		progressBar.postDelayed(new Runnable() {
			@Override
			public void run() {
				progressBarWidth = progressBar.getWidth();
				// Width/18 equals MIN_LENGTH/MAX_LENGTH (100/1800), so the tag marks the minimum
				// length; on a 900 px bar it sits at 50 px.
				int left = progressBarWidth/18;
				vTag.setTranslationX(left);
			}
		}, 500);
		
		// Assigned after the post but before the delayed runnable runs on the main thread.
		vTag = findViewById(R.id.vTag);
		RelativeLayout rlTop = (RelativeLayout)findViewById(R.id.rlTop);
		ImageView ivClose = (ImageView)findViewById(R.id.ivClose);
		ivLight = (ImageView)findViewById(R.id.ivLight);
		ImageView ivSwitchCam = (ImageView)findViewById(R.id.ivSwitchCam);
		RelativeLayout rlBottom = (RelativeLayout)findViewById(R.id.rlBottom);
		ivAdd = (ImageView)findViewById(R.id.ivAdd);
		ivDelete = (ImageView)findViewById(R.id.ivDelete);
		ivConfirm = (ImageView)findViewById(R.id.ivConfirm);
		ivClose.setOnClickListener(this);
		ivSwitchCam.setOnClickListener(this);
		ivDelete.setOnClickListener(this);
		ivConfirm.setOnClickListener(this);
		// Below MIN_LENGTH the timer's rule keeps both unclickable; at 0 s it has not run yet.
		ivDelete.setClickable(false);
		ivConfirm.setClickable(false);
		ivAdd.setOnClickListener(this);
		ivPaishe.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					// Returning true on ACTION_DOWN makes sure this listener also gets the
					// ACTION_UP (or ACTION_CANCEL).
					startRecord();
					return true;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// stopRecord reads curTimePass before the tick is removed; both run on the
					// main thread, so no tick can land in between.
					stopRecord();
					handler.removeMessages(WHAT_TOTAL_TIME_PASS);
					break;
				}
				return false;
			}
		});
		mHolder = surface.getHolder();
		mHolder.setKeepScreenOn(true);
		mHolder.addCallback(this);
		// On old API levels a camera preview needs a push-buffer surface; newer levels set this
		// type themselves.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
	}
	/** 添加黑色的短进度条，用户手指抬起的时候*/
	private void addBlackPoint() {
		View view = new View(this);
		view.setBackgroundColor(Color.BLACK);
		// Marks the end of the clip just stopped at its share of the bar: with a 900 px bar and
		// 450 ticks, 900*450/1800 puts the 1 dp by 2 dp mark at 225 px.
		int left = progressBarWidth * totalTimePass / MAX_LENGTH;
		flProgressBar.addView(view, dp1, dp2);
		view.setTranslationX(left);
	}
	/** 添加确认进度条*/
	private void addConfirmBar(){
		View view = new View(this);
		// The videoIndex tag lets delete find this bar with findViewWithTag and remove it.
		view.setTag(videoIndex); // 给副进度条编号
		view.setBackgroundColor(0xFFCF9A9A);
		VideoInfo vi = videoList.get(videoIndex);
		int width = progressBarWidth * vi.length / MAX_LENGTH;
		// The last clip spans from the total minus its length up to the total: a 300-tick clip
		// ending at 900 ticks on a 900 px bar gives width 150 and left 300.
		int left = progressBarWidth * (totalTimePass - vi.length) / MAX_LENGTH;
		flProgressBar.addView(view, width, dp2);
		view.setTranslationX(left);
	}
	private void stopRecord() {
		if (mMediaRecorder != null) {
			try {
				// stop() throws when no recording is running or no data was captured; the catch
				// leaves the clip length at 0 and draws no mark.
				mMediaRecorder.stop();
				videoList.get(videoIndex).length = curTimePass;
				addBlackPoint();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private void startRecord(){
		curTimePass = 0;
		if(mCamera!=null){
			try {
				// The entry is added before recording starts so that the catch below can roll back
				// the file, the list entry and the index together.
				videoIndex++;
				VideoInfo vi = new VideoInfo();
				vi.path = dirPath + "/" + videoIndex + ".ts";
				videoList.add(vi);
				// reset returns the recorder to its initial state so it can be set up again for
				// each clip.
				mMediaRecorder.reset();
				// The camera must be unlocked before MediaRecorder can use it; the calls below
				// keep the order the recorder requires: sources, profile, output file, prepare,
				// start.
				mCamera.unlock();
				
				mMediaRecorder.setCamera(mCamera);
				mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				
				//设置录制音频
		        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		        // The 480p profile is changed to MPEG-4 with AAC and H.264 at 20 fps; setProfile
		        // applies all of it, so it must come after both sources are set.
		        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
		        profile.fileFormat= MediaRecorder.OutputFormat.MPEG_4;
		        profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
		        profile.videoCodec = MediaRecorder.VideoEncoder.H264;
		        profile.videoBitRate = profile.videoBitRate/2; //降级码率
		        profile.videoFrameRate = 20;
				mMediaRecorder.setProfile(profile);
				
				mMediaRecorder.setOutputFile(vi.path);
				mMediaRecorder.setPreviewDisplay(mHolder.getSurface());
				
				//摄像头正方向录制视频
				if (Build.VERSION.SDK_INT >= 9) {  
			       // The hint sets playback rotation: 90 for the back camera (1) and 270 for the
			       // front camera (0).
			       if (cameraPosition == 1) {  
			          mMediaRecorder.setOrientationHint(90);  
			       } else if (cameraPosition == 0){  
			          mMediaRecorder.setOrientationHint(270);
			       }  
			    } 
				mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
					@Override
					public void onInfo(MediaRecorder mr, int what, int extra) {
						
					}
				});
				mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
					@Override
					public void onError(MediaRecorder mr, int what, int extra) {
						
					}
				});
				mMediaRecorder.prepare();
				mMediaRecorder.start();  // 录制
				System.out.println("mMediaRecorder.start();");
				// Only a started clip is timed. The first tick fires after 100 ms.
				handler.sendEmptyMessageDelayed(WHAT_TOTAL_TIME_PASS, 100);
			} catch (Exception e) {
				// Rolls back the entry added above, so videoIndex again points at the last kept
				// clip.
				FileUtil.deleteFile(videoList.get(videoIndex).path);
				videoList.remove(videoIndex);
				videoIndex--;
				e.printStackTrace();
			}
			
		}
	}
	private void initLoginDlg() {
		View v = View.inflate(this, R.layout.dialog_login, null);
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(v);
		dialog.setCanceledOnTouchOutside(false);
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.surface:
			// A tap switches from continuous to auto focus mode; any failure from setParameters is
			// only printed.
			if(mParameters!=null && mCamera!=null){
				mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				try {
					mCamera.setParameters(mParameters);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.ivSwitchCam:
			switchCamera();
			break;
		case R.id.ivDelete:  // 撤销
			if(isConfirm){
				// On the second tap, the highlighted last clip loses its file, its bar and its
				// share of the total.
				FileUtil.deleteFile(videoList.get(videoIndex).path);
				flProgressBar.removeView(flProgressBar.findViewWithTag(videoIndex));
				totalTimePass -= videoList.get(videoIndex).length;
				progressBar.setProgress(totalTimePass);
				// videoIndex is an int, so this is remove(int) by position; the post-decrement
				// removes the last entry before moving the index back.
				videoList.remove(videoIndex--);
				isConfirm = false;
				// Below MIN_LENGTH again, the timer's rule makes both unclickable.
				if(totalTimePass < MIN_LENGTH){
					ivDelete.setImageResource(R.drawable.delete_nihility_icon);
					ivDelete.setClickable(false);
					ivConfirm.setImageResource(R.drawable.ok_nihility_icon);
					ivConfirm.setClickable(false);
				}
			}else{
				// The first tap only highlights the last clip; isConfirm makes the next tap delete
				// it.
				addConfirmBar();
				isConfirm = true;
			}
			break;
		case R.id.ivClose:
			finish();
			break;
		case R.id.ivConfirm:
			try {
				// Joining can throw on any clip file; a failure shows a toast and leaves the user
				// on this screen.
				toShare(joinClips());
			} catch (Exception e) {
				e.printStackTrace();
				DialogUtil.toast(this, "视频合成失败");
			}
			break;
		case R.id.ivAdd:
			// The path of a picked local video skips joining and goes straight to sharing in
			// onActivityResult.
			startActivityForResult(new Intent(this, LocalVideoActivity.class), REQ_LOCAL_VIDEO);
			break;
		default:
			break;
		}
		
	}
	/**
	 * These request codes let onActivityResult tell the picker result apart from the share result.
	 */
	private final int REQ_LOCAL_VIDEO = 1, REQ_SHARE = 2;

	/**
	 * The clips joined, track by track, into one .mp4 in the session folder.
	 */
	private String joinClips() throws IOException {
		// Tracks are grouped by handler type, such as video or sound, and LinkedHashMap keeps the
		// order in which types are first seen.
		Map<String, List<Track>> tracks = new LinkedHashMap<String, List<Track>>();
		for (VideoInfo vi : videoList) {
			for (Track track : MovieCreator.build(vi.path).getTracks()) {
				if (!tracks.containsKey(track.getHandler()))
					tracks.put(track.getHandler(), new ArrayList<Track>());
				tracks.get(track.getHandler()).add(track);
			}
		}
		Movie movie = new Movie();
		for (List<Track> list : tracks.values())
			movie.addTrack(new AppendTrack(list.toArray(new Track[list.size()])));
		// The file is named after the session folder, so a folder named 123 yields 123.mp4 inside
		// it.
		String path = dirPath + "/" + new File(dirPath).getName() + ".mp4";
		FileOutputStream out = new FileOutputStream(path);
		new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
		out.close();
		return path;
	}

	private void toShare(String path) {
		startActivityForResult(new Intent(this, ShareVideoActivity.class).putExtra("path", path), REQ_SHARE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than OK are ignored, so the recorder screen stays open.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_LOCAL_VIDEO)
				toShare(data.getStringExtra("path"));
			else if (requestCode == REQ_SHARE)
				finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(mCamera!=null)
			startPreview(holder);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the session folder with its clips and any joined file, then releases the
		// recorder and the camera.
		FileUtil.deleteDir(dirPath, false);
		mMediaRecorder.release();
		if(mCamera!=null){
			mCamera.release();
		}
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		this.width = width;
		this.height = height;
		
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The preview stops with the surface; surfaceCreated starts it again on the new one.
		stopPreview();
	}
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case  WHAT_TOTAL_TIME_PASS: // 每隔0.1秒总共写了多少视频
				totalTimePass++;  
				curTimePass++;
				// The buttons are re-evaluated on every tick and are enabled from 100 ticks of
				// total length on.
				if(totalTimePass >= MIN_LENGTH){
					ivDelete.setImageResource(R.drawable.delete_valid_icon);
					ivDelete.setClickable(true);
					ivConfirm.setImageResource(R.drawable.ok_valid_icon);
					ivConfirm.setClickable(true);
				}else{
					ivDelete.setImageResource(R.drawable.delete_nihility_icon);
					ivDelete.setClickable(false);
					ivConfirm.setImageResource(R.drawable.ok_nihility_icon);
					ivConfirm.setClickable(false);
				}
				progressBar.setProgress(totalTimePass);
				// At MAX_LENGTH the clip stops here. Otherwise the handler re-posts itself every
				// 100 ms until ACTION_UP removes the pending message.
				if(totalTimePass >= MAX_LENGTH){
					// The finger may still be down here; its later ACTION_UP calls stopRecord
					// again, whose stop() then throws and is caught there.
					stopRecord();
					break;
				}
				handler.sendEmptyMessageDelayed(WHAT_TOTAL_TIME_PASS, 100);
				break;
			}
		}
	};
	/**
	 * A countdown timer subclass whose finish and tick callbacks take no action.
	 */
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
		}
		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
	
}
