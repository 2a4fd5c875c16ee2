package com.fenvoto.niurentang.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.activity.MainActivity;
import com.fenvoto.niurentang.activity.SplashActivity;
import com.my.androidutils.ConfigUtil;

import org.junit.Test;

/** Job 1: launch. */
public class StartTest extends AppTestCase {

	@Test
	public void anonymousStartStoresTabsAndOpensMain() {
		SplashActivity splash = start(SplashActivity.class);
		Intent next = waitForStarted(splash);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(Config.isLogin);
		assertTrue(Config.ks.matches("[A-Za-z0-9]+"));
		assertEquals("最热,最新,美食控,乐生活,幽默家,运动派,旅行家", ConfigUtil.get(Const.KEY_TAB_NAME, ""));
		assertEquals("0,0,18,23,24,25,26", ConfigUtil.get(Const.KEY_TAB_ID, ""));
	}
}
