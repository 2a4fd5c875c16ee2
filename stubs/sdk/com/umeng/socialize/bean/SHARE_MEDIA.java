// Stand-in for the Umeng share SDK's SHARE_MEDIA: the platforms the app uses.
package com.umeng.socialize.bean;

/**
 * Share and sign-in platforms.
 */
public enum SHARE_MEDIA {
	QQ, WEIXIN, WEIXIN_CIRCLE, SINA, QZONE, SMS
}
