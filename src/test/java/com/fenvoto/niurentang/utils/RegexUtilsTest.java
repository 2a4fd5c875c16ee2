package com.fenvoto.niurentang.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegexUtilsTest {

	/** Eleven digits, 1 then 3-9; nothing else. */
	@Test
	public void mobileNumbers() {
		assertTrue(RegexUtils.isMobileNO("13900000001"));
		assertTrue(RegexUtils.isMobileNO("19912345678"));
		assertFalse(RegexUtils.isMobileNO("12900000001"));
		assertFalse(RegexUtils.isMobileNO("1390000000"));
		assertFalse(RegexUtils.isMobileNO("139000000012"));
		assertFalse(RegexUtils.isMobileNO("1390000000a"));
		assertFalse(RegexUtils.isMobileNO(" 13900000001"));
		assertFalse(RegexUtils.isMobileNO(null));
	}
}
