/*
 * Forwards JS calls to the Umeng MobclickAgent for user sign-in and sign-out and for page views.
 * enterPage and leavePage are meant to be called in pairs with the same page name. They mark page
 * start and end and also report resume and pause for the current activity.
 */
package analyticsModule;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.umeng.analytics.MobclickAgent;

public class AnalyticsModule extends ReactContextBaseJavaModule {
    public AnalyticsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AnalyticsModule";
    }

    /**
     * isLogin chooses the call: true signs in with uid, false signs the profile off; nickName is
     * not passed on.
     */
    @ReactMethod
    public void userRegisterLogin(String nickName, String uid, boolean isLogin){
        if (isLogin) {
            MobclickAgent.onProfileSignIn(uid);
        } else {
            MobclickAgent.onProfileSignOff();
        }
    }

    /**
     * Records the page start before the activity resume; leavePage mirrors this in reverse.
     */
    @ReactMethod
    public void enterPage(String pageName) {
        Activity activity = getCurrentActivity();
        MobclickAgent.onPageStart(pageName);
        MobclickAgent.onResume(activity);
    }

    @ReactMethod
    public void leavePage(String pageName) {
        Activity activity = getCurrentActivity();
        MobclickAgent.onPageEnd(pageName);
        MobclickAgent.onPause(activity);
    }


}
