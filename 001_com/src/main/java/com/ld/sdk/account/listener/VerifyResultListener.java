/*
 * Receiver of VerifyManager outcomes: a new captcha with message, a pass, or toast text.
 */
package com.ld.sdk.account.listener;

import com.ld.sdk.account.bean.ManMachineVerifyBean;

public interface VerifyResultListener {
    void refreshResult(String toast, ManMachineVerifyBean.DataBean dataBean);

    void verifySuccess();

    void showToast(String toast);
}
