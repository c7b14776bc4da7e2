/*
 * Starts the WeChat entry activities with SDK responses and checks the outcome. Pay responses
 * become payStatus events with errorCode 0 or 1. A plain intent gives nothing, and a share
 * response reaches WXCallbackActivity's logging onResp.
 */
package com.brisatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brisatix.wxapi.WXEntryActivity;
import com.brisatix.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class WeChatTest extends JsSide {
    @Test
    public void payResultsReachJsAsPayStatusAndTheActivityFinishes() throws Exception {
        // A fresh PayResp has errCode 0, the success case, and the activity finishes itself.
        assertTrue(wechat(WXPayEntryActivity.class, new PayResp()).isFinishing());
        run("wxpay -2");
        run("wxpay -1 余额不足");
        run("wxpay -1");
        // All failures carry errorCode 1; -1 with a string puts that string after the failure
        // prefix, and -1 without one gets a fixed fallback text.
        assertEquals("[payStatus={name=wechat, errorCode=0, msg=成功}, "
                + "payStatus={name=wechat, errorCode=1, msg=支付失败，您已取消支付}, "
                + "payStatus={name=wechat, errorCode=1, msg=支付失败，余额不足}, "
                + "payStatus={name=wechat, errorCode=1, msg=支付失败，请清理下微信缓存再试}]", heard.toString());
    }

    @Test
    public void anIntentNotFromWeChatGivesNoEvent() {
        Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup();
        assertTrue(heard.isEmpty());
    }

    @Test
    public void theShareCallbackIsHandedToTheSdk() {
        assertTrue(wechat(WXEntryActivity.class, new SendMessageToWX.Resp()).isFinishing());
        assertEquals("share result 0", ShadowLog.getLogsForTag("WXCallbackActivity").get(0).msg);
    }
}
