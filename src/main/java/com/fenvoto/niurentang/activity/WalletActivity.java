/*
 * Shows the user's balance and a set of reward tasks, most drawn as one of two views: a clickable
 * one while the task is undone, and a view ending in 2 once it is done. onCreate builds the views
 * and decides the daily sign-in state once, from a stored timestamp. onResume rereads the shared
 * Config.userInfo each time the screen returns, so profile or binding changes made on other
 * screens show up on return. Tapping the sign-in row posts to the server, and a success or
 * duplicate-sign-in reply stores the time and swaps the sign-in rows.
 */
package com.fenvoto.niurentang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.model.UserInfo;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.my.androidutils.ConfigUtil;
import com.my.androidutils.DialogUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 *我的钱包
 */
public class WalletActivity extends BaseActivity {


    /**
     * For the profile row and the three bind rows, onResume leaves exactly one view of each pair
     * visible: the plain one while the task is undone, the one ending in 2 once it is done.
     */
    private TextView tvInfo2;
    private TextView tvBindSina2;
    private TextView tvBindWeixin2;
    private TextView tvBindQQ2;
    private TextView tvInvideCode2;
    private TextView tvInvide2;
    private TextView tvInfo;
    private TextView tvBindSina;
    private TextView tvBindWeixin;
    private TextView tvBindQQ;
    private TextView tvInvideCode;
    private TextView tvInvide;
    private TextView tvNiuwan;
    /**
     * These two rows are swapped so only one is visible: first in initView from the stored sign-in
     * time, then again after a sign-in reply.
     */
    private LinearLayout llToSign;
    private LinearLayout llSigned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_wallet);
        setBarTitle("我的牛丸");
        setRightText("牛丸帮助");

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Concatenating with an empty string makes setText receive a String whatever numeric type
        // balance has.
        tvNiuwan.setText(Config.userInfo.balance + "");
        // 是否完善资料
        if (isFinishInfo()) {
            tvInfo.setVisibility(View.GONE);
            tvInfo2.setVisibility(View.VISIBLE);
        } else {
            tvInfo2.setVisibility(View.GONE);
            tvInfo.setVisibility(View.VISIBLE);
            tvInfo.setOnClickListener(this);
        }

        // 是否绑定qq
        if (TextUtils.isEmpty(Config.userInfo.qq)) {
            tvBindQQ2.setVisibility(View.GONE);
            tvBindQQ.setVisibility(View.VISIBLE);
            tvBindQQ.setOnClickListener(this);
        } else {
            tvBindQQ.setVisibility(View.GONE);
            tvBindQQ2.setVisibility(View.VISIBLE);
        }

        // 是否绑定微信
        if (TextUtils.isEmpty(Config.userInfo.weixin)) {
            tvBindWeixin2.setVisibility(View.GONE);
            tvBindWeixin.setVisibility(View.VISIBLE);
            tvBindWeixin.setOnClickListener(this);
        } else {
            tvBindWeixin.setVisibility(View.GONE);
            tvBindWeixin2.setVisibility(View.VISIBLE);
        }

        // 是否绑定新浪
        if (TextUtils.isEmpty(Config.userInfo.weibo)) {
            tvBindSina2.setVisibility(View.GONE);
            tvBindSina.setVisibility(View.VISIBLE);
            tvBindSina.setOnClickListener(this);
        } else {
            tvBindSina.setVisibility(View.GONE);
            tvBindSina2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run before onResume, which dereferences these fields; onCreate calls it, and Android
     * runs onCreate before onResume, so the order holds.
     */
    private void initView() {
        ImageView iv = (ImageView) findViewById(R.id.iv);
        tvNiuwan = (TextView) findViewById(R.id.tvNiuwan);

        TextView tvDrawMoney = (TextView) findViewById(R.id.tvDrawMoney);

        tvInvide = (TextView) findViewById(R.id.tvInvide);
        tvInvideCode = (TextView) findViewById(R.id.tvInvideCode);
        tvInfo = (TextView) findViewById(R.id.tvInfo);
        tvBindQQ = (TextView) findViewById(R.id.tvBindQQ);
        tvBindWeixin = (TextView) findViewById(R.id.tvBindWeixin);
        tvBindSina = (TextView) findViewById(R.id.tvBindSina);

        tvInvide2 = (TextView) findViewById(R.id.tvInvide2);
        tvInvideCode2 = (TextView) findViewById(R.id.tvInvideCode2);
        tvInfo2 = (TextView) findViewById(R.id.tvInfo2);
        tvBindQQ2 = (TextView) findViewById(R.id.tvBindQQ2);
        tvBindWeixin2 = (TextView) findViewById(R.id.tvBindWeixin2);
        tvBindSina2 = (TextView) findViewById(R.id.tvBindSina2);

        llToSign = (LinearLayout) findViewById(R.id.llToSign);
        llSigned = (LinearLayout) findViewById(R.id.llSigned);

        // tvInfo and the bind rows get their listeners in onResume instead, and only while their
        // task is undone.
        tvInvideCode.setOnClickListener(this);
        tvInvide.setOnClickListener(this);
        llToSign.setOnClickListener(this);
        tvDrawMoney.setOnClickListener(this);

        // 判断签到
        long lastMS = ConfigUtil.get(Const.KEY_LAST_SIGN_DATE, 0l);
        // 0 is the default when nothing was ever stored, so a user who never signed in sees the
        // sign-in row.
        if (lastMS == 0) {
            llToSign.setVisibility(View.VISIBLE);
            llSigned.setVisibility(View.GONE);
        } else {
            Date lastDay = new Date(lastMS);
            Date today = new Date();
            // Compares calendar days in the device's local time zone. For example, a last sign-in
            // at 23:59 yesterday and now at 00:01 differ in getDate, so the sign-in row shows
            // again. getYear counts years since 1900 on both sides, so the comparison stays
            // consistent.
            if (today.getYear() == lastDay.getYear() && today.getMonth() == lastDay.getMonth()
                    && today.getDate() == lastDay.getDate()) {
                llToSign.setVisibility(View.GONE);
                llSigned.setVisibility(View.VISIBLE);
            } else {
                llToSign.setVisibility(View.VISIBLE);
                llSigned.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 是否完善资料
     */
    private boolean isFinishInfo() {
        // The profile counts as complete only when screenName, city and signature are non-empty
        // and gender and dateOfBirth are non-zero. For example, a user with every text field
        // filled but gender 0 still sees the tvInfo task.
        UserInfo user = Config.userInfo;
        if (!TextUtils.isEmpty(user.screenName) && !TextUtils.isEmpty(user.city)
                && !TextUtils.isEmpty(user.signature)
                && user.gender != 0 && user.dateOfBirth != 0) {
            return true;
        }
        return false;
    }


    @Override
    public void onClick(View v) {
        // The three bind rows share one target screen.
        switch (v.getId()) {
            case R.id.tvRight:
                startActivity(new Intent(this, NiuwanHelpActivity.class));
                break;
            case R.id.tvInvide:
                startActivity(new Intent(this, InviteActivity.class));
                break;
            case R.id.tvInvideCode:
                startActivity(new Intent(this, InputInvideCodeActivity.class));
                break;
            case R.id.tvInfo:
                startActivity(new Intent(this, PersonalInfoActivity.class));
                break;
            case R.id.tvBindQQ:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.tvBindWeixin:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.tvBindSina:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.llToSign: // 签到
                toSign();
                break;
            case R.id.tvDrawMoney:
                startActivity(new Intent(this, DrawMoneyActivity.class));
                break;
        }
        // super.onClick runs after the switch for every click, including ones handled above.
        super.onClick(v);

    }

    /**
     * 签到
     */
    private void toSign() {
        // The request sends no form fields; the action is named only in the query string.
        Map<String, String> map = new HashMap<>();
        HttpUtil.postForm("service=user&action=signin", map, new DefaultCallback() {
            @Override
            public void onSuccess(String response) {
                // Stores the reply body in Config.ks with every double quote removed, so a quoted
                // reply "abc" becomes abc.
                Config.ks = response.replace("\"", "");
                // Recording now as the last sign-in time is what makes initView show the signed
                // row for the rest of the day.
                ConfigUtil.set(Const.KEY_LAST_SIGN_DATE, new Date().getTime());
                llToSign.setVisibility(View.GONE);
                llSigned.setVisibility(View.VISIBLE);
                // Sets the shared unread flag to "1" in Config.userInfo, where other screens can
                // read it.
                Config.userInfo.unread = "1";
            }

            @Override
            public void onFailed(String code, String msg) {
                DialogUtil.toast(WalletActivity.this, msg);
                // A duplicate reply means the server already counts today, so the local time and
                // rows are updated as on success, but Config.ks and unread stay untouched.
                if ("DUPLICATE_SIGN_IN".equals(code)) {
                    ConfigUtil.set(Const.KEY_LAST_SIGN_DATE, new Date().getTime());
                    llToSign.setVisibility(View.GONE);
                    llSigned.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onException(String code, String msg) {
                // Only the message is shown; the sign-in row stays, so the user can tap it again.
                DialogUtil.toast(WalletActivity.this, msg);
            }
        });
    }
}
