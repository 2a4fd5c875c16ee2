/*
 * Stores an int, a long, a boolean and a string through ConfigUtil. It then clears ConfigUtil's
 * static sd field by reflection and reruns the Application's onCreate. Each value must read back
 * through the getter whose default has the same type, and a key never set must return its default.
 */
package com.my.androidutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Const;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** ConfigUtil's typed values in App's preferences: kept over a new start, read back by the getter of their type. */
public class ConfigUtilTest extends AppTestCase {

	@Test
	public void typedValuesOutliveANewStart() throws Exception {
		ConfigUtil.set(Const.KEY_LOGIN_TYPE, 2);
		ConfigUtil.set(Const.KEY_LAST_SIGN_DATE, 1700000000123L);
		ConfigUtil.set(Const.KEY_IS_FIRST_INPUT_INVITECODE, false);
		ConfigUtil.set(Const.KEY_USER_ID, "13900000001");
		Field sd = ConfigUtil.class.getDeclaredField("sd");
		sd.setAccessible(true);
		// Nulling sd drops what ConfigUtil held, so the reads below depend on onCreate setting it
		// up again from stored preferences.
		sd.set(null, null);
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(2, ConfigUtil.get(Const.KEY_LOGIN_TYPE, -1));
		assertEquals(1700000000123L, (long) ConfigUtil.get(Const.KEY_LAST_SIGN_DATE, 0L));
		assertFalse(ConfigUtil.get(Const.KEY_IS_FIRST_INPUT_INVITECODE, true));
		assertEquals("13900000001", ConfigUtil.get(Const.KEY_USER_ID, ""));
		// KEY_TAB_ID is never set in this test, so the given default "0,0" comes back.
		assertEquals("0,0", ConfigUtil.get(Const.KEY_TAB_ID, "0,0"));
	}
}
