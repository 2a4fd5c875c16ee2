/*
 * Shows one video entry passed in the intent as "info": its stream plays on a MediaPlayer drawn on
 * a SurfaceView in the list header, and paged comments are listed below it. onCreate builds the
 * views, sizes the video box from the entry's stored width and height, requests the first comment
 * page, creates the player and starts async preparation only when Wi‑Fi is on; otherwise the first
 * tap on the play button calls load(). Playback state lives in isPreparing, isPrepared, isPlay and
 * isPause, which onClick, onPrepared, onError, onCompletion and the lifecycle callbacks read and
 * set. A main-thread Handler polls the player to move the seek bar every 100 ms and the time label
 * every second. Like, share and comment actions post forms through HttpUtil; a logged-out user
 * first goes through a login dialog or LoginActivity, and opType records which action to resume.
 */
package com.fenvoto.niurentang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.common.CircleHeadListener;
import com.fenvoto.niurentang.model.CommentList;
import com.fenvoto.niurentang.model.ShowList;
import com.fenvoto.niurentang.model.UserInfo;
import com.fenvoto.niurentang.utils.DateUtil;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.my.androidutils.CommonUtils;
import com.my.androidutils.DialogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.FormEncodingBuilder;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the MediaPlayer and SurfaceHolder listener interfaces itself, so every callback below
 * acts on the shared fields of this one instance and its single player.
 */
public class PlayActivity2 extends BaseActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback, MediaPlayer.OnBufferingUpdateListener {
    /**
     * Action codes stored in opType before the user is sent to log in; onActivityResult switches
     * on them after request 100 returns RESULT_OK.
     */
    private final int opZan = 1;
    private final int opUnZan = 2;
    private final int opStore = 3;
    private final int opUnStore = 4;
    private final int opShare = 5;
    private int opType;
    private TextView tvTime;
    private EditText etComment;
    private LinearLayout llPB;
    /**
     * Image-load listener reused by every comment row's avatar request in MyAdapter.
     */
    private CircleHeadListener headListener = new CircleHeadListener();
    private ShareDialog dlgShare;
    private Dialog dlgLogin;
    /**
     * Passed to ShareDialog; a successful share is reported to the server through share(), and
     * errors or cancels only show a toast naming the platform.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            // SMS sharing gets no success toast, but the server report below still runs.
            if (!platform.name().equals(SHARE_MEDIA.SMS.name())) {
                Toast.makeText(PlayActivity2.this, "分享成功.", Toast.LENGTH_SHORT).show();
            }
            share();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(PlayActivity2.this, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(PlayActivity2.this, platform + " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * 判断当前是否为暂停状态
     */
    private boolean isPause = true;
    /**
     * Set once the play button is pressed; lets onPrepared start playback even when auto-play on
     * Wi‑Fi is off.
     */
    private boolean isPlayClicked;
    /**
     * 判断当前资源是否准备完成
     */
    private boolean isPrepared;
    /**
     * 判断当前是否在播放状态
     */
    private boolean isPlay;
    /**
     * 视频宽高
     */
    private int vWidth, vHeight;
    /**
     * Created in onCreate and released in onDestroy; every playback path goes through this one
     * instance.
     */
    private MediaPlayer player;
    private RelativeLayout rlVideo;
    /**
     * Length in ms from getDuration once prepared; it is 0 before that, so the seek bar maths and
     * the poll handler check it before dividing by it.
     */
    private int duration;

