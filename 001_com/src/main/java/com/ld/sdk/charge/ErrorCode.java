/*
 * Shared API result codes and user-facing error texts, with 1000 for success and 1001 to 1005 for
 * failures except the parameter code 1.
 */
package com.ld.sdk.charge;

/**
 * API错误码返回定义
 */
public interface ErrorCode {
    int Code_Success = 1000;
    int Code_Error = 1001;
    int Code_Error_Param = 1;
    int Code_Error_Exception = 1003;
    int Code_Error_Network = 1002;
    int Code_Not_Card_Verify = 1005;

    String Error_Desc_Param = "参数错误！";

    String Error_Desc_Network = "网络异常！";

    String Error_Desc_Exception = "服务器数据错误，请联系客服！";
}
