/*
 * WeChat callback activity; all handling is inherited from Umeng's WXCallbackActivity.
 */
package com.brisatix.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
