/*
 * Wraps DataBean, the captcha that VerifyManager parses from a reply and passes to VerifyActivity
 * as a Serializable intent extra.
 */
package com.ld.sdk.account.bean;

import java.io.Serializable;

/**
 * 人机验证
 */
public class ManMachineVerifyBean {

    public static class DataBean implements Serializable {
        public String captchaId;
        public int captchaType; // 1 图片，2 网页
        public String captchaData; // base64 图片或网页地址
        public String captchaTips;
        public int width;
        public int height;
    }
}
