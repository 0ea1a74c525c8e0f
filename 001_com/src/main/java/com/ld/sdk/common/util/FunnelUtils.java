/*
 * Holds numeric event ids for login, registration and dialog steps, plus the two action flags.
 * onFunnel forwards an id and flag to the UserAccountMgr singleton, passing null as the third
 * argument. DIALOG_MSG and AUTO_QUICK_PHONE_LOGIN both have the value 80024, so the id alone does
 * not tell those two events apart.
 */
package com.ld.sdk.common.util;

import com.ld.sdk.UserAccountMgr;

public class FunnelUtils {
    public static final int LOGIN_PAGE = 80010;
    public static final int ACCOUNT_LOGIN_BTN = 80013;
    public static final int CHARGE_ACCOUNT_LOGIN_BTN = 80014;
    public static final int QQ_LOGIN_BTN = 80015;
    public static final int WX_LOGIN_BTN = 80016;
    public static final int REGISTER_BTN = 80017;//注册
    public static final int PHONE_REGISTER_BTN = 80018;//手机号注册
    public static final int ACCOUNT_REGISTER_BTN = 80019;//用户名注册
    public static final int INSTALL_LDQ_BTN = 80020;//安装ldq
    public static final int AUTO_LOGIN_CHARGE_BTN = 80021;//自动登录后的充值按钮
    public static final int AUTO_PHONE_LOGIN_PAGE = 80022;//一键登录页
    public static final int AUTO_SCAN_LOGIN_PAGE = 80023;//扫码登录页
    public static final int DIALOG_MSG = 80024;//活动弹窗
    public static final int AUTO_QUICK_PHONE_LOGIN = 80024;//一键登录页弹窗
    public static final int AUTO_LOGIN_PAGE = 80011;
    public static final int INSTALL_LDQ_PAGE = 80012;//安装ldq提示弹窗
    /**
     * Flag strings passed as the second argument of onFunnel.
     */
    public static final String SHOW = "display";//打开
    public static final String CLICK = "click";//点击


    public static void onFunnel(int eventId, String flag) {
        UserAccountMgr.getInstance().onFunnel(eventId, flag, null);
    }
}
