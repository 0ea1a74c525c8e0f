/*
 * Integer codes shared by the charge flow: payment-result codes 0 to 3 and request error codes -1
 * to -5. Results are non-negative and errors are negative, so the two sets never collide.
 */
package com.ld.sdk.charge.api;

public class ChargeConfig {


    /**
     * 支付结果回调
     */
    public static final int CHARGE_RESULT_SUCCESS = 0;
    public static final int CHARGE_RESULT_FAILED = 1;
    public static final int CHARGE_RESULT_CANCEL = 2;
    public static final int CHARGE_JUMP_USER_CENTER = 3;

    /**
     * 请求充值常见错误码
     */
    public static final int CHARGE_REQUEST_LACK_PARAMETER=-1;          //参数不合法
    public static final int CHARGE_REQUEST_ORDER_NUMBER_CREATE_FAIL=-2;//订单号生成失败
    public static final int CHARGE_REQUEST_QUOTA_ALREADY_FULL=-3;      //额度已满
    public static final int CHARGE_REQUEST_NOT_VERIFY_ID_CARD=-4;      //未实名认证
    public static final int CHARGE_REQUEST_MSG_NETWORK_ERROR=-5;       //网络错误

}
