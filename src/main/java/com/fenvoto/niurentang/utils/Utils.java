/*
 * Formats a millisecond duration as a clock string.
 */
package com.fenvoto.niurentang.utils;

public class Utils {
	public static String formatTime(long ms) {
		long second = ms / 1000;
		int h = (int) (second / 3600);
		int m = (int) ((second - h * 3600) / 60);
		int s = (int) (second - h * 3600 - m * 60);

		String mstr = m + "";
		String sstr = s + "";
		String hstr = h + "";
		if (h < 10) {
			hstr = "0" + h;
		}
		if (m < 10) {
			mstr = "0" + m;
		}
		if (s < 10) {
			sstr = "0" + s;
		}
		// 3725000 ms gives h=1, m=2, s=5, so "01:02:05". 65000 ms has h=0 and gives "01:05".
		return h == 0 ? mstr + ":" + sstr : hstr + ":" + mstr + ":" + sstr;
	}
}
