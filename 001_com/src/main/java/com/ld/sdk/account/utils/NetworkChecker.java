/*
 * Reports a VPN by scanning the device's network interfaces for one that is up and whose name
 * starts with tun or ppp.
 */
package com.ld.sdk.account.utils;

import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkChecker {

    /**
     * 是否开启了VPN（存在已启用的 tun/ppp 网络接口）
     */
    public static boolean isVPNConnected() {
        try {
            // getNetworkInterfaces can give null, and the exception that follows lands in the
            // catch, so the answer is then false.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = ni.getName();
                if (ni.isUp() && (name.startsWith("tun") || name.startsWith("ppp"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
