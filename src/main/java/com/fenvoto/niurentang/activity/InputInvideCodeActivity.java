/*
 * Takes an invite code and submits it for validation. A flag read through ConfigUtil, true by
 * default, decides whether the submit button or the alternate commit_invideCode2 view is shown.
 * After a successful submission the flag is set to false and the views are swapped, so later
 * visits open with the button hidden. Only the submit button gets a click listener.
 */
package com.fenvoto.niurentang.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.utils.ConvertToUtils;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.my.androidutils.ConfigUtil;
import com.my.androidutils.DialogUtil;

import java.util.HashMap;
import java.util.Map;

public class InputInvideCodeActivity extends BaseActivity {

	private EditText inputInvideCode_et;
	private TextView commit_invideCode, commit_invideCode2;
	/**
	 * Set on each valid click and read by commitInviteCode, so it must be set before that request
	 * is built.
	 */
	private String strInvideCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_invide_code);
		setBarTitle("输入邀请码");
		initView_invide();
		// A missing key counts as first use (default true), so the submit button shows until a
		// submission succeeds.
		boolean isFirstInput = ConfigUtil.get(Const.KEY_IS_FIRST_INPUT_INVITECODE, true);
		if (!isFirstInput) {
			commit_invideCode.setVisibility(View.GONE);
			commit_invideCode2.setVisibility(View.VISIBLE);
		}
		commit_invideCode.setOnClickListener(this);
	}

	// 邀请码提交Util
	private void commitInviteCode() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("code", strInvideCode);
		HttpUtil.postForm("service=user&action=valiinventioncode", map, new DefaultCallback() {

			@Override
			public void onSuccess(String str) {
				// Only when the response string converts to true does the flag flip and the button
				// give way to commit_invideCode2; any other answer leaves the screen unchanged.
				if (ConvertToUtils.toBoolean(str, true)) {
					ConfigUtil.set(Const.KEY_IS_FIRST_INPUT_INVITECODE, false);
					commit_invideCode.setVisibility(View.GONE);
					commit_invideCode2.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailed(String code, String msg) {
				// The known failure codes each map to their own message, and any other code gets a
				// generic one; the server's message is not shown here.
				if (code.equals(Const.INVENT_CODE_MISSING))
					Toast.makeText(InputInvideCodeActivity.this, "验证码缺失", Toast.LENGTH_SHORT).show();
				else if (code.equals(Const.INVENT_BY_SELF))
					Toast.makeText(InputInvideCodeActivity.this, "自己不能邀请自己", Toast.LENGTH_SHORT).show();
				else if (code.equals(Const.INVENTION_CODE_NOT_FOUND))
					Toast.makeText(InputInvideCodeActivity.this, "邀请码未找到", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(InputInvideCodeActivity.this, "邀请码出异常了", Toast.LENGTH_SHORT).show();

			}

			@Override
			public void onException(String code, String msg) {
				Toast.makeText(InputInvideCodeActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	// 绑定邀请码布局
	private void initView_invide() {
		inputInvideCode_et = (EditText) findViewById(R.id.inputInvideCode_et);
		commit_invideCode = (TextView) findViewById(R.id.commit_invideCode);
		commit_invideCode2 = (TextView) findViewById(R.id.commit_invideCode2);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit_invideCode:
			// The emptiness check uses the trimmed text, but the value that is stored is the text
			// as typed, spaces included.
			if (!TextUtils.isEmpty(inputInvideCode_et.getText().toString().trim())) {
				strInvideCode = this.inputInvideCode_et.getText().toString();
				commitInviteCode();
			} else
				DialogUtil.toast(this, "请输入邀请码");

			break;

		}
		super.onClick(v);

	}

}
