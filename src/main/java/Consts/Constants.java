/*
 * App-wide string constants for the WeChat, Umeng and channel settings, read by the share, pay and
 * recording code, plus the address recordings are uploaded to.
 */
package Consts;

public class Constants {
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String ZHUFE_APP_ID = "YOUR_UMENG_WECHAT_APP_ID";
    public static final String UMENG_APP_ID = "YOUR_UMENG_WECHAT_APP_ID";
    public static final String CHANNEL = "pugongying";
    // 录音上传地址（stubs/upload/UploadServer 在本机的端口）
    public static final String UPLOAD_URL = "http://localhost:8765/upload";
}
