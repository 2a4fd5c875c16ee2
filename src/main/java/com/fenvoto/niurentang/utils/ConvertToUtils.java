package com.fenvoto.niurentang.utils;

public class ConvertToUtils {
	/**
	 * "true" or "false", trimmed and in any case; anything else gives defaultValue.
	 */
	public static boolean toBoolean(String str, boolean defaultValue) {
		if (str != null) {
			str = str.trim();
			if ("true".equalsIgnoreCase(str)) {
				return true;
			}
			if ("false".equalsIgnoreCase(str)) {
				return false;
			}
		}
		return defaultValue;
	}
}
