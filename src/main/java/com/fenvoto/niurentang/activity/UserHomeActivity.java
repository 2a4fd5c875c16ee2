/*
 * Shows a user's profile page: a header with avatar, nickname, signature, gender icon and role
 * tag, above a two-page ViewPager of UserVideoListFragment instances. onCreate picks where the
 * UserInfo comes from using the "type" extra. TYPE_SELEF uses the global Config.userInfo, and the
 * other two types use the serialized "info" extra. initView then fills the header from that
 * object. Unless the screen name matches Const.OFFICAL, it also calls getUserInfo, which fetches
 * fresh data and redraws the signature, gender and tag. The two header tabs and the page-change
 * listener keep the selected tab red with its divider showing, and the other tab gray.
 */
package com.fenvoto.niurentang.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.common.CircleHeadListener;
import com.fenvoto.niurentang.fragment.UserVideoListFragment;
import com.fenvoto.niurentang.model.UserInfo;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * The TYPE_* constants are the values accepted in the "type" extra; getType exposes the chosen
 * mode to other code.
 */
public class UserHomeActivity extends FragmentActivity implements View.OnClickListener {
    public static final int TYPE_OFFICIAL = 3;
    public static final int TYPE_OTHER = 2;
    public static final int TYPE_SELEF = 1;

    private ImageView ivGender;
    private ImageView ivHead;

    private ImageView ivTag;

    /**
     * This default matches the one used when the intent carries no "type" extra.
     */
    private int type = TYPE_SELEF;
    /**
     * The success callback in getUserInfo replaces this field with a whole new object, so anything
     * read after the response arrives comes from the server's copy, not the object passed in.
     */
    public UserInfo userInfo;
    private TextView tvVideoNum, tvShareNum, tvVideo, tvShare, tvNickname, tvSign;
    private View vDividerVideo, vDividerShare;
    private ViewPager viewPager;

