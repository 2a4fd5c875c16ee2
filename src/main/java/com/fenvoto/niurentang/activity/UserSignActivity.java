/*
 * Lets the signed-in user edit the signature held in Config.userInfo, with a counter of remaining
 * characters. initView fills the field with the current signature. The right button, tvRight,
 * either closes when nothing changed or posts the new signature to user/update, sending the weibo,
 * weixin and qq values from Config.userInfo alongside it. On success the new text returns to the
 * caller in the "sign" extra with RESULT_OK.
 */
package com.fenvoto.niurentang.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.my.androidutils.DialogUtil;

import java.util.HashMap;
import java.util.Map;

public class UserSignActivity extends BaseActivity {

    private EditText etSign;
    private Dialog loadingDialog;
    private String oldSign;
    private TextView tvNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user_sign);
        initView();
        loadingDialog = DialogUtil.getLoadingDialog(this, "");
    }

    private void initView() {
        setBarTitle("个性签名");
        setRightText("完成");
        etSign = (EditText) findViewById(R.id.etSign);
        tvNum = (TextView) findViewById(R.id.tvNum);
        // The watcher is registered before the setText call below, so loading the old signature
        // already updates the counter.
        etSign.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows 30 minus the current length, so 12 characters shows 18; past
                // 30 it goes negative, so 33 shows -3.
                tvNum.setText(30 - s.length() + "");
            }
        });
        // Config.userInfo must already be set here, because its signature seeds both the field and
        // oldSign.
        oldSign = Config.userInfo.signature;
        etSign.setText(oldSign);
        etSign.setSelection(etSign.length());

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvRight:
                final String sign = etSign.getText().toString();
                // Unchanged text closes without a request or result. If oldSign is null, equals is
                // always false, so even empty text is sent.
                if (sign.equals(oldSign)) {
                    finish();
                    return;
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("user:objectType", "KalturaUser");
                params.put("user:signature", sign);
                // The social-account fields are copied from Config.userInfo into the same request
                // as the signature.
                params.put("user:weibo", Config.userInfo.weibo);
                params.put("user:weixin", Config.userInfo.weixin);
                params.put("user:qq", Config.userInfo.qq);
                loadingDialog.show();
                HttpUtil.postForm("service=user&action=update", params, new DefaultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // The dialog is dismissed on every outcome, but only success closes the
                        // screen; failures toast the server message.
                        loadingDialog.dismiss();
                        DialogUtil.toast(UserSignActivity.this, "签名修改成功");
                        Intent data = new Intent();
                        data.putExtra("sign", sign);
                        setResult(RESULT_OK, data);
                        finish();
                    }

                    @Override
                    public void onFailed(String code, String msg) {
                        loadingDialog.dismiss();
                        DialogUtil.toast(UserSignActivity.this, msg);
                    }

                    @Override
                    public void onException(String code, String msg) {
                        loadingDialog.dismiss();
                        DialogUtil.toast(UserSignActivity.this, msg);
                    }
                });
                // falls through to the base handling
            default:
                super.onClick(v);
                break;
        }
    }

}
