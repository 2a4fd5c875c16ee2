package com.fenvoto.niurentang.activity;

import static org.junit.Assert.assertEquals;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EditNiurenActivityTest extends AppTestCase {

	/** The checks run in order (profession, introduction, a tag), and a tag tapped twice is dropped. */
	@Test
	public void checksInOrderAndATagTappedTwiceIsDropped() {
		loginAs("13900000001");
		EditNiurenActivity edit = start(EditNiurenActivity.class);
		type(edit, R.id.etProfression, "厨师");
		click(edit, R.id.tvSubmit);
		assertEquals("请输入个人资料", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.etIntro, "川菜");
		click(edit, R.id.tvMeishi);
		click(edit, R.id.tvMeishi);
		click(edit, R.id.tvSubmit);
		assertEquals("请选择擅长类别", ShadowToast.getTextOfLatestToast());
		click(edit, R.id.tvQipa);
		click(edit, R.id.tvSubmit);
		waitFor(() -> "牛人申请已提交".equals(text(null, R.id.tvTip)));
		assertEquals("奇葩", server.user("13900000001").get("tags").getAsString());
	}
}
