/*
 * Shared string constants for the reporting code: event keys used as analytics event names or
 * payload keys, payload field names, and field values. These values are what ends up in the
 * reports, so changing one changes the data sent, not just a name.
 */
package com.ld.sdk.report;

/**
 * Interface fields are implicitly public static final, so the code uses them as plain constants
 * such as ReportEvent.SDK_INIT.
 */
public interface ReportEvent {
    // event key
    String REPORT_CLICK = "ldsdk_on_click";
    String REPORT_PAGE = "ldsdk_show_page";
    String NETWORK_STATUS = "ldsdk_net_status";
    String PHONE_LOGIN = "ldsdk_phone_login";

    String QQ_LOGIN = "ldsdk_qq_login";
    String WX_LOGIN = "ldsdk_wechat_login";
    String ACCOUNT_LOGIN = "ldsdk_account_login";

    String ACCOUNT_REG = "ldsdk_account_reg";

    String ACCOUNT_INIT = "ldsdk_init";

    String PAY = "ldsdk_pay";

    /**
     * These four login-page events never carry trace_id; checkLinkReport filters them out.
     */
    String SDK_LOGIN_MENU = "sdk_login_menu";
    String SDK_LOGIN_HELP = "sdk_login_help";
    String SDK_LOGIN_VERIFICATION_CODE = "sdk_login_verification_code";
    String SDK_LOGIN_SIGNUP = "sdk_login_signup";
    String SDK_LOGIN_SWITCH_ACCOUNTS = "sdk_login_switch_accounts";
    String SDK_LOGIN_BROWSE = "sdk_login_browse";
    String SDK_PRIVACY_POLICY_CONFIRM = "sdk_privacy_policy_confirm";
    String SDK_PRIVACY_POLICY_BROWSE = "sdk_privacy_policy_browse";
    String SDK_PRIVACY_POLICY_DOUBLE_CONFIRM = "sdk_privacy_policy_double_confirm";
    String SDK_INIT = "sdk_init";
    String SDK_REQUEST_FAILED = "sdk_request_failed";
    String SDK_POPUP_DELIVERY = "sdk_popup_delivery";
    String SDK_POPUP_BROWSE = "sdk_popup_browse";

    String SDK_POPUP_CLICK = "sdk_popup_click";
    String SDK_UPDATE_BROWSE = "sdk_update_browse";
    String SDK_UPDATE_CONFIRM = "sdk_update_confirm";
    String SDK_UPDATE_CANCEL = "sdk_update_cancel";

    String SDK_UPDATE_DOWNLOAD = "sdk_update_download";

    String SDK_BUBBLE_BROWSE = "sdk_bubble_browse";
    String SDK_BUBBLE_CLICK = "sdk_bubble_click";
    String SDK_LOGIN_BUTTON = "sdk_login_button";
    String SDK_LOGIN_THIRD_PARTY_LOGIN = "sdk_login_third_party_login";
    String SDK_LOGIN_RESULT = "sdk_login_result";
    String SDK_PAY_REQUEST = "sdk_pay_request";
    String SDK_TO_VOID_USER = "sdk_to_void_user";

    // event params and values
    String TRACE_ID = "trace_id";
    String SDK_VERSION = "app_sdk_version";
    String DEVICE_TYPE = "device_type";
    String LD_GAME_ID = "game_id";

    String LONG_TYPE_PHONE = "iphone";
    String LONG_TYPE_QQ = "qq";
    String LONG_TYPE_WECHAT = "wechat";
    String LONG_TYPE_ACCOUNT = "account";
    String LONG_TYPE_QUICK_ACCESS = "quick_access";
    String LONG_TYPE_AUTO_LOGIN = "auto_login";

    String LONG_TYPE_LDQ = "ldq";

    /**
     * Result values; loginSwitch sends RESULT_CANCEL as its switch value when nothing is selected.
     */
    String RESULT_SUCCESS = "success";
    String RESULT_CANCEL = "cancel";
    String RESULT_FAIL = "fail";
}
