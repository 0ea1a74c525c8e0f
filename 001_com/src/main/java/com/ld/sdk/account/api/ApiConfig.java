/*
 * Process-wide store of the server base addresses. Each field starts with a default and is
 * replaced through its setter. The message and user-centre addresses are empty strings until they
 * are set. Only hostUrl is normalised.
 */
package com.ld.sdk.account.api;

/**
 * 服务器地址配置。默认值为占位地址，初始化时可由 TestHostInfo 覆盖，消息与用户中心地址由初始化结果补齐。
 */
public class ApiConfig {
    private static ApiConfig instance;

    private String hostUrl = "https://sdkapi.vendor.example/";
    private String welfareUrl = "https://activity.vendor.example/";
    private String payHost = "https://pay-service.example/";
    private String payH5Host = "https://pay-h5.vendor.example/";
    private String msgHost = "";
    private String userCenterUrl = "";

    private ApiConfig() {
    }

    public static synchronized ApiConfig getInstance() {
        if (instance == null) {
            instance = new ApiConfig();
        }
        return instance;
    }

    /**
     * 账号接口地址，以 "/" 结尾
     */
    public String getHostUrl() {
        return hostUrl;
    }

    public void setHostUrl(String hostUrl) {
        // Adds a trailing slash so request paths can be appended directly: "x" becomes "x/", and
        // "x/" is kept as is. A null argument throws.
        this.hostUrl = hostUrl.endsWith("/") ? hostUrl : hostUrl + "/";
    }

    public void setWelfareUrl(String welfareUrl) {
        // Stored as given, without the slash handling that hostUrl gets.
        this.welfareUrl = welfareUrl;
    }

    public String getPayHost() {
        return payHost;
    }

    public void setPayHost(String payHost) {
        this.payHost = payHost;
    }

    public String getPayH5Host() {
        return payH5Host;
    }

    public void setPayH5Host(String payH5Host) {
        this.payH5Host = payH5Host;
    }

    public String getMsgHost() {
        return msgHost;
    }

    public void setMsgHost(String msgHost) {
        this.msgHost = msgHost;
    }

    public String getUserCenterUrl() {
        return userCenterUrl;
    }

    public void setUserCenterUrl(String userCenterUrl) {
        this.userCenterUrl = userCenterUrl;
    }

    /**
     * 旧版账号文件，相对SD卡根目录
     */
    public String getAccountFilePath() {
        // A fixed value; no setter changes it.
        return "/ldsdk/ld_user_info.properties";
    }
}
