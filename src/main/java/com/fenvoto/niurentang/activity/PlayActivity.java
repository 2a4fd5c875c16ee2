/*
 * Plays one show's video in a SurfaceView through a MediaPlayer and offers like, favorite and
 * share actions that post forms to the server. onCreate reads the ShowInfo extra, routes every
 * player and surface callback to this activity and fills the views. If Wi-Fi is on and auto-play
 * is enabled, it also starts an asynchronous prepare, and onPrepared then sizes the surface, seeks
 * and starts playback. The flags isPreparing, isPlay and isPause are the shared playback state
 * that clicks, lifecycle methods and completion read and update. The handler's two self-reposting
 * messages move the seek bar and time label while playing. An action that needs login runs at
 * once, runs from the login dialog's callback, or is replayed from opType when the phone login
 * activity returns RESULT_OK.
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
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.model.ShowList;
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

public class PlayActivity extends Activity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, View.OnClickListener,
        MediaPlayer.OnBufferingUpdateListener {
    /**
     * Set true only when a surface tap pauses playback. A later ivPlay tap then resumes with
     * start() instead of preparing the source again.
     */
    private boolean isPause;
    /**
     * Set just before prepareAsync and cleared in onPrepared. onCompletion reads it to keep ivPlay
     * hidden while a new prepare is pending, and the ivPlay branch reads it to see whether setting
     * the source threw.
     */
    private boolean isPreparing;
    private ImageView ivPlay;
    private SurfaceView surfaceView;
    private MediaPlayer player;
    private SurfaceHolder holder;
    /**
     * Replaced in onCreate by the show's dataUrl before any prepare.
     */
    private String dataPath = "http://video2.peiyinxiu.com/201511221420f794ae19a5a5a1d4.mp4";
    /**
     * Hold the video's reported size, then are overwritten in onPrepared with the scaled size
     * given to the surface.
     */
    private int vWidth;
    private int vHeight;
    /**
     * Stays true while a lifecycle pause or a dialog holds the player paused, so onResume and the
     * dialog dismiss can restart it.
     */
    private boolean isPlay;
    /**
     * Milliseconds from getDuration. It is 0 until the first onPrepared, and the seek bar and time
     * math depend on it being positive.
     */
    private int duration;
    private SeekBar seekBar;
    private ProgressBar pbLoading;
    private ShowList.ShowInfo info;
    private TextView tvTotalTime;
    private TextView tvCurTime;
    private ImageView ivBack;
    /**
     * Target position in milliseconds, derived from the seek bar in onProgressChanged. onPrepared
     * seeks to it and onStopTrackingTouch seeks to it while playing or paused.
     */
    private int progress;
    private TextView tvPlayNum;
    private ImageView ivFirst;
    /**
     * Operation codes kept in opType so that onActivityResult can replay the chosen action after
     * the phone login activity returns.
     */
    private final int opZan = 1;
    private final int opUnZan = 2;
    private final int opStore = 3;
    private final int opUnStore = 4;
    private final int opShare = 5;

    private int opType;
    /**
     * Ensures the play count is incremented at most once for each activity instance.
     */
    private boolean isFirst = true;
    private ShareDialog dlgShare;
    /**
     * On success, shows a toast for every platform except SMS and then reports the share through
     * share(). Errors and cancels only show a toast.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            if (!platform.name().equals(SHARE_MEDIA.SMS.name())) {
                Toast.makeText(PlayActivity.this, "分享成功.", Toast.LENGTH_SHORT).show();
            }
            share();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(PlayActivity.this, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(PlayActivity.this, platform + " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };
    private Dialog dlgLogin;
    private final int WHAT_SEEK_BAR = 1;
    private final int WHAT_CUR_TIME = 2;
    private TextView tvLikeNum;
    private TextView tvStoreNum;
    private TextView tvLike;
    private TextView tvStore;

    private boolean isLoadComplete;

    /**
     * Created with the activity on the UI thread, so both messages update views there.
     * WHAT_SEEK_BAR reposts every 100 ms and WHAT_CUR_TIME every second while the position is
     * below duration. Pausing and completion remove both messages, and resuming posts them again.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case WHAT_SEEK_BAR:
                    int position = player.getCurrentPosition();
                    // With duration still 0 the message is not reposted, so the loop ends instead
                    // of dividing by zero.
                    if (duration > 0)
                    {
                        // Maps milliseconds to seek bar units. For example, with a max of 100,
                        // position 30000 and duration 120000 this gives 100 * 30000 / 120000 = 25.
                        int pos = seekBar.getMax() * position / duration;
                        seekBar.setProgress(pos);
                        if (player.getCurrentPosition() < duration) {
                            handler.sendEmptyMessageDelayed(WHAT_SEEK_BAR, 100);
                        }
                    }
                    break;
                case WHAT_CUR_TIME:
                    tvCurTime.setText(formatTime(player.getCurrentPosition()));
                    if (player.getCurrentPosition() < duration) {
                        handler.sendEmptyMessageDelayed(WHAT_CUR_TIME, 1000);
                    }
                    break;
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.act_play);
        surfaceView = (SurfaceView) findViewById(R.id.surface);
        surfaceView.setOnClickListener(this);
        holder = surfaceView.getHolder();
        // Registering the callback lets surfaceCreated attach the display to the player once the
        // surface exists.
        holder.addCallback(this);
        holder.setKeepScreenOn(true);
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnPreparedListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnVideoSizeChangedListener(this);
        player.setOnBufferingUpdateListener(this);
        // The launching intent must carry a ShowInfo under "info". The data URL, the labels and
        // every form post take their values from it.
        info = (ShowList.ShowInfo) getIntent().getSerializableExtra("info");
        dataPath = info.dataUrl;
        initView();

        checkWifi();
    }

    private void showLoginDlg(LoginDialog.LoginCallback callback) {
        // The dialog is built once and handed each call's callback. The phone-login path goes
        // through opType and onActivityResult instead.
        if (dlgLogin == null) {
            dlgLogin = new LoginDialog(this, callback);
            dlgLogin.findViewById(R.id.tvPhoneLogin).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the player is paused; isPlay stays true, so onResume restarts it
                        // when the login activity returns.
                        if (isPlay) {
                            player.pause();
                        }
                        dlgLogin.dismiss();
                        // Request code 100 is the one onActivityResult checks before replaying
                        // opType.
                        startActivityForResult(new Intent(PlayActivity.this,
                                LoginActivity.class), 100);
                    }
                });
        }
        ((LoginDialog) dlgLogin).setLoginCallback(callback);
        dlgLogin.show();
    }

    /**
     * Starts automatic playback only when Wi-Fi is on and the config flag allows it; otherwise the
     * user has to tap ivPlay. reset() returns the player to idle so that setDataSource is legal
     * again. If setDataSource or prepareAsync throws, the visibility changes are skipped and the
     * play button stays visible.
     */
    private void checkWifi() {
        if (CommonUtils.isWifiOn(this) && Config.autoPlayInWifi) {
            try {
                player.reset();
                player.setDataSource(dataPath);
                isPreparing = true;
                player.prepareAsync();
                ivPlay.setVisibility(View.GONE);
                pbLoading.setVisibility(View.VISIBLE);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server to count one play of this entry. On success the shown count is parsed and
     * raised by one locally instead of being reloaded, and failures leave it as it is.
     */
    private void addPlayNum() {
        FormEncodingBuilder form = new FormEncodingBuilder();
        form.add("entryId", info.id);

        HttpUtil.postForm("service=media&action=incPlays", form, new DefaultCallback(handler) {
            @Override
            public void onSuccess(String result) {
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
     * Splits milliseconds into hours, minutes and seconds, padding each to two digits, and leaves
     * out the hour part when it is zero. For example, 3725000 ms is 3725 s, which gives 1 h, 2 min
     * and 5 s, or "01:02:05"; 65000 ms gives "01:05".
     */
    private String formatTime(long ms) {
        long totalSeconds = ms / 1000;
        int hour = (int) (totalSeconds / 3600);
        int min = (int) ((totalSeconds - hour * 3600) / 60);
        int sec = (int) (totalSeconds - hour * 3600 - min * 60);
        String minStr = String.valueOf(min);
        String secStr = String.valueOf(sec);
        String hourStr = String.valueOf(hour);
        if (hour < 10) {
            hourStr = "0" + hour;
        }
        if (min < 10) {
            minStr = "0" + min;
        }
        if (sec < 10) {
            secStr = "0" + sec;
        }
        if (hour == 0) {
            return minStr + ":" + secStr;
        }
        return hourStr + ":" + minStr + ":" + secStr;
    }

    /**
     * Looks up the views, shows the counts carried by info, wires the click targets, requests the
     * like and favorite status, and installs the seek bar listener.
     */
    private void initView() {
        ivPlay = (ImageView) findViewById(R.id.ivPlay);
        ivFirst = (ImageView) findViewById(R.id.ivFirst);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        LinearLayout llZan = (LinearLayout) findViewById(R.id.llZan);
        LinearLayout llShare = (LinearLayout) findViewById(R.id.llShare);
        tvLike = (TextView) findViewById(R.id.tvLike);
        tvCurTime = (TextView) findViewById(R.id.tvCurTime);
        tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
        LinearLayout llStore = (LinearLayout) findViewById(R.id.llStore);
        tvStore = (TextView) findViewById(R.id.tvStore);
        tvLikeNum = (TextView) findViewById(R.id.tvLikeNum);
        tvStoreNum = (TextView) findViewById(R.id.tvStoreNum);
        tvPlayNum = (TextView) findViewById(R.id.tvPlayNum);
        TextView tvBarTitle = (TextView) findViewById(R.id.tvBarTitle);
        // Duration is still 0 here, so the total label reads "00:00" until onPrepared replaces it.
        tvTotalTime.setText(formatTime(duration));

        getZanStatus();
        getStoreStatus();
        tvTitle.setText(info.name);
        tvLikeNum.setText(info.votes + "");
        tvStoreNum.setText(info.favorite_cnt + "");
        tvPlayNum.setText(info.plays + "");
        ivPlay.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        llZan.setOnClickListener(this);
        llStore.setOnClickListener(this);
        llShare.setOnClickListener(this);
        // The cover image stays visible until onPrepared hides it once playback starts.
        ImageLoader.getInstance().displayImage(info.thumbnailUrl + "/width/480", ivFirst);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // progress already holds milliseconds, converted in onProgressChanged. Before play
                // or after completion onPrepared seeks to it instead.
                if (isPlay || isPause) {
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Converts seek bar units to milliseconds. With duration 120000, progress 25 and
                // max 100 this gives 30000. This also runs for the handler's setProgress calls,
                // because fromUser is not checked, so progress and the time label follow playback
                // as well as drags.
                PlayActivity.this.progress = duration * progress
                        / seekBar.getMax();
                tvCurTime.setText(formatTime(PlayActivity.this.progress));
                // The threshold is in seek bar units, and both playing and dragging can pass it.
                if (isFirst && progress > 50) {
                    isFirst = false;
                    addPlayNum();
                }
            }
        });
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.v("Surface Change:::", "surfaceChanged called");
    }

    /**
     * The player draws only after its display is set to this holder.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v("Surface Destory:::", "surfaceDestroyed called");
    }

    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width,
                                   int height) {
        Log.v("Video Size Change", "onVideoSizeChanged called");
    }

    public void onSeekComplete(MediaPlayer mediaPlayer) {
    }

    /**
     * Pauses playback while the share dialog is open, leaving isPlay true so the dismiss listener
     * knows to start the player again.
     */
    private void showShareDlg() {
        if (dlgShare == null) {
            // Built once and reused. Dismissing it resumes playback that was playing.
            dlgShare = new ShareDialog(this, info, umShareListener);
            dlgShare.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (isPlay) {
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
     * Runs when prepareAsync finishes. It either reports an error or sizes the surface, restores
     * the position, starts the player and starts both tick messages.
     */
    public void onPrepared(MediaPlayer player) {
        vWidth = player.getVideoWidth();
        vHeight = player.getVideoHeight();
        // A stream that reports no video size is treated as a play error, and the play button is
        // shown again.
        if ((vWidth == 0) & (vHeight == 0)) {
            DialogUtil.toast(this, "播放出错");
            ivPlay.setVisibility(View.VISIBLE);
        } else {
            int sWidth = getResources().getDisplayMetrics().widthPixels;
            int sHeight = getResources().getDisplayMetrics().heightPixels;
            // Fit the video into the screen while keeping its aspect ratio
            if (vWidth > sWidth || vHeight > sHeight) {
                // A larger video is scaled down by its larger ratio. For example, 1920x1080 on a
                // 1080x1920 screen gives ratios of about 1.78 and 0.56, so the surface becomes
                // about 1080x608.
                float wRatio = vWidth / (float)sWidth;
                float hRatio = vHeight / (float)sHeight;
                float ratio = Math.max(wRatio, hRatio);
                vWidth = (int) Math.ceil((float) vWidth / ratio);
                vHeight = (int) Math.ceil((float) vHeight / ratio);
            } else {
                // A smaller video is scaled up by its smaller ratio. For example, 640x360 on a
                // 1080x1920 screen gives ratios 1.6875 and about 5.33, so the surface becomes
                // about 1080x608.
                float wRatio = sWidth / (float)vWidth;
                float hRatio = sHeight / (float)vHeight;
                float ratio = Math.min(wRatio, hRatio);
                vWidth = (int) Math.ceil((float) vWidth * ratio);
                vHeight = (int) Math.ceil((float) vHeight * ratio);
            }
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            lp.width = vWidth;
            lp.height = vHeight;
            surfaceView.setLayoutParams(lp);
            duration = player.getDuration();
            tvTotalTime.setText(formatTime(duration));
            // Restores the position chosen on the seek bar before this prepare, or 0 when nothing
            // changed it.
            player.seekTo(progress);
            player.start();
            handler.sendEmptyMessage(WHAT_SEEK_BAR);
            handler.sendEmptyMessageDelayed(WHAT_CUR_TIME, 1000);
            isPreparing = false;
            isPause = false;
            isPlay = true;
            pbLoading.setVisibility(View.GONE);
            ivFirst.setVisibility(View.GONE);
            ivPlay.setVisibility(View.GONE);
        }
    }

    /**
     * Returning false leaves every info event to the player's default handling.
     */
    public boolean onInfo(MediaPlayer player, int whatInfo, int extra) {
        switch (whatInfo) {
            default:
                break;
        }
        return false;
    }

    /**
     * Shows a toast for the two known error codes. Returning false makes MediaPlayer call
     * onCompletion afterwards, which clears the flags and shows the play button.
     */
    public boolean onError(MediaPlayer player, int whatError, int extra) {

        switch (whatError) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                DialogUtil.toast(this, "服务出错");
                Log.v("Play Error:::", "MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                DialogUtil.toast(this, "播放出错");
                Log.v("Play Error:::", "MEDIA_ERROR_UNKNOWN");
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Clears the play and pause flags and stops both tick messages, then sets the seek bar and
     * time label once from the final position.
     */
    public void onCompletion(MediaPlayer player) {
        isPlay = false;
        isPause = false;
        progress = 0;
        handler.removeMessages(WHAT_SEEK_BAR);
        handler.removeMessages(WHAT_CUR_TIME);
        int position = player.getCurrentPosition();
        if (duration > 0) {
            int pos = seekBar.getMax() * position / duration;
            seekBar.setProgress(pos + 1);
            tvCurTime.setText(formatTime(position));
        }
        // While a new prepare is pending the play button stays hidden behind the loading spinner.
        if (!isPreparing) {
            ivPlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Each click target is dispatched by view id. The like and favorite taps choose their
        // action from the current label text, which the status and action callbacks keep up to
        // date.
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.llStore:
                if ("收藏".equals(tvStore.getText().toString())) {
                    // opType is set before any login, so a phone login can replay the same action
                    // afterwards.
                    opType = opStore;
                    if (Config.isLogin) {
                        store();
                    } else {
                        showLoginDlg(new LoginDialog.LoginCallback() {
                            @Override
                            public void onSuccess() {
                                store();
                            }
                        });
                    }
                } else {
                    opType = opUnStore;
                    if (Config.isLogin) {
                        unStore();
                    } else {
                        showLoginDlg(new LoginDialog.LoginCallback() {
                            @Override
                            public void onSuccess() {
                                unStore();
                            }
                        });
                    }
                }

                break;
            // A surface tap only pauses; resuming goes through the ivPlay button.
            case R.id.surface:
                if (isPlay) {
                    player.pause();
                    ivPlay.setVisibility(View.VISIBLE);
                    isPlay = false;
                    isPause = true;
                    handler.removeMessages(WHAT_SEEK_BAR);
                    handler.removeMessages(WHAT_CUR_TIME);
                }
                break;
            // Resumes a paused player. Otherwise it resets and prepares the source again, and
            // onPrepared then starts playback.
            case R.id.ivPlay:
                ivPlay.setVisibility(View.GONE);
                if (isPause) {
                    player.start();
                    isPause = false;
                    isPlay = true;
                    handler.sendEmptyMessage(WHAT_SEEK_BAR);
                    handler.sendEmptyMessage(WHAT_CUR_TIME);
                } else {
                    pbLoading.setVisibility(View.VISIBLE);
                    tvCurTime.setText("00:00");
                    try {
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
                    // A source that cannot be set is an error too: the play button comes back.
                    if (!isPreparing) {
                        DialogUtil.toast(this, "播放出错");
                        pbLoading.setVisibility(View.GONE);
                        ivPlay.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.llZan:
                if ("赞".equals(tvLike.getText().toString())) {
                    opType = opZan;
                    if (Config.isLogin) {
                        zan();
                    } else {
                        showLoginDlg(new LoginDialog.LoginCallback() {
                            @Override
                            public void onSuccess() {
                                zan();
                            }
                        });
                    }
                } else {
                    opType = opUnZan;
                    if (Config.isLogin) {
                        unZan();
                    } else {
                        showLoginDlg(new LoginDialog.LoginCallback() {
                            @Override
                            public void onSuccess() {
                                unZan();
                            }
                        });
                    }
                }
                break;
            case R.id.llShare:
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
        }
    }

    /**
     * Asks for the like status only when logged in; otherwise the label keeps its layout text. The
     * server answers with the literal "true" when the like exists.
     */
    private void getZanStatus() {
        if (Config.isLogin) {
            FormEncodingBuilder builder = new FormEncodingBuilder().add("entryId", info.id);
            HttpUtil.postForm("service=like_like&action=checklikeexists", builder,
                    new DefaultCallback(handler) {

                        @Override
                        public void onSuccess(String result) {
                            if ("true".equals(result)) {
                                tvLike.setText("取消");
                            } else {
                                tvLike.setText("赞");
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
     * Sets the favorite label from the server's "true" or other answer. This request is sent
     * whether or not the user is logged in.
     */
    private void getStoreStatus() {
        FormEncodingBuilder builder = new FormEncodingBuilder().add("entryId", info.id);
        HttpUtil.postForm("service=favorite_favorite&action=checkfavoriteexists", builder,
                new DefaultCallback(handler) {
                    @Override
                    public void onSuccess(String result) {
                        if ("true".equals(result)) {
                            tvStore.setText("已收藏");
                        } else {
                            tvStore.setText("收藏");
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

    /**
     * Posts a like. On "true" it switches the label and raises the shown count by one. onFailed
     * switches the label but leaves the count alone, and onException only shows the message.
     */
    private void zan() {
        HttpUtil.postForm("service=like_like&action=like",
                new FormEncodingBuilder().add("entryId", info.id),
                new DefaultCallback(handler) {

                    @Override
                    public void onSuccess(String result) {
                        if ("true".equals(result)) {
                            tvLike.setText("取消");
                            tvLikeNum.setText((Integer.valueOf(tvLikeNum.getText().toString()) + 1) + "");
                        }
                    }

                    @Override
                    public void onFailed(String code, String msg) {
                        tvLike.setText("取消");
                    }

                    @Override
                    public void onException(String code, String msg) {
                        DialogUtil.toast(PlayActivity.this, msg);
                    }
                });
    }

    /**
     * Parses the label and lowers it by one, never going below zero: "5" becomes "4", and "0"
     * stays "0". Text that is not an integer throws NumberFormatException.
     */
    private String minusNum(TextView tv) {
        int num = Integer.valueOf(tv.getText().toString());
        if (num <= 0) {
            return "0";
        } else {
            return (num - 1) + "";
        }
    }

    /**
     * Mirrors zan(): on "true" it restores the like label and lowers the count through minusNum,
     * and onFailed only resets the label.
     */
    private void unZan() {
        HttpUtil.postForm("service=like_like&action=unlike",
                new FormEncodingBuilder().add("entryId", info.id),
                new DefaultCallback(handler) {

                    @Override
                    public void onSuccess(String result) {
                        if ("true".equals(result)) {
                            tvLike.setText("赞");
                            tvLikeNum.setText(minusNum(tvLikeNum));
                        }
                    }

                    @Override
                    public void onFailed(String code, String msg) {
                        tvLike.setText("赞");
                    }

                    @Override
                    public void onException(String code, String msg) {
                        DialogUtil.toast(PlayActivity.this, msg);
                    }
                });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Pauses the player without clearing isPlay, so onResume can tell that it should restart.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isPlay) {
            player.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts on return what was playing when the user left.
        if (isPlay) {
            player.start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Posts a favorite. On "true" it raises the count by one, and the ALREADY_EXISTS failure code
     * only sets the label to the favorited state.
     */
    private void store() {
        HttpUtil.postForm("service=favorite_favorite&action=favorite",
                new FormEncodingBuilder().add("entryId", info.id),
                new DefaultCallback(handler) {

                    @Override
                    public void onSuccess(String result) {
                        if ("true".equals(result)) {
                            tvStore.setText("已收藏");
                            tvStoreNum.setText((Integer.valueOf(tvStoreNum.getText().toString()) + 1) + "");
                        }
                    }

                    @Override
                    public void onFailed(String code, String msg) {
                        if ("USER_FAVORITE_FOR_ENTRY_ALREADY_EXISTS".equals(code)) {
                            tvStore.setText("已收藏");
                        }
                    }

                    @Override
                    public void onException(String code, String msg) {
                        DialogUtil.toast(PlayActivity.this, msg);
                    }
                });
    }


    /**
     * Mirrors store(): on "true" it restores the label and lowers the count, and any failure
     * resets the label.
     */
    private void unStore() {
        HttpUtil.postForm("service=favorite_favorite&action=unfavorite",
                new FormEncodingBuilder().add("entryId", info.id),
                new DefaultCallback(handler) {

                    @Override
                    public void onSuccess(String result) {
                        if ("true".equals(result)) {
                            tvStore.setText("收藏");
                            tvStoreNum.setText(minusNum(tvStoreNum));
                        }
                    }

                    @Override
                    public void onFailed(String code, String msg) {
                        tvStore.setText("收藏");
                    }

                    @Override
                    public void onException(String code, String msg) {
                        DialogUtil.toast(PlayActivity.this, msg);
                    }
                });
    }

    /**
     * Reports a finished share to the server. Every outcome is ignored.
     */
    private void share() {
        HttpUtil.postForm("service=favorite_favorite&action=share",
                new FormEncodingBuilder().add("entryId", info.id),
                new DefaultCallback(handler) {

                    @Override
                    public void onSuccess(String result) {
                        if ("true".equals(result)) {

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

    /**
     * Tick messages are removed first so that none of them reads the player after release. stop()
     * is called only when the player was started or paused, and release() always frees it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeMessages(WHAT_SEEK_BAR);
        handler.removeMessages(WHAT_CUR_TIME);
        if (isPlay || isPause) {
            player.stop();
        }
        player.release();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Once 100 percent is reported, later buffering updates no longer touch the bar.
        if (!isLoadComplete) {
            if (percent == 100) {
                isLoadComplete = true;
            }
            System.out.println("onBufferingUpdate: " + percent);
            // The percent is written directly as secondary progress, so it matches the bar's scale
            // only when the bar's max is 100.
            seekBar.setSecondaryProgress(percent);
        }

    }

    /**
     * Every result is first forwarded to the share SDK so that its share callbacks can run. After
     * that, only a RESULT_OK from the phone login request replays the action stored in opType.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 100:
                switch (opType) {
                    case opZan:
                        zan();
                        break;
                    case opUnZan:
                        unZan();
                        break;
                    case opStore:
                        store();
                        break;
                    case opUnStore:
                        unStore();
                        break;
                    case opShare:
                        showShareDlg();
                        break;
                    default:
                        break;
                }
                break;
        }
    }
}