    /**
     * Entry read from the intent extra "info"; onCreate dereferences it at once, so the extra must
     * be present.
     */
    private ShowList.ShowInfo info;
    private MyAdapter adapter;
    private TextView tvCommentNum;
    private ListView lvList;
    private TextView tvLikeNum;
    private ImageView ivLike;
    /**
     * True once the server reports this user has liked the entry; it stops a second like request.
     */
    private boolean isZan;
    /**
     * Grand total from the first page; compared with the list size to decide whether more pages
     * exist, and raised by one after each sent comment.
     */
    private int totalComment;
    private TextView tvTotalTime;
    private TextView tvCurTime;
    /**
     * Comment list parameters kept so loadMore can resend them with only the page index changed.
     */
    private Map<String, String> map;
    /**
     * 1-based page number: getComment resets it to 1, loadMore advances it and steps it back if
     * the request fails.
     */
    private int pageIndex = 1;
    private List<CommentList.CommentInfo> list = new ArrayList<>();
    private TextView tvSend;
    /**
     * The same pattern stamps locally added comments and parses createdAt in format(), so both
     * sides must keep matching.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private ImageView ivPlay;
    private TextView tvPlayNum;
    private SeekBar seekBar;
    private ImageView ivFirst;
    private View vTail;
    private ProgressBar pbLoading;
    private ProgressBar pbComment;
    private ImageView ivGuan;
    private Animation enterAnim;
    private Animation exitAnim;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is shown, not only while the video
        // plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.act_play2);
        // The extra must be a serialized ShowInfo; its dataUrl replaces the default dataPath
        // before any load.
        info = (ShowList.ShowInfo) getIntent().getSerializableExtra("info");
        dataPath = info.dataUrl;
        initView();
        // Sizes the video box from the entry's stored dimensions before the stream is known;
        // onPrepared resizes it with the real ones.
        setVideoSize(info.width, info.height);
        setListViewHeight();
        adapter = new MyAdapter();
        lvList.setAdapter(adapter);
        // The first comment page is requested before the player exists; its callback touches only
        // the list views.
        getComment();
        // Listeners are attached before any prepare call, so onPrepared and onError cannot be
        // missed.
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnPreparedListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnVideoSizeChangedListener(this);
        player.setOnBufferingUpdateListener(this);
        // Preparation starts here only on Wi‑Fi; otherwise load() runs on the first tap of ivPlay.
        checkWifi();
    }

    /**
     * Measures the root on each layout pass and subtracts a 44dp bar converted to pixels; e.g. a
     * 1800px root on a 3x density screen gives 1800 - 132 = 1668px.
     */
    private void setListViewHeight() {
        final RelativeLayout rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
        rlRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int listHeight = rlRoot.getHeight() - CommonUtils.dp2px(PlayActivity2.this, 44.0F);
            }
        });
    }

    /**
     * The dialog is built once and handed each call's callback. Phone login pauses playback and
     * uses request code 100, which onActivityResult handles.
     */
    private void showLoginDlg(final LoginDialog.LoginCallback callback) {
        if (dlgLogin == null) {
            dlgLogin = new LoginDialog(this, callback);
            dlgLogin.findViewById(R.id.tvPhoneLogin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guarded by isPlay because MediaPlayer only accepts pause in some of its
                    // states.
                    if (isPlay) {
                        player.pause();
                    }
                    dlgLogin.dismiss();
                    // After LoginActivity returns, the action saved in opType is replayed, not
                    // this dialog's callback.
                    startActivityForResult(new Intent(PlayActivity2.this, LoginActivity.class), 100);
                }
            });
        }
        ((LoginDialog) dlgLogin).setLoginCallback(callback);
        dlgLogin.show();
    }

    /**
     * Reloads the first page of up to 20 comments for this entry; on every outcome the spinner
     * pbComment is swapped for the comment count.
     */
    private void getComment() {
        pageIndex = 1;
        // A fresh map is stored in the field so later loadMore calls send the same subjectId and
        // page size.
        map = new HashMap<>();
        map.put("subjectId", info.intId + "");
        map.put("pager:objectType", "KalturaFilterPager");
        map.put("pager:pageSize", "20");
        map.put("pager:pageIndex", pageIndex + "");
        HttpUtil.postForm("service=comment&action=list", map, new DefaultCallback() {
            @Override
            public void onSuccess(String str) {
                // Gson maps the body onto CommentList: objects holds this page's comments and
                // totalCount the grand total.
                CommentList commentList = new Gson().fromJson(str, CommentList.class);
                // Clearing first makes a repeated call replace the first page instead of appending
                // it again.
                list.clear();
                list.addAll(commentList.objects);
                totalComment = commentList.totalCount;
                tvCommentNum.setVisibility(View.VISIBLE);
                pbComment.setVisibility(View.GONE);
                tvCommentNum.setText(commentList.totalCount + "");
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(String code, String msg) {
                tvCommentNum.setVisibility(View.VISIBLE);
                pbComment.setVisibility(View.GONE);
                DialogUtil.toast(PlayActivity2.this, msg);
            }

            @Override
            public void onException(String code, String msg) {
                tvCommentNum.setVisibility(View.VISIBLE);
                pbComment.setVisibility(View.GONE);
                DialogUtil.toast(PlayActivity2.this, msg);
            }
        });
    }

    private void checkWifi() {
        if (CommonUtils.isWifiOn(this)) {
            load();
        }
    }

    /**
     * Resets the player, points it at dataPath and starts async preparation, which ends in
     * onPrepared or onError. If setDataSource throws, isPreparing stays false, which the play
     * button checks to report an error.
     */
    private void load() {
        try {
            // reset returns the player to the idle state, the only state where setDataSource is
            // accepted.
            player.reset();
            player.setDataSource(dataPath);
            isPreparing = true;
            player.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports one play of the entry to the server; on success the play count shown is read back
     * from its label and raised by one.
     */
    private void addPlayNum() {
        FormEncodingBuilder form = new FormEncodingBuilder();
        form.add("entryId", info.id);
        HttpUtil.postForm("service=media&action=incPlays", form, new DefaultCallback(handler) {
            @Override
            public void onSuccess(String str) {
                // The label holds a plain integer set from info.plays, so it can be parsed back.
                tvPlayNum.setText((Integer.valueOf(tvPlayNum.getText().toString()) + 1) + "");
            }

            @Override
            public void onFailed(String code, String msg) {
            }

            @Override
            public void onException(String code, String msg) {
            }
        });
    }

    /**
     * Formats milliseconds as mm:ss, or hh:mm:ss once an hour is reached, zero-padding each part;
     * e.g. 3725000 ms is 3725 s, h=1, m=2, s=5, giving "01:02:05", while 65000 ms gives "01:05".
     */
    private String formatTime(long ms) {
        // Integer division drops the sub-second part, so 59999 ms shows as "00:59".
        long sec = ms / 1000;
        int h = (int) (sec / 3600);
        int m = (int) ((sec - h * 3600) / 60);
        int s = (int) (sec - h * 3600 - m * 60);
        String sM = m + "";
        String sS = s + "";
        String sH = h + "";
        if (h < 10) {
            sH = "0" + h;
        }
        if (m < 10) {
            sM = "0" + m;
        }
        if (s < 10) {
            sS = "0" + s;
        }
        if (h == 0) {
            return sM + ":" + sS;
        } else {
            return sH + ":" + sM + ":" + sS;
        }
    }

    /**
     * Inflates the header with the video box, title, author and counts, binds the list and footer,
     * and routes clicks to this activity's onClick. It runs before the player is created, so only
     * the listeners set here may use player, and only once they fire.
     */
    private void initView() {
        setBarTitle("详情");
        View layoutHead = View.inflate(this, R.layout.head_play, null);
        // The enter animation shows llPB when it ends and the exit animation hides it when it
        // ends, so the bar stays drawn while either runs.
        enterAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_bar_enter);
        exitAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_bar_exit);
        llPB = (LinearLayout) layoutHead.findViewById(R.id.llPB);
        enterAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llPB.setVisibility(View.VISIBLE);
            }
        });
        exitAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llPB.setVisibility(View.GONE);
            }
        });
        ivLike = (ImageView) layoutHead.findViewById(R.id.ivLike);
        ivPlay = (ImageView) layoutHead.findViewById(R.id.ivPlay);
        tvTime = (TextView) layoutHead.findViewById(R.id.tvTime);
        ivGuan = (ImageView) layoutHead.findViewById(R.id.ivGuan);
        ivFirst = (ImageView) layoutHead.findViewById(R.id.ivFirst);
        pbLoading = (ProgressBar) layoutHead.findViewById(R.id.pbLoading);
        pbComment = (ProgressBar) layoutHead.findViewById(R.id.pb);
        seekBar = (SeekBar) layoutHead.findViewById(R.id.seekBar);
        // The surface lives in the list header; surfaceCreated hands it to the player once it
        // exists.
        surfaceView = (SurfaceView) layoutHead.findViewById(R.id.surface);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        holder.setKeepScreenOn(true);
        TextView tvTitle = (TextView) layoutHead.findViewById(R.id.tvTitle);
        TextView tvName = (TextView) layoutHead.findViewById(R.id.tvName);
        tvCommentNum = (TextView) layoutHead.findViewById(R.id.tvCommentNum);
        ImageView ivHead = (ImageView) layoutHead.findViewById(R.id.ivHead);
        LinearLayout llZan = (LinearLayout) layoutHead.findViewById(R.id.llZan);
        LinearLayout llShare = (LinearLayout) layoutHead.findViewById(R.id.llShare);
        rlVideo = (RelativeLayout) layoutHead.findViewById(R.id.rlVideo);
        // Taps on the video area reach onClick, which pauses playback if it is running.
        rlVideo.setOnClickListener(this);
        tvCurTime = (TextView) layoutHead.findViewById(R.id.tvCurTime);
        tvTotalTime = (TextView) layoutHead.findViewById(R.id.tvTotalTime);
        tvLikeNum = (TextView) layoutHead.findViewById(R.id.tvLikeNum);
        tvPlayNum = (TextView) layoutHead.findViewById(R.id.tvPlayNum);
        lvList = (ListView) findViewById(R.id.lvList);
        tvSend = (TextView) findViewById(R.id.tvSend);
        // On older Android versions headers must be added before setAdapter; onCreate sets the
        // adapter after this method returns.
        lvList.addHeaderView(layoutHead);
        vTail = View.inflate(this, R.layout.tail_loading, null);
        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Within 6 rows of the end, with more comments on the server and no request
                // running, the loading footer is added and the next page fetched; e.g. first 5 and
                // 10 visible of 20 items gives 15 >= 14. Any other scroll removes the footer.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 6 && canLoadMore()) {
                    lvList.addFooterView(vTail);
                    loadMore();
                } else {
                    lvList.removeFooterView(vTail);
                }
            }
        });
        etComment = (EditText) findViewById(R.id.etComment);
        // ivGuan is shown only when the creator string equals Const.OFFICAL.
        if (Const.OFFICAL.equals(info.creator)) {
            ivGuan.setVisibility(View.VISIBLE);
        }
        ImageLoader.getInstance().displayImage(info.creator_picture, ivHead, new CircleHeadListener());
        tvName.setText(info.creator);
        // duration is still 0 here, so this shows "00:00" until onPrepared sets the real length.
        tvTotalTime.setText(formatTime(duration));
        // Looks up the like state only for a logged-in user; the heart keeps its default
        // otherwise.
        getZanStatus();
        tvTitle.setText(info.name);
        // createdAt is in seconds; multiplying by 1000L makes the product a long in milliseconds,
        // as Date expects.
        tvTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(info.createdAt * 1000L));
        tvLikeNum.setText(info.votes + "");
        tvPlayNum.setText(info.plays + "");
        ivPlay.setOnClickListener(this);
        ivHead.setOnClickListener(this);
        tvSend.setOnClickListener(this);
        llZan.setOnClickListener(this);
        llShare.setOnClickListener(this);
        ImageLoader.getInstance().displayImage(info.thumbnailUrl + "/width/480", ivFirst);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks to the millisecond value kept by onProgressChanged, not to the raw bar
                // value. Only a loaded video can seek.
                if (isPrepared) {
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts the bar position to milliseconds; with a max of 100 and a duration of
                // 200000, position 25 gives 50000. It runs for the handler's updates too, not only
                // drags, so the label follows playback.
                PlayActivity2.this.progress = PlayActivity2.this.duration * progress / seekBar.getMax();
                tvCurTime.setText(formatTime(PlayActivity2.this.progress));
                // The first time the bar passes 50, one play is reported; clearing isFirst keeps
                // it from firing again in this activity.
                if (isFirst && progress > 50) {
                    isFirst = false;
                    addPlayNum();
                }
            }
        });
    }

    /**
     * More pages exist while fewer comments are loaded than the server total, and only one page
     * request may run at a time.
     */
    private boolean canLoadMore() {
        return list.size() < totalComment && !isLoadingMore;
    }

    /**
     * Requests the next page with the saved map and appends it; isLoadingMore blocks the repeated
     * scroll events from sending overlapping requests.
     */
    private void loadMore() {
        isLoadingMore = true;
        pageIndex++;
        map.put("pager:pageIndex", pageIndex + "");
        HttpUtil.postForm("service=comment&action=list", map, new DefaultCallback() {
            @Override
            public void onSuccess(String str) {
                isLoadingMore = false;
                CommentList commentList = new Gson().fromJson(str, CommentList.class);
                list.addAll(commentList.objects);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(String code, String msg) {
                isLoadingMore = false;
                // Stepping back keeps pageIndex at the last loaded page, so the next scroll near
                // the end retries the same page.
                pageIndex--;
                DialogUtil.toast(PlayActivity2.this, msg);
            }

            @Override
            public void onException(String code, String msg) {
                isLoadingMore = false;
                pageIndex--;
                DialogUtil.toast(PlayActivity2.this, msg);
            }
        });
    }

    /**
     * Posts the trimmed text as a comment by the logged-in user; it reads Config.userInfo, so
     * onClick calls it only when Config.isLogin. On success the comment is built locally and put
     * at the top instead of reloading, and the counter goes up by one.
     */
    private void sendComment() {
        final String comment = etComment.getText().toString().trim();
        if (comment.isEmpty()) {
            DialogUtil.toast(this, "请输入");
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("comment:kuserId", Config.userInfo.id);
            map.put("comment:subjectId", info.intId + "");
            map.put("comment:comment", comment);
            HttpUtil.postForm("service=comment&action=add", map, new DefaultCallback() {
                @Override
                public void onSuccess(String str) {
                    etComment.setText("");
                    CommentList.CommentInfo info = new CommentList.CommentInfo();
                    info.comment = comment;
                    info.creatorId = Config.userInfo.id;
                    info.creator = Config.userInfo.screenName;
                    info.creatorPic = Config.userInfo.thumbnailUrl;
                    // Stamped with the local time in dateFormat's pattern so format() can parse it
                    // the same way as server values.
                    info.createdAt = dateFormat.format(new Date());
                    list.add(0, info);
                    tvCommentNum.setText((++totalComment) + "");
                    adapter.notifyDataSetChanged();
                    CommonUtils.hideKeyboard(PlayActivity2.this, etComment);
                }

                @Override
                public void onFailed(String code, String msg) {
                    DialogUtil.toast(PlayActivity2.this, msg);
                }

                @Override
                public void onException(String code, String msg) {
                    DialogUtil.toast(PlayActivity2.this, msg);
                }
            });
        }
    }

    /**
     * Parses a createdAt string with dateFormat and renders it again through DateUtil.formatDate;
     * a string not in the yyyy-MM-dd HH:mm pattern yields an empty label instead of an exception.
     */
    private String format(String dateStr) {
        String result = "";
        try {
            Date date = dateFormat.parse(dateStr);
            result = DateUtil.formatDate(date, dateFormat);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
        Log.v("Surface Change:::", "surfaceChanged called");
    }

    /**
     * Attaches the new surface to the player; the player already exists because onCreate creates
     * it before the view is laid out.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        player.setDisplay(surfaceholder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        Log.v("Surface Destory:::", "surfaceDestroyed called");
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int arg1, int arg2) {
        Log.v("Video Size Change", "onVideoSizeChanged called");
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    /**
     * Builds the share dialog once for this entry and pauses playback while it is shown. Pausing
     * here leaves isPause false, which is what lets the dismiss listener restart playback.
     */
    private void showShareDlg() {
        if (dlgShare == null) {
            dlgShare = new ShareDialog(this, info, umShareListener);
            dlgShare.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!isPause) {
                        player.start();
                    }
                }
            });
        }
        dlgShare.show();
        if (isPlay) {
            player.pause();
        }
    }

    /**
     * Runs when prepareAsync finishes. A zero width or height is treated as unplayable: the
     * spinner hides, the play button returns and isPrepared stays false. Otherwise the box is
     * resized to the real video, the duration and total time are set, and playback starts only if
     * auto-play on Wi‑Fi is enabled or the user already pressed play.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        vWidth = player.getVideoWidth();
        vHeight = player.getVideoHeight();
        if (vWidth == 0 || vHeight == 0) {
            DialogUtil.toast(this, "播放出错");
            isPreparing = false;
            pbLoading.setVisibility(View.GONE);
            ivPlay.setVisibility(View.VISIBLE);
        } else {
            setVideoSize(vWidth, vHeight);
            duration = player.getDuration();
            tvTotalTime.setText(formatTime(duration));
            isPreparing = false;
            isPrepared = true;
            if (Config.autoPlayInWifi || isPlayClicked) {
                player.start();
                // Seek bar updates start at once and the time label after one second; each handler
                // message then reschedules itself.
                handler.sendEmptyMessage(WHAT_SEEK_BAR);
                handler.sendEmptyMessageDelayed(WHAT_CUR_TIME, 1000);
                pbLoading.setVisibility(View.GONE);
                ivFirst.setVisibility(View.GONE);
                ivPlay.setVisibility(View.GONE);
                isPause = false;
                isPlay = true;
            }
        }
    }

    /**
     * Fits the video into a square box as wide as the screen, keeping its aspect ratio, and gives
     * the container, the surface and the thumbnail the same size. A larger video shrinks by the
     * larger ratio: on a 1000px screen, 2000x1000 has ratios 2.0 and 1.0 and becomes 1000x500. A
     * smaller one grows by the smaller ratio: 500x250 has ratios 2.0 and 4.0 and also becomes
     * 1000x500.
     */
    private void setVideoSize(int vWidth, int vHeight) {
        // Unknown zero sizes leave the layout unchanged and avoid dividing by zero.
        if (vWidth == 0 || vHeight == 0)
            return;
        int displayWidth;
        int displayHeight;
        int sWidth = getResources().getDisplayMetrics().widthPixels;
        // The box height equals the screen width, which makes the bound square.
        int sHeight = sWidth;
        if (vWidth > sWidth || vHeight > sHeight) {
            float wRatio = (float) vWidth / (float) sWidth;
            float hRatio = (float) vHeight / (float) sHeight;
            float ratio = Math.max(wRatio, hRatio);
            displayWidth = (int) Math.ceil((float) vWidth / ratio);
            displayHeight = (int) Math.ceil((float) vHeight / ratio);
        } else {
            float wRatio = (float) sWidth / (float) vWidth;
            float hRatio = (float) sHeight / (float) vHeight;
            float ratio = Math.min(wRatio, hRatio);
            displayWidth = (int) Math.ceil((float) vWidth * ratio);
            displayHeight = (int) Math.ceil((float) vHeight * ratio);
        }
        // These casts need rlVideo inside a LinearLayout and the surface and thumbnail inside a
        // RelativeLayout in the layout files.
        LinearLayout.LayoutParams rlLp = (LinearLayout.LayoutParams) rlVideo.getLayoutParams();
        rlLp.height = displayHeight;
        rlVideo.setLayoutParams(rlLp);
        RelativeLayout.LayoutParams surfaceLp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        surfaceLp.width = displayWidth;
        surfaceLp.height = displayHeight;
        surfaceView.setLayoutParams(surfaceLp);
        RelativeLayout.LayoutParams ivLp = (RelativeLayout.LayoutParams) ivFirst.getLayoutParams();
        ivLp.width = displayWidth;
        ivLp.height = displayHeight;
        ivFirst.setLayoutParams(ivLp);
    }

    /**
     * Returning false tells MediaPlayer the info event was not handled.
     */
    @Override
    public boolean onInfo(MediaPlayer player, int whatInfo, int extra) {
        switch (whatInfo) {
        }
        return false;
    }

    /**
     * Only MEDIA_ERROR_UNKNOWN as the main code is handled: the preparation flags clear so the
     * play button can call load() again, the spinner hides, and extra selects a toast or a log
     * line. Returning false makes MediaPlayer also call onCompletion, which brings back the play
     * button.
     */
    @Override
    public boolean onError(MediaPlayer player, int whatError, int extra) {
        if (whatError == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            isPreparing = false;
            isPrepared = false;
            pbLoading.setVisibility(View.GONE);
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    DialogUtil.toast(this, "服务出错");
                    Log.v("Play Error:::", "MEDIA_ERROR_SERVER_DIED");
                    break;
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    Log.v("Play Error:::", "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                    break;
                case MediaPlayer.MEDIA_ERROR_IO:
                    DialogUtil.toast(this, "视频不存在");
                    Log.v("Play Error:::", "MEDIA_ERROR_IO");
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    Log.v("Play Error:::", "MEDIA_ERROR_MALFORMED");
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    Log.v("Play Error:::", "MEDIA_ERROR_UNSUPPORTED");
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    Log.v("Play Error:::", "MEDIA_ERROR_TIMED_OUT");
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    DialogUtil.toast(this, "视频出错");
                    Log.v("Play Error:::", "MEDIA_ERROR_UNKNOWN");
                    break;
                default:
                    Log.v("Play Error:::", whatError + ":" + extra);
                    break;
            }
        }
        return false;
    }

    /**
     * Ends playback: the state returns to paused, both polls stop and the bar is set from the
     * final position. A bar position of 99 or more is bumped by one, e.g. 99 of a max of 100
     * becomes 100, so the bar reads full despite the integer division rounding down. The play
     * button reappears unless a new preparation is running.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        isPlay = false;
        isPause = true;
        progress = 0;
        handler.removeMessages(WHAT_SEEK_BAR);
        handler.removeMessages(WHAT_CUR_TIME);
        // The parameter shadows the field; both are the one player this activity registered the
        // listener on.
        int currentPosition = this.player.getCurrentPosition();
        if (duration > 0) {
            int pos = seekBar.getMax() * currentPosition / duration;
            if (pos >= 99) {
                seekBar.setProgress(pos + 1);
            } else {
                seekBar.setProgress(pos);
            }
            tvCurTime.setText(formatTime(player.getCurrentPosition()));
        }
        if (!isPreparing) {
            pbLoading.setVisibility(View.GONE);
            ivPlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the clicks routed to this activity; most paths end in BaseActivity's onClick, but
     * the play branches that return early skip it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivHead:
                UserInfo userinfo = new UserInfo();
                userinfo.screenName = info.creator;
                userinfo.id = info.creatorId;
                userinfo.roleNames = info.creater_role;
                userinfo.thumbnailUrl = info.creator_picture;
                startActivity(new Intent(this, UserHomeActivity.class).putExtra("type", UserHomeActivity.TYPE_OTHER).putExtra("info",
                        userinfo));
                break;
            case R.id.ivPlay:
                // An idle, unprepared player is loaded first.
                if (!isPrepared && !isPreparing) {
                    load();
                    // A source that cannot be set keeps the play button.
                    if (!isPreparing) {
                        DialogUtil.toast(this, "播放出错");
                        break;
                    }
                }
                ivPlay.setVisibility(View.GONE);
                isPlayClicked = true;
                llPB.startAnimation(exitAnim);
                // Paused and already prepared: the thumbnail hides, playback resumes and both
                // polls restart.
                if (isPause) {
                    if (isPreparing) {
                        // onPrepared starts it, as isPlayClicked is set.
                        pbLoading.setVisibility(View.VISIBLE);
                        break;
                    }
                    ivFirst.setVisibility(View.GONE);
                    player.start();
                    isPause = false;
                    isPlay = true;
                    handler.sendEmptyMessage(WHAT_SEEK_BAR);
                    handler.sendEmptyMessage(WHAT_CUR_TIME);
                    break;
                } else {
                    pbLoading.setVisibility(View.VISIBLE);
                    if (isPreparing) {
                        return;
                    }
                    if (isPrepared) {
                        player.start();
                        isPause = false;
                        isPlay = true;
                        pbLoading.setVisibility(View.GONE);
                        ivFirst.setVisibility(View.GONE);
                        ivPlay.setVisibility(View.GONE);
                        handler.sendEmptyMessage(WHAT_SEEK_BAR);
                        handler.sendEmptyMessage(WHAT_CUR_TIME);
                        return;
                    } else {
                        tvCurTime.setText("00:00");
                        try {
                            player.start();
                            isPause = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case R.id.llZan:
                // Logged in: like once, with isZan blocking repeats. Logged out: opType records
                // the like so either the dialog callback or a LoginActivity result can complete
                // it.
                if (Config.isLogin) {
                    if (!isZan) {
                        zan();
                    } else {
                        DialogUtil.toast(this, "已赞");
                    }
                } else {
                    opType = opZan;
                    showLoginDlg(new LoginDialog.LoginCallback() {
                        @Override
                        public void onSuccess() {
                            if (!isZan) {
                                zan();
                            } else {
                                DialogUtil.toast(PlayActivity2.this, "已赞");
                            }
                        }
                    });
                }
                break;
            case R.id.llShare:
                // opType is set before the login check so a LoginActivity result can reopen the
                // share dialog.
                opType = opShare;
                if (Config.isLogin) {
                    showShareDlg();
                } else {
                    showLoginDlg(new LoginDialog.LoginCallback() {
                        @Override
                        public void onSuccess() {
                            showShareDlg();
                        }
                    });
                }
                break;
            case R.id.tvSend:
                if (Config.isLogin) {
                    sendComment();
                } else {
                    showLoginDlg(null);
                }
                break;
            case R.id.rlVideo:
                // Pauses only while playing: the control bar slides back in, the play button
                // returns and both polls stop.
                if (isPlay) {
                    llPB.startAnimation(enterAnim);
                    player.pause();
                    ivPlay.setVisibility(View.VISIBLE);
                    isPlay = false;
                    isPause = true;
                    handler.removeMessages(WHAT_SEEK_BAR);
                    handler.removeMessages(WHAT_CUR_TIME);
                }
                break;
        }
        super.onClick(v);
    }

    /**
     * Asks the server whether this user already liked the entry; only a body of exactly "true"
     * turns the heart red and sets isZan, and failures leave the defaults.
     */
    private void getZanStatus() {
        if (Config.isLogin) {
            HttpUtil.postForm("service=like_like&action=checklikeexists",
                    new FormEncodingBuilder().add("entryId", info.id), new DefaultCallback(handler) {
                @Override
                public void onSuccess(String str) {
                    if ("true".equals(str)) {
                        isZan = true;
                        ivLike.setImageResource(R.drawable.like_red);
                    }
                }

                @Override
                public void onFailed(String code, String msg) {
                }

                @Override
                public void onException(String code, String msg) {
                }
            });
        }
    }

    /**
     * Sends a like; only a "true" body turns the heart red and raises the like count read back
     * from its label. onFailed shows the same already-liked toast as the click handler.
     */
    private void zan() {
        HttpUtil.postForm("service=like_like&action=like", new FormEncodingBuilder().add("entryId", info.id),
                new DefaultCallback(handler) {
            @Override
            public void onSuccess(String str) {
                if ("true".equals(str)) {
                    isZan = true;
                    ivLike.setImageResource(R.drawable.like_red);
                    tvLikeNum.setText((Integer.valueOf(tvLikeNum.getText().toString()) + 1) + "");
                }
            }

            @Override
            public void onFailed(String code, String msg) {
                DialogUtil.toast(PlayActivity2.this, "已赞");
            }

            @Override
            public void onException(String code, String msg) {
                DialogUtil.toast(PlayActivity2.this, msg);
            }
        });
    }

    /**
     * Returns the like count minus one, floored at zero: "3" gives "2", and "0" stays "0".
     */
    private String minusNum(TextView tv) {
        int num = Integer.valueOf(tvLikeNum.getText().toString());
        return num <= 0 ? "0" : num - 1 + "";

    }

    /**
     * Removes the like and lowers the count label when the body is "true".
     */
    private void unZan() {
        HttpUtil.postForm("service=like_like&action=unlike", new FormEncodingBuilder().add("entryId", info.id),
                new DefaultCallback(handler) {
            @Override
            public void onSuccess(String str) {
                if ("true".equals(str)) {
                    tvLikeNum.setText(minusNum(tvLikeNum));
                }
            }

            @Override
            public void onFailed(String code, String msg) {
            }

            @Override
            public void onException(String code, String msg) {
                DialogUtil.toast(PlayActivity2.this, msg);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Pauses only when playback is running (isPause false) and leaves isPause unchanged, so
     * onResume can restart it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!isPause) {
            player.pause();
        }
    }

    /**
     * Restarts playback paused by onPause; on the first resume isPause is still true, so nothing
     * starts before preparation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!isPause) {
            player.start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Reports a completed share of this entry to the server; the reply is read but changes nothing
     * on screen.
     */
    private void share() {
        HttpUtil.postForm("service=favorite_favorite&action=share",
                new FormEncodingBuilder().add("entryId", info.id), new DefaultCallback(handler) {
            @Override
            public void onSuccess(String str) {
                boolean shared = "true".equals(str);
            }

            @Override
            public void onFailed(String code, String msg) {
            }

            @Override
            public void onException(String code, String msg) {
            }
        });
    }

    /**
     * Both polls are removed before release so no queued message calls getCurrentPosition on a
     * released player; stop runs only after a successful prepare.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeMessages(WHAT_SEEK_BAR);
        handler.removeMessages(WHAT_CUR_TIME);
        if (isPrepared) {
            player.stop();
        }
        player.release();
    }

    /**
     * True from prepareAsync until onPrepared or onError; the play button and onCompletion read it
     * to avoid loading twice or showing the play button mid-load.
     */
    private boolean isPreparing;
    /**
     * Replaced in onCreate by info.dataUrl before any load.
     */
    private String dataPath = "http://video2.example/201511221420f794ae19a5a5a1d4.mp4";
    private SurfaceView surfaceView;
    private SurfaceHolder holder;
    /**
     * Set once buffering reaches 100 percent; later buffering updates are then ignored.
     */
    private boolean isLoadComplete;
    /**
     * Seek target in milliseconds, kept by onProgressChanged and reset to 0 on completion.
     */
    private int progress;
    /**
     * Message codes for the two polls run by handler.
     */
    private final int WHAT_SEEK_BAR = 1;
    private final int WHAT_CUR_TIME = 2;
    /**
     * Allows one play report per activity instance.
     */
    private boolean isFirst = true;
    /**
     * Created on the main thread, so its messages run there and may touch views. WHAT_SEEK_BAR
     * maps the position to the bar every 100 ms, e.g. 30000 of 120000 ms on a max of 100 gives 25;
     * WHAT_CUR_TIME refreshes the label every second. Each stops rescheduling once the position
     * reaches duration, and callers remove both messages when pausing or finishing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SEEK_BAR:
                    int currentPosition = player.getCurrentPosition();
                    // No bar update happens before the duration is known, which also ends this
                    // poll until the message is sent again.
                    if (duration > 0) {
                        int pos = seekBar.getMax() * currentPosition / duration;
                        seekBar.setProgress(pos);
                        if (player.getCurrentPosition() < duration) {
                            sendEmptyMessageDelayed(WHAT_SEEK_BAR, 100);
                        }
                    }
                    break;
                case WHAT_CUR_TIME:
                    tvCurTime.setText(formatTime(player.getCurrentPosition()));
                    if (player.getCurrentPosition() < duration) {
                        sendEmptyMessageDelayed(WHAT_CUR_TIME, 1000);
                    }
                    break;
            }
        }
    };
    /**
     * Set while a page request is in flight; canLoadMore returns false meanwhile.
     */
    private boolean isLoadingMore;

    /**
     * Writes the 0 to 100 buffering percent straight to the bar's secondary progress until it
     * first reaches 100.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (!isLoadComplete) {
            if (percent == 100) {
                isLoadComplete = true;
            }
            System.out.println("onBufferingUpdate: " + percent);
            seekBar.setSecondaryProgress(percent);
        }
    }

    /**
     * Every result goes to UMShareAPI first so the share SDK can complete its own flows; then a
     * successful return from LoginActivity (request 100) replays the action saved in opType.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100:
                    switch (opType) {
                        case opZan:
                            if (!isZan) {
                                zan();
                            } else {
                                DialogUtil.toast(PlayActivity2.this, "已赞");
                            }
                            break;
                        case opUnZan:
                            unZan();
                            break;
                        case opShare:
                            showShareDlg();
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Rows mirror list by position; the header view is separate, so position 0 here is the first
     * comment.
     */
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // New rows inflate and store a Holder in their tag and recycled rows reuse it, so
            // findViewById runs once per row view.
            if (convertView == null) {
                convertView = View.inflate(PlayActivity2.this, R.layout.item_play, null);
                holder = new Holder(convertView);
            } else {
                holder = (Holder) convertView.getTag();
            }
            final CommentList.CommentInfo commentInfo = list.get(position);
            ImageLoader.getInstance().displayImage(commentInfo.creatorPic, holder.ivHead, headListener);
            // The listener is replaced on every bind, so a recycled avatar opens the current row's
            // author.
            holder.ivHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A comment with no creatorId shows a toast instead of opening a profile.
                    if (TextUtils.isEmpty(commentInfo.creatorId)) {
                        DialogUtil.toast(PlayActivity2.this, "用户不存在");
                    } else {
                        UserInfo userinfo = new UserInfo();
                        userinfo.screenName = commentInfo.creator;
                        userinfo.id = commentInfo.creatorId;
                        userinfo.thumbnailUrl = commentInfo.creatorPic;
                        startActivity(new Intent(PlayActivity2.this, UserHomeActivity.class).putExtra("type", UserHomeActivity.TYPE_OTHER)
                                .putExtra("info", userinfo));
                    }
                }
            });
            holder.tvComment.setText(commentInfo.comment);
            holder.tvName.setText(commentInfo.creator);
            // format() turns the stored string into the display text, or an empty string if it
            // doesn't parse.
            holder.tvTime.setText(format(commentInfo.createdAt));
            return convertView;
        }

        /**
         * Caches a row's views; its constructor stores itself as the view's tag, which getView
         * relies on when it reuses rows.
         */
        class Holder {
            ImageView ivHead;
            TextView tvName;
            TextView tvComment;
            TextView tvTime;

            public Holder(View v) {
                ivHead = (ImageView) v.findViewById(R.id.ivHead);
                tvName = (TextView) v.findViewById(R.id.tvName);
                tvComment = (TextView) v.findViewById(R.id.tvComment);
                tvTime = (TextView) v.findViewById(R.id.tvTime);
                v.setTag(this);
            }
        }
    }
}
