/*
 * Edits one line of text in a mode chosen by the "type" extra: NICKNAME, TAGNAME, APPLY_FRIEND, or
 * any other value. initView sets the title, right-button text, hint and tip visibility for the
 * mode. onClick on the right button, tvRight, then acts on the entered text. Only nickname mode
 * contacts the server: it sends the new screen name to user/update and shows a loading dialog
 * while waiting. The fallback mode for any other value returns the text straight away. Where a
 * result is produced, the caller receives the text in the "name" extra with RESULT_OK.
 */
package com.fenvoto.niurentang.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.my.androidutils.DialogUtil;

import java.util.HashMap;
import java.util.Map;

public class UserNameActivity extends BaseActivity {
    public static final int APPLY_FRIEND = 3;
    public static final int NICKNAME = 1;
    public static final int TAGNAME = 2;

    private EditText etName;
    private long id;
    private Dialog loadingDialog;
    /**
     * Set only in nickname mode; it lets onClick skip the request when the text has not changed.
     */
    private String oldNickName;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user_name);
        type = getIntent().getIntExtra("type", NICKNAME);
        id = getIntent().getLongExtra("id", 0);
        initView();
        // The dialog is created after initView but is only shown from onClick, so it exists before
        // any request can start.
        loadingDialog = DialogUtil.getLoadingDialog(this, "");
    }

    private void initView() {
        // The button starts as 保存; the APPLY_FRIEND and fallback branches overwrite it with 确定.
        setRightText("保存");
        etName = (EditText) findViewById(R.id.etName);
        TextView tvTip = (TextView) findViewById(R.id.tvTip);
        if (type == NICKNAME) {
            setBarTitle("昵称");
            oldNickName = getIntent().getStringExtra("name");
            if (!TextUtils.isEmpty(oldNickName)) {
                etName.setText(oldNickName);
                // Moves the cursor to the end of the prefilled text.
                etName.setSelection(etName.length());
                tvTip.setVisibility(View.VISIBLE);
            }
        } else if (type == TAGNAME) {
            setBarTitle("备注名");
            setBarColorGray();
            etName.setHint("选填");
            String name = getIntent().getStringExtra("name");
            if (!TextUtils.isEmpty(name)) {
                etName.setText(name);
                etName.setSelection(etName.length());
            }
            tvTip.setVisibility(View.GONE);
        } else if (type == APPLY_FRIEND) {
            setBarTitle("加好友");
            setRightText("确定");
            etName.setHint("选填");
            TextView tvTipUp = (TextView) findViewById(R.id.tvTipUp);
            tvTipUp.setVisibility(View.VISIBLE);
            tvTip.setVisibility(View.GONE);
        } else {
            setBarTitle("备注名");
            setRightText("确定");
            etName.setHint("选填");
            tvTip.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvRight:
                // The text is read once and kept final, so the async callback returns exactly what
                // was sent.
                final String name = etName.getText().toString();
                if (type == NICKNAME) {
                    if (TextUtils.isEmpty(name)) {
                        DialogUtil.toast(this, "昵称不能为空");
                        return;
                    }
                    // An unchanged nickname finishes without a request or setResult call, so the
                    // caller receives Android's default RESULT_CANCELED.
                    if (name.equals(oldNickName)) {
                        finish();
                        return;
                    }
                    Map<String, String> params = new HashMap<String, String>();
                    // Only objectType and screenName go into this update request.
                    params.put("user:objectType", "KalturaUser");
                    params.put("user:screenName", name);
                    loadingDialog.show();
                    HttpUtil.postForm("service=user&action=update", params, new DefaultCallback() {
                        @Override
                        public void onSuccess(String response) {
                            // Every outcome dismisses the dialog first. On failure or exception
                            // the server message is toasted and the screen stays open for another
                            // attempt.
                            loadingDialog.dismiss();
                            DialogUtil.toast(UserNameActivity.this, "昵称修改成功");
                            Intent data = new Intent();
                            data.putExtra("name", name);
                            setResult(RESULT_OK, data);
                            finish();
                        }

                        @Override
                        public void onFailed(String code, String msg) {
                            loadingDialog.dismiss();
                            DialogUtil.toast(UserNameActivity.this, msg);
                        }

                        @Override
                        public void onException(String code, String msg) {
                            loadingDialog.dismiss();
                            DialogUtil.toast(UserNameActivity.this, msg);
                        }
                    });
                } else if (type == TAGNAME || type == APPLY_FRIEND) {
                    // nothing is returned for these types
                } else {
                    Intent data = new Intent();
                    data.putExtra("name", name);
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
        }
        // This runs after the tvRight branches and for other clicks, except the two early returns
        // for an empty or unchanged nickname, which skip the BaseActivity handling.
        super.onClick(v);
    }
}
