/*
 * Collects an Alipay account, an account name and a whole-yuan amount, checks them against the
 * cached balance in Config.userInfo, and posts a withdraw request. A reply body of "true" opens
 * DrawMoneyResultActivity. The balance is counted in 牛丸 at 100 per yuan, and both the hint and the
 * request use that rate.
 */
package com.fenvoto.niurentang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

public class DrawMoneyActivity extends BaseActivity{
	private EditText etAccountId;//支付宝账号
	private EditText etName;//支付宝户名
	private EditText etMoney;//提现金额
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_draw_money);
		setBarTitle("提现");
		etAccountId = (EditText) findViewById(R.id.etAccountId);
		etName = (EditText) findViewById(R.id.etName);
		etMoney = (EditText) findViewById(R.id.etMoney);
		etMoney.setHint("共"+Config.userInfo.balance+"牛丸，可提现"+convert(Config.userInfo.balance)+"元");
		TextView tvDrawMoney = (TextView) findViewById(R.id.tvDrawMoney);
		tvDrawMoney.setOnClickListener(this);
	}

	/**
	 * Gives whole yuan from a 牛丸 balance by integer division, or "0" below the 10-yuan minimum:
	 * 2550 gives "25" and 999 gives "0".
	 */
	private String convert(int n) {
		String s;
		if (n < 1000)
			s = "0";
		else 
			s = n/100+"";
		return s;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvDrawMoney:
			drawMoney();
			break;
		}
		super.onClick(v);
	}

	private void drawMoney() {
		String accountId = etAccountId.getText().toString().trim();
		String name = etName.getText().toString().trim();
		String money = etMoney.getText().toString().trim();
		// Checks run in order and show only the first failing message; the amount is in whole yuan
		// (digits only) and compared against balance times 100 as a double, so no length overflows.
		if (TextUtils.isEmpty(accountId))
			DialogUtil.toast(this, "请输入帐号");
		else if (TextUtils.isEmpty(name))
			DialogUtil.toast(this, "请输入姓名");
		else if (TextUtils.isEmpty(money))
			DialogUtil.toast(this, "请输入提现金额");
		else if (!money.matches("[0-9]+"))
			DialogUtil.toast(this, "请输入整数金额");
		else if (Double.valueOf(money) < 10)
			DialogUtil.toast(this, "10元起提");
		else if (Double.valueOf(money)*100 > Config.userInfo.balance)
			DialogUtil.toast(this, "余额不足");
		else {
			// Reached only after every check passes, so money is a digit string worth at least 10
			// yuan and at most the balance divided by 100.
			Map<String, String> map = new HashMap<String, String>();
			map.put("withdraw:alipay", accountId);
			map.put("withdraw:name", name);
			map.put("withdraw:sum", money);
			// Appending "00" to the digit string gives the amount in 牛丸 without arithmetic: "25"
			// becomes "2500".
			map.put("withdraw:credit", money+"00");
			HttpUtil.postForm("service=withdraw&action=add", map, new DefaultCallback() {
				
				@Override
				public void onSuccess(String str) {
					// Any other reply body leaves the screen unchanged and shows no message.
					if ("true".equals(str))
						startActivity(new Intent(DrawMoneyActivity.this, DrawMoneyResultActivity.class));
				}
				
				@Override
				public void onFailed(String code, String msg) {
					DialogUtil.toast(DrawMoneyActivity.this, msg);
				}
				
				@Override
				public void onException(String code, String msg) {
					DialogUtil.toast(DrawMoneyActivity.this, msg);
				}
			});
		}
	}
}
