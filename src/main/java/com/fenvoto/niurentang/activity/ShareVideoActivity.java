/*
 * Lets the user title a recorded video (file path from the launching intent), pick one of three
 * categories and toggle social platforms, then either upload it with HttpUtil.uploadVideo or save
 * it as a local draft through DraftDao on a background thread. A successful upload copies the file
 * to the camera directory, parses the first element of the JSON array reply into showInfo, removes
 * the draft if the screen was opened from one, and finishes. After that it shares to each chosen
 * platform one at a time through the Umeng ShareAction, with each listener callback starting the
 * next share. isClose, set in onDestroy, makes a late upload failure save a draft instead of
 * touching the screen.
 */
package com.fenvoto.niurentang.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fenvoto.niurentang.App;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.common.DraftDao;
import com.fenvoto.niurentang.model.DraftInfo;
import com.fenvoto.niurentang.model.ShowList;
import com.fenvoto.niurentang.model.VideoInfo;
import com.fenvoto.niurentang.model.VideoStatusList;
import com.fenvoto.niurentang.utils.AnimationUtil;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.FileUtil;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.fenvoto.niurentang.widget.MyRadioGroup;
import com.my.androidutils.CommonUtils;
import com.my.androidutils.ConfigUtil;
import com.my.androidutils.DialogUtil;
import com.my.androidutils.ImageUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareVideoActivity extends BaseActivity{
	private EditText etTitle;
	private ImageView ivSina;
	private ImageView ivWeixin;
	private ImageView ivWXFriends;
	private ImageView ivQQ;
	private ImageView ivQQSpace;
	private TextView tvShare;
	private RadioButton rb1,rb2,rb3;
	private String path;
	/**
	 * Queue of selected platform layout ids, filled by getShareList after upload and consumed
	 * head-first by shareToThirdPart.
	 */
	private List<Integer> shareList;
	/**
	 * Entry returned by the upload; shareToThirdPart reads its short_url, name and thumbnailUrl,
	 * so it must be set before sharing starts.
	 */
	private ShowList.ShowInfo showInfo;
	/**
	 * True once onDestroy has run; upload callbacks check it to save a draft rather than toast or
	 * update views.
	 */
	private boolean isClose;
	private Dialog dlgSaving;
	private LinearLayout llSina,llWeixin,llWXFriends,llQQ,llQQSpace;
	/**
	 * Category id sent with the upload and stored in drafts; only switchCategory and onCreate
	 * assign it (18, 23 or 24, or an intent value).
	 */
	private int cid;
	private String entryId;
	private String tokenId;
	private DraftDao dao;
	/**
	 * True when the intent carried a cid, meaning this video came from a draft that save updates
	 * and a successful share deletes.
	 */
	private boolean isFromDraft;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_share_video);
		dao = new DraftDao(this);
		path = getIntent().getStringExtra("path");
		String title = getIntent().getStringExtra("title");
		// A missing cid extra yields -1, which marks a new recording and defaults to category 18;
		// any supplied value marks a draft.
		cid = getIntent().getIntExtra("cid", -1);
		if(cid == -1){
			isFromDraft = false;
			cid = 18;
		}else{
			isFromDraft = true;
		}
		setBarTitle("分享");
		setRightText("存草稿");
		initView();
		listenSoftInput();
		if(!TextUtils.isEmpty(title)){
			etTitle.setText(title);
			etTitle.setSelection(etTitle.length());
		}
		// Highlights the button matching cid; any other value, e.g. an intent cid of 5, falls to
		// switchCategory, which resets cid to 18 and highlights rb1.
		switch (cid) {
			case 18:
				rb1.setBackgroundColor(0xFFDDDDDD);
				break;
			case 23:
				rb2.setBackgroundColor(0xFFDDDDDD);
				break;
			case 24:
				rb3.setBackgroundColor(0xFFDDDDDD);
				break;
			default:
				switchCategory(R.id.rb1);
				break;
		}
	}
	/**
	 * Detects the soft keyboard by comparing the root view height with the layout's height after
	 * every layout pass.
	 */
	private void listenSoftInput(){
		final View rlRoot = findViewById(R.id.rlRoot);
		rlRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
			    int heightDiff = rlRoot.getRootView().getHeight() - rlRoot.getHeight();
			    // A gap larger than a third of the screen is treated as the keyboard being open;
			    // e.g. with SCREEN_HEIGHT 1920 the threshold is 640, so a 1920 root over an 1100
			    // layout (gap 820) shows the cursor.
			    if (heightDiff > Config.SCREEN_HEIGHT/3) {
			        etTitle.setCursorVisible(true);
			    } else {
			    	// When the keyboard is gone the cursor is hidden only if text exists, so an
			    	// empty field keeps its visible cursor.
			    	if(etTitle.length()>0)
			    		etTitle.setCursorVisible(false);
			    }
			}
		});
	}
	private void initView() {
		etTitle = (EditText)findViewById(R.id.etTitle);
		MyRadioGroup rg = (MyRadioGroup)findViewById(R.id.rg);
		
		llSina = (LinearLayout)findViewById(R.id.llSina);
		llWeixin = (LinearLayout)findViewById(R.id.llWeixin);
		llWXFriends = (LinearLayout)findViewById(R.id.llWXFriends);
		llQQ = (LinearLayout)findViewById(R.id.llQQ);
		llQQSpace = (LinearLayout)findViewById(R.id.llQQSpace);
		
		ivSina = (ImageView)findViewById(R.id.ivSina);
		ivWeixin = (ImageView)findViewById(R.id.ivWeixin);
		ivWXFriends = (ImageView)findViewById(R.id.ivWXFriends);
		ivQQ = (ImageView)findViewById(R.id.ivQQ);
		ivQQSpace = (ImageView)findViewById(R.id.ivQQSpace);
		
		tvShare = (TextView)findViewById(R.id.tvShare);
		rb1 = (RadioButton)findViewById(R.id.rb1);
		rb2 = (RadioButton)findViewById(R.id.rb2);
		rb3 = (RadioButton)findViewById(R.id.rb3);
		
		// Each platform layout's tag holds its selected state as a Boolean; it must be set here
		// because onClick and getShareList cast and unbox it, and a null tag would throw a
		// NullPointerException.
		llSina.setTag(false);
		llWeixin.setTag(false);
		llWXFriends.setTag(false);
		llQQ.setTag(false);
		llQQSpace.setTag(false);
		
		llSina.setOnClickListener(this);
		llWeixin.setOnClickListener(this);
		llWXFriends.setOnClickListener(this);
		llQQ.setOnClickListener(this);
		llQQSpace.setOnClickListener(this);
		tvShare.setOnClickListener(this);
		AnimationUtil.chageAlphaOnTouch(tvShare);
		
		rg.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(MyRadioGroup group, int checkedId) {
				switchCategory(checkedId);
			}
		});
		etTitle.setCursorVisible(false);
		// Returning true consumes every editor action; only NEXT does anything, hiding the
		// keyboard and cursor.
		etTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
		    @Override  
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
		        switch (actionId) {    
		        case EditorInfo.IME_ACTION_NEXT:    
		        	CommonUtils.hideKeyboard(ShareVideoActivity.this,etTitle);
		        	etTitle.setCursorVisible(false);
		            break;    
		        case EditorInfo.IME_ACTION_SEND:    
		            break;    
		        case EditorInfo.IME_ACTION_DONE:
		            break;   
		        case EditorInfo.IME_ACTION_PREVIOUS:    
		            break;    
		        }    
		      
		        return true;  
		    }
		});
		// Shows the cursor on touch-down and returns false so the EditText still handles the touch
		// and takes focus.
		etTitle.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	etTitle.setCursorVisible(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                }
                return false;
			}
		});
	}
	/**
	 * Clears all three highlights first so only the chosen button stays grey; an unknown id leaves
	 * cid unchanged and all buttons white.
	 */
	private void switchCategory(int checkedId) {
		rb1.setBackgroundColor(Color.WHITE);
		rb2.setBackgroundColor(Color.WHITE);
		rb3.setBackgroundColor(Color.WHITE);
		switch (checkedId) {
		case R.id.rb1:
			cid = 18;
			rb1.setBackgroundColor(0xFFDDDDDD);
			break;
		case R.id.rb2:
			cid = 23;
			rb2.setBackgroundColor(0xFFDDDDDD);
			break;
		case R.id.rb3:
			cid = 24;
			rb3.setBackgroundColor(0xFFDDDDDD);
			break;
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	private void getUncompleteListLocal() {
		String[] ids = readToken();
		if(ids==null)
			return;
		if(ids.length>0){
			DialogUtil.showTipDialog(this, "发现上传失败视频，是否继续上传？");
		}
		for(int i=0;i<ids.length;i++){
			getVideoInfo(ids[i]);
		}
	}
	private void getUncompleteList() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("filter:objectType", "KalturaUploadTokenFilter");
		map.put("filter:statusEqual", "1");
		map.put("filter:idEqual", Config.userInfo.id);
		
		HttpUtil.postForm("service=uploadToken&action=list", map, new DefaultCallback() {

			@Override
			public void onSuccess(String result) {
				VideoStatusList list = new Gson().fromJson(result, VideoStatusList.class);
				for(int i=0;i<list.objects.size();i++){
					getVideoInfo(list.objects.get(i).id);
				}
			}

			@Override
			public void onFailed(String code, String message) {
				DialogUtil.toast(ShareVideoActivity.this,message);
			}

			@Override
			public void onException(String code, String message) {
				DialogUtil.toast(ShareVideoActivity.this,message);
			}
		});
	}
	private void getVideoInfo(String id) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("uploadTokenId", id);
		
		HttpUtil.postForm("service=uploadToken&action=get", map, new DefaultCallback() {

			@Override
			public void onSuccess(String result) {
				VideoInfo info = new Gson().fromJson(result, VideoInfo.class);
				continueUploadVideo(info);
			}

			@Override
			public void onFailed(String code, String message) {
				DialogUtil.toast(ShareVideoActivity.this,message);
			}

			@Override
			public void onException(String code, String message) {
				DialogUtil.toast(ShareVideoActivity.this,message);
			}
		});
	}
	private void addVideo() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("entry:objectType", "KalturaMediaEntry");
		map.put("entry:name", etTitle.getText().toString().trim());
		map.put("entry:categoriesIds", cid+"");
		map.put("entry:mediaType", "1");
		map.put("entry:sourceType", "1");
		
		HttpUtil.postForm("service=media&action=add", map, new DefaultCallback() {

			@Override
			public void onSuccess(String result) {
				ShowList.ShowInfo info = new Gson().fromJson(result, ShowList.ShowInfo.class);
				entryId = info.id;
				getToken();
			}

			@Override
			public void onFailed(String code, String message) {
				DialogUtil.toast(ShareVideoActivity.this,message);
			}

			@Override
			public void onException(String code, String message) {
				DialogUtil.toast(ShareVideoActivity.this,message);
			}
		});
	}
	private void getToken() {
		Map<String, String> map = new HashMap<String, String>();
		File file = new File(path);
		map.put("fileName",file.getName());
		map.put("fileSize",file.length()+"");
		
		HttpUtil.postForm("service=uploadToken&action=add", map, new DefaultCallback() {

			@Override
			public void onSuccess(String result) {
				try {
					JSONObject jo = new JSONObject(result);
					String token = jo.getString("id");
					tokenId = token;
					uploadVideo(token);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(String code, String message) {
				DialogUtil.toast(ShareVideoActivity.this,message);
			}

			@Override
			public void onException(String code, String message) {
				DialogUtil.toast(ShareVideoActivity.this,message);
			}
		});
	}
	private void uploadVideo(final String tokenId) {
		HttpUtil.uploadVideoToToken(tokenId, path, new DefaultCallback() {

			@Override
			public void onSuccess(String result) {
				bindVideo(tokenId);
			}

			@Override
			public void onFailed(String code, String message) {
				if(isClose){
					saveFailedDraft();
				}else{
					DialogUtil.toast(ShareVideoActivity.this,message);
				}
			}

			@Override
			public void onException(String code, String message) {
				if(isClose){
					saveFailedDraft();
				}else{
					DialogUtil.toast(ShareVideoActivity.this,message);
				}
			}
		});
	}
	private void bindVideo(String tokenId) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("entryId", entryId);
		map.put("resource:objectType", "KalturaUploadedFileTokenResource");
		map.put("resource:token", tokenId);
		
		HttpUtil.postForm("service=media&action=addContent", map, new DefaultCallback() {

			@Override
			public void onSuccess(String result) {
				DialogUtil.toast(ShareVideoActivity.this,"分享成功");
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFailed(String code, String message) {
				DialogUtil.toast(ShareVideoActivity.this,message);
			}

			@Override
			public void onException(String code, String message) {
				DialogUtil.toast(ShareVideoActivity.this,message);
			}
		});
	}
	
	private void continueUploadVideo(final VideoInfo info) {
	}
	private void addToken(String tokenId) {
		if(tokenId==null||tokenId.length()==0)
			return;
		String[] ids = readToken();
		if(ids==null)
			return;
		String[] ids2 = Arrays.copyOf(ids, ids.length+1);
		ids2[ids.length] = tokenId;
		saveToken(ids2);
	}
	/**
	 * Stored ids are one comma-separated string; an empty string gives null rather than an empty
	 * array.
	 */
	private String[] readToken() {
		String str = ConfigUtil.get(Const.KEY_TOKEN_IDS,"");
		return str.isEmpty()?null:str.split(",");
	}
	/**
	 * Joins ids by prefixing each with a comma and dropping the first character, e.g. {"a","b"}
	 * gives ",a,b" then "a,b"; null or empty stores an empty string.
	 */
	private void saveToken(String[] ids) {
		if(ids==null||ids.length==0){
			ConfigUtil.set(Const.KEY_TOKEN_IDS,"");
			return;
		}
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<ids.length;i++){
			sb.append(","+ids[i]);
		}
		ConfigUtil.set(Const.KEY_TOKEN_IDS,sb.substring(1));
	}

	private void saveFailedDraft() {
		if(!isClose)
			dlgSaving = DialogUtil.showLoadingDialog(this,"正在保存...");
		new Thread(){
			@Override
			public void run() {
				DraftInfo info = new DraftInfo();
				info.time = Calendar.getInstance().getTimeInMillis();
				String picPath = Config.getDraftDir()+"/"+info.time+".jpg";
				String videoPath = Config.getDraftDir()+"/"+info.time+".mp4";
				ImageUtil.saveVideoThumbnail(picPath,path);
				FileUtil.copy(path,videoPath);
				info.cid = cid;
				info.tokenId = tokenId;
				info.entryId = entryId;
				info.videoPath = videoPath;
				info.picPath = picPath;
				info.title = etTitle.getText().toString().trim();
				info.isFailed = true;
				dao.insertDraft(info);
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						DialogUtil.toast(ShareVideoActivity.this,"上传失败，已保存至草稿箱");
						tvRight.setText("继续拍摄");
					}
				});
				if(dlgSaving!=null)
					dlgSaving.dismiss();
			}
		}.start();
	}
	
	/**
	 * Builds the list in a fixed order, Sina, QQ, QQ space, Weixin, Weixin friends, regardless of
	 * the order in which the user toggled them.
	 */
	private List<Integer> getShareList(){
		List<Integer> listToShare = new ArrayList<>();

		if((Boolean) llSina.getTag())
			listToShare.add(R.id.llSina);
		if((Boolean) llQQ.getTag())
			listToShare.add(R.id.llQQ);
		if((Boolean) llQQSpace.getTag())
			listToShare.add(R.id.llQQSpace);
		if((Boolean) llWeixin.getTag())
			listToShare.add(R.id.llWeixin);
		if((Boolean) llWXFriends.getTag())
			listToShare.add(R.id.llWXFriends);
		return listToShare;
	}
	
	/**
	 * Handles the bar's right text, the share button and the five platform toggles; the share
	 * validation paths return early and so skip super.onClick.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvRight:
			// The right text starts as save-draft; after a save it becomes continue-shooting, and
			// a tap then just finishes with RESULT_OK.
			if("存草稿".equals(tvRight.getText().toString()))
				save(false);
			else{
				setResult(RESULT_OK);
				finish();
			}
			break;
		case R.id.tvShare:
			if(cid==0){
				DialogUtil.toast(this, "请选择分类");
				return;
			}
			// The title is trimmed before the check, so whitespace alone counts as empty and
			// blocks the upload.
			if(etTitle.getText().toString().trim().isEmpty()){
				DialogUtil.toast(this, "标题不能为空");
				return;
			}
			DialogUtil.toast(this, "发布中，请稍后...");
			share();
			break;
		case R.id.llSina:
			// Each toggle flips the Boolean tag and swaps the icon between its on and off images;
			// getShareList later reads only the tag.
			if((Boolean)v.getTag()){
				ivSina.setImageResource(R.drawable.weibo_share_off_icon);
				v.setTag(false);
			}else{
				ivSina.setImageResource(R.drawable.ic_share_sina);
				v.setTag(true);
			}
			break;
		case R.id.llWeixin:
			if((Boolean)v.getTag()){
				ivWeixin.setImageResource(R.drawable.weixin_shara_off_icon);
				v.setTag(false);
			}else{
				ivWeixin.setImageResource(R.drawable.ic_share_weixin);
				v.setTag(true);
			}
			break;
		case R.id.llWXFriends:
			if((Boolean)v.getTag()){
				ivWXFriends.setImageResource(R.drawable.friends_share_off_icon);
				v.setTag(false);
			}else{
				ivWXFriends.setImageResource(R.drawable.ic_share_wxfriends);
				v.setTag(true);
			}
			break;
		case R.id.llQQ:
			if((Boolean)v.getTag()){
				ivQQ.setImageResource(R.drawable.ic_qq_off);
				v.setTag(false);
			}else{
				ivQQ.setImageResource(R.drawable.ic_share_qq);
				v.setTag(true);
			}
			break;
		case R.id.llQQSpace:
			if((Boolean)v.getTag()){
				ivQQSpace.setImageResource(R.drawable.icon_qone_off);
				v.setTag(false);
			}else{
				ivQQSpace.setImageResource(R.drawable.ic_share_qqspace);
				v.setTag(true);
			}
			break;
		default:
			break;
		}
		super.onClick(v);
	}
	/**
	 * Disables the share button while the request is in flight so repeated taps don't start a
	 * second upload; every callback path re-enables it unless the activity is closed.
	 */
	private void share() {
		tvShare.setEnabled(false);
		tvShare.setText("分享中...");
		HttpUtil.uploadVideo(cid+"",etTitle.getText().toString().trim(),path,new DefaultCallback() {
			
			@Override
			public void onSuccess(String result) {
				// Copies the source video into the camera directory before checking the response,
				// so the copy happens even if parsing then fails.
				FileUtil.copy(path, Config.getCameraDir().getAbsolutePath()+"/"+new File(path).getName());
				try {
					JSONArray ja = new JSONArray(result);
					 showInfo = new Gson().fromJson(ja.getString(0), ShowList.ShowInfo.class);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// If parsing threw, showInfo keeps its earlier value, null on the first attempt,
				// so a malformed reply lands in this failure branch.
				if(showInfo==null||showInfo.id==null) {
					DialogUtil.toast(ShareVideoActivity.this,"分享失败");
					tvShare.setText("分享");
					tvShare.setEnabled(true);
					return;
				}
				
				DialogUtil.toast(ShareVideoActivity.this,"分享成功");
				tvShare.setText("分享");
				tvShare.setEnabled(true);
				// A draft-sourced video is deleted from the database and disk, and the broadcast
				// lets draft listings refresh.
				if(isFromDraft){
					removeDraft(path);
					sendBroadcast(new Intent(Const.ACTION_DRAFT_UPDATE));
				}
				setResult(RESULT_OK);
				finish();
				
				// Runs after finish(), which only schedules the activity's end, so the selected
				// platforms are still collected and sharing starts.
				shareList = getShareList();
				if(shareList.size()>0)
					shareToThirdPart();
			}
			
			@Override
			public void onFailed(String code, String message) {
				// After the activity is destroyed no toast or view update is attempted; the video
				// is saved as a failed draft instead.
				if(isClose){
					save(true);
				}else{
					DialogUtil.toast(ShareVideoActivity.this,message);
					tvShare.setText("分享");
					tvShare.setEnabled(true);
				}
			}
			
			@Override
			public void onException(String code, String message) {
				if(isClose){
					save(true);
				}else{
					DialogUtil.toast(ShareVideoActivity.this,message);
					tvShare.setText("分享");
					tvShare.setEnabled(true);
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set after super.onDestroy, so upload callbacks arriving later see the activity as
		// closed.
		isClose = true;
	}

	/**
	 * Relies on drafts storing the thumbnail next to the video with the same base name, e.g.
	 * "123.mp4" and "123.jpg".
	 */
	private void removeDraft(String path) {
		dao.deleteDraft(path);
		FileUtil.deleteFile(path);
		FileUtil.deleteFile(path.replace(".mp4", ".jpg"));
	}
	
	/**
	 * Runs on save's background thread; it rewrites the category and title of the existing draft
	 * row keyed by path.
	 */
	private void updateDraft(String path) {
		dao.updateDraft(path,cid+"",etTitle.getText().toString().trim());
		setResult(RESULT_OK);
	}
	
	/**
	 * Does the thumbnail extraction and file copy on a new thread, then posts the toast and label
	 * change back to the UI thread.
	 */
	private void save(final boolean isFailed) {
		// The loading dialog is shown only while the activity is alive, which is why dismissal
		// later checks dlgSaving for null.
		if(!isClose)
			dlgSaving = DialogUtil.showLoadingDialog(this,"正在保存...");
		new Thread(){
			@Override
			public void run() {
				if(isFromDraft){
					updateDraft(path);
				}else{
					DraftInfo info = new DraftInfo();
					// The current time in milliseconds names both the thumbnail and the video
					// copy, giving them the shared base name removeDraft depends on.
					info.time = Calendar.getInstance().getTimeInMillis();
					String picPath = Config.getDraftDir()+"/"+info.time+".jpg";
					String videoPath = Config.getDraftDir()+"/"+info.time+".mp4";
					ImageUtil.saveVideoThumbnail(picPath,path);
					FileUtil.copy(path,videoPath);
					info.cid = cid;
					info.tokenId = tokenId;
					info.videoPath = videoPath;
					info.picPath = picPath;
					info.title = etTitle.getText().toString().trim();
					info.isFailed = isFailed;
					dao.insertDraft(info);
				}
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(isFailed){
							DialogUtil.toast(ShareVideoActivity.this,"上传失败，已保存至草稿箱");
						}else{
							DialogUtil.toast(ShareVideoActivity.this,"已保存至草稿箱");
						}
						// Changing the label means the next tap on the right text finishes the
						// screen instead of saving another draft.
						tvRight.setText("继续拍摄");
					}
				});
				if(dlgSaving!=null)
					dlgSaving.dismiss();
			}
		}.start();
	}
	/**
	 * Every callback, except a successful SMS result, calls shareToThirdPart again, so the queue
	 * advances whether a share succeeds, fails or is cancelled.
	 */
	private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
        	if (!platform.name().equals(SHARE_MEDIA.SMS.name())) {
				shareToThirdPart();
                Toast.makeText(ShareVideoActivity.this, platform + "分享成功.", Toast.LENGTH_SHORT).show();
			}


        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
			shareToThirdPart();
            Toast.makeText(ShareVideoActivity.this, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
			shareToThirdPart();
            Toast.makeText(ShareVideoActivity.this, platform + " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };
	/**
	 * Takes the head of shareList, maps its layout id to a Umeng platform and shares showInfo's
	 * link, name and thumbnail as a video; an empty queue ends the chain.
	 */
	private void shareToThirdPart(){
		if(shareList.size() > 0){
			SHARE_MEDIA type = null;
			switch (shareList.remove(0)){
				case R.id.llSina:
					type = SHARE_MEDIA.SINA;
					break;
				case R.id.llWeixin:
					type = SHARE_MEDIA.WEIXIN;
					break;
				case R.id.llWXFriends:
					type = SHARE_MEDIA.WEIXIN_CIRCLE;
					break;
				case R.id.llQQ:
					type = SHARE_MEDIA.QQ;
					break;
				case R.id.llQQSpace:
					type = SHARE_MEDIA.QZONE;
					break;
			}
			UMVideo video = new UMVideo(showInfo.short_url);
			video.setTitle(showInfo.name);
			video.setThumb(new UMImage(App.main, showInfo.thumbnailUrl));
			// Uses App.main as the context, not this activity, which has already called finish()
			// by the time sharing begins.
			new ShareAction(App.main).setPlatform(type)
					.setCallback(umShareListener)
					.withTitle(showInfo.name)
					.withText(showInfo.name)
					.withTargetUrl(showInfo.short_url)
					.withMedia(video)
					.share();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		// Forwards results to the Umeng SDK so platform share outcomes reach umShareListener.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
}
