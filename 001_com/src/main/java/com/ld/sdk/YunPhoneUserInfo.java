/*
 * Gson model that maps the JSON keys app_key, client_role, client_type and user_id onto public
 * fields.
 */
package com.ld.sdk;

import com.google.gson.annotations.SerializedName;

public class YunPhoneUserInfo {
    @SerializedName("app_key")
    public String appKey;
    @SerializedName("client_role")
    public int clientRole;
    @SerializedName("client_type")
    public int clientType;
    @SerializedName("user_id")
    public String userId;
}