    private ImageView ivBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user_home);
        // initView reads userInfo's fields straight away, so userInfo has to be assigned in this
        // switch first. TYPE_OFFICIAL and TYPE_OTHER both take the info extra.
        type = getIntent().getIntExtra("type", TYPE_SELEF);
        // A type value outside the three constants matches no case, so userInfo keeps whatever
        // value it had before this switch.
        switch (type) {
            case TYPE_SELEF:
                userInfo = Config.userInfo;
                break;
            case TYPE_OFFICIAL:
            case TYPE_OTHER:
                userInfo = (UserInfo) getIntent().getSerializableExtra("info");
                break;
        }
        initView();
    }

    /**
     * Refreshes the header from the server, and does nothing when userInfo.id is null or empty. It
     * posts userId to the user/get action. On success it parses the JSON into a new UserInfo and
     * redraws the signature, gender icon and tag using the same rules as initView, except that
     * here the gender icon is also made visible explicitly. Failures and exceptions are ignored,
     * so the header keeps what initView drew.
     */
    private void getUserInfo() {
        if (TextUtils.isEmpty(userInfo.id)) {
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("userId", userInfo.id);
        HttpUtil.postForm("service=user&action=get", map, new DefaultCallback() {
            @Override
            public void onSuccess(String response) {
                // Gson builds a new UserInfo from the response text, replacing the field instead
                // of merging into the existing object.
                userInfo = new Gson().fromJson(response, UserInfo.class);
                tvSign.setText(userInfo.signature);
                if (userInfo.gender == 1) {
                    ivGender.setVisibility(View.VISIBLE);
                    ivGender.setImageResource(R.drawable.boy_icon);
                } else if (userInfo.gender == 2) {
                    ivGender.setVisibility(View.VISIBLE);
                    ivGender.setImageResource(R.drawable.girl_icon);
                } else {
                    ivGender.setVisibility(View.GONE);
                }
                // The official check comes first, so an official account shows ic_guan even if its
                // roleNames also equals NIU_REN_TAG.
                if ((Const.OFFICAL.equals(userInfo.screenName))) {
                    ivTag.setVisibility(View.VISIBLE);
                    ivTag.setImageResource(R.drawable.ic_guan);
                } else if (Const.NIU_REN_TAG.equals(userInfo.roleNames)) {
                    ivTag.setVisibility(View.VISIBLE);
                    ivTag.setImageResource(R.drawable.head_niu);
                } else {
                    ivTag.setVisibility(View.GONE);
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

    public int getType() {
        return type;
    }

    private void initView() {
        ivHead = (ImageView) findViewById(R.id.ivHead);
        ivTag = (ImageView) findViewById(R.id.ivTag);
        ivGender = (ImageView) findViewById(R.id.ivGender);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvNickname = (TextView) findViewById(R.id.tvNickname);
        tvSign = (TextView) findViewById(R.id.tvSign);
        tvVideoNum = (TextView) findViewById(R.id.tvVideoNum);
        tvVideo = (TextView) findViewById(R.id.tvVideo);
        vDividerVideo = findViewById(R.id.vDividerVideo);
        tvShareNum = (TextView) findViewById(R.id.tvShareNum);
        tvShare = (TextView) findViewById(R.id.tvShare);
        vDividerShare = findViewById(R.id.vDividerShare);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        LinearLayout llVideo = (LinearLayout) findViewById(R.id.llVideo);
        LinearLayout llShare = (LinearLayout) findViewById(R.id.llShare);

        // Gender code 1 shows boy_icon and 2 shows girl_icon; any other code, for example 0, hides
        // the icon.
        if (userInfo.gender == 1) {
            ivGender.setImageResource(R.drawable.boy_icon);
        } else if (userInfo.gender == 2) {
            ivGender.setImageResource(R.drawable.girl_icon);
        } else {
            ivGender.setVisibility(View.GONE);
        }

        // Official accounts get the ic_guan tag and are never re-fetched. For everyone else,
        // getUserInfo starts the request, and the tag below is drawn now from the current data and
        // drawn again when the response arrives.
        if ((Const.OFFICAL.equals(userInfo.screenName))) {
            ivTag.setVisibility(View.VISIBLE);
            ivTag.setImageResource(R.drawable.ic_guan);
        } else {
            getUserInfo();
            if (Const.NIU_REN_TAG.equals(userInfo.roleNames)) {
                ivTag.setVisibility(View.VISIBLE);
                ivTag.setImageResource(R.drawable.head_niu);
            } else {
                ivTag.setVisibility(View.GONE);
            }
        }
        llVideo.setOnClickListener(this);
        llShare.setOnClickListener(this);
        ivBack.setOnClickListener(this);

        // The adapter always reports two pages; page 0 is tied to the llVideo tab and page 1 to
        // llShare, through onClick and the listener below.
        MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // The avatar is loaded only when a thumbnail URL is present, with CircleHeadListener
        // passed as the image loader's loading listener.
        if (!TextUtils.isEmpty(userInfo.thumbnailUrl)) {
            ImageLoader.getInstance().displayImage(userInfo.thumbnailUrl, ivHead, new CircleHeadListener());
        }
        tvNickname.setText(userInfo.screenName);
        tvSign.setText(userInfo.signature);
        // Only onPageSelected does any work. Position 0 paints the video count and label red,
        // shows their divider and grays the share tab; every other position does the reverse. Tab
        // clicks reach this method through setCurrentItem in onClick.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    tvVideoNum.setTextColor(getResources().getColor(R.color.red));
                    tvVideo.setTextColor(getResources().getColor(R.color.red));
                    vDividerVideo.setVisibility(View.VISIBLE);
                    tvShareNum.setTextColor(getResources().getColor(R.color.text_gray));
                    tvShare.setTextColor(getResources().getColor(R.color.text_gray));
                    vDividerShare.setVisibility(View.GONE);
                } else {
                    tvShareNum.setTextColor(getResources().getColor(R.color.red));
                    tvShare.setTextColor(getResources().getColor(R.color.red));
                    vDividerShare.setVisibility(View.VISIBLE);
                    tvVideoNum.setTextColor(getResources().getColor(R.color.text_gray));
                    tvVideo.setTextColor(getResources().getColor(R.color.text_gray));
                    vDividerVideo.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

    }

    /**
     * Each page is a new UserVideoListFragment built from its position, 0 or 1.
     * FragmentPagerAdapter calls getItem only when it holds no fragment for that position yet.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            return UserVideoListFragment.newInstance(position);
        }

    }

    /**
     * Back finishes the activity. The two tab layouts switch pages, and the page-change listener
     * then recolors the tabs.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.llVideo:
                viewPager.setCurrentItem(0);
                break;
            case R.id.llShare:
                viewPager.setCurrentItem(1);
                break;
        }
    }
}
