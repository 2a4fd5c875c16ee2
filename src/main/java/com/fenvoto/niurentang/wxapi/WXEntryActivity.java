/*
 * Adds no members, so all behavior comes from the library's WXCallbackActivity.
 */
package com.fenvoto.niurentang.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
