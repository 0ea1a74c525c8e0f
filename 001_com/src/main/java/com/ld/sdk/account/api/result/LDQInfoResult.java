/*
 * Download details for an app: link, name, description, icon, version code, forced-update flag.
 */
package com.ld.sdk.account.api.result;

/**
 * 雷电圈(第三方登录插件)下载信息
 */
public class LDQInfoResult {
    public String download_url;
    public String app_name;
    public String app_desc;
    public String app_icon;
    public boolean forceUpdate;
    public long version_code;
}
