/*
 * Receives WeChat Pay results and forwards them to JS. It registers with the WeChat API in
 * onCreate and passes the launch intent on. onResp then turns the response into a map and emits it
 * as the "payStatus" event before closing itself.
 */
package com.brisatix.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.brisatix.MainApplication;

import Consts.Constants;

// 支付状态
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Uses the same app ID as the rest of the app; the intent must be handled here or onResp
		// is never called.
		api = WXAPIFactory.createWXAPI(this, Constants.WECHAT_APP_ID);
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		WritableMap map = new WritableNativeMap();
		map.putString("name", "wechat");

		// Only ERR_OK gives errorCode "0"; cancel and every other code give "1", with the message
		// telling them apart.
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			map.putString("errorCode", "0");
			map.putString("msg", "成功");
		}else if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL){
			map.putString("errorCode", "1");
			map.putString("msg", "支付失败，您已取消支付");
		}else {
			map.putString("errorCode", "1");
			String errorStr = resp.errStr;
			if(errorStr==null){
				errorStr = "请清理下微信缓存再试";
			}
			map.putString("msg", "支付失败，"+errorStr);
		}
		// Emitted through the React context held on MainApplication, so JS must listen for
		// "payStatus"; finish then closes the activity.
		MainApplication.reactContext.getJSModule(
				DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(
				"payStatus", map);
		finish();
	}
}
