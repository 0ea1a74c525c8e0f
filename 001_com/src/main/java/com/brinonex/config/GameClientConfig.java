/*
 * Holds one connection's server address, port and private key. The static setters change only the
 * defaults. Each instance copies those defaults in its field initializers, so a later set affects
 * configs created afterwards and never one a running connection already holds.
 */
package com.brinonex.config;

import com.brinonex.GameClientBoot;

/**
 * 推送连接的设置：服务器地址、端口和客户端 RSA 私钥（Base64 的 PKCS#8），由启动方（或测试）在连接前设置；
 * 每个连接在开始时取一份。
 */
public class GameClientConfig {
    private static String defaultHost;
    private static int defaultPort;
    private static String defaultRsaPrivateKey;

    private final String host = defaultHost;
    /**
     * Stays 0 if never set, just as host stays null.
     */
    private final int port = defaultPort;
    private final String rsaPrivateKey = defaultRsaPrivateKey;
    private final GameClientBoot boot;

    public GameClientConfig(GameClientBoot boot) {
        this.boot = boot;
    }

    public static void setHost(String host) {
        defaultHost = host;
    }

    public static void setPort(int port) {
        defaultPort = port;
    }

    public static void setRsaPrivateKey(String rsaPrivateKey) {
        defaultRsaPrivateKey = rsaPrivateKey;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getRsaPrivateKey() {
        return rsaPrivateKey;
    }

    public GameClientBoot getBoot() {
        return boot;
    }
}
