package Consts;

/**
 * Shared app identifiers and the distribution channel name.
 */
public class Constants {
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String ZHUFE_APP_ID = "YOUR_UMENG_WECHAT_APP_ID";
    public static final String UMENG_APP_ID = "YOUR_UMENG_WECHAT_APP_ID";
    public static final String CHANNEL = "pugongying";
}
