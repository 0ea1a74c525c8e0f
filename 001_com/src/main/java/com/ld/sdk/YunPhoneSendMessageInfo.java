/*
 * Gson model holding an action name and its string data payload.
 */
package com.ld.sdk;

import com.google.gson.annotations.SerializedName;

public class YunPhoneSendMessageInfo {

    @SerializedName("action")
    public String action;

    @SerializedName("data")
    public String data;

}
