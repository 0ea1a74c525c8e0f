/*
 * Replaces and restores the process-wide default SSL socket factory and hostname verifier used by
 * HttpsURLConnection, tracking the state in static flags and saved originals. The factory it
 * installs is built from the platform default trust managers, and the verifier delegates to the
 * platform default verifier. The create methods build those same pieces so callers can use them
 * directly.
 */
package com.ld.sdk.common.downloader.httpclient;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * 다운로더용 SSL 유틸리티.
 * 플랫폼 기본 인증서 및 호스트 이름 검증으로 HttpsURLConnection을 구성합니다.
 */
public class SSLUtils {

    /**
     * Captured once at class load, before any replacement, so the installed verifier delegates to
     * the platform verifier rather than to itself.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    private static boolean isTrustAllEnabled = false;
    private static SSLSocketFactory originalSocketFactory;
    private static HostnameVerifier originalHostnameVerifier;

    /**
     * 플랫폼 기본 인증서 및 호스트 이름 검증으로 HttpsURLConnection을 설정합니다.
     */
    public static void trustAllCertificates() {
        try {
            // Repeated calls return early. The null checks below also keep the first saved
            // originals after a restore, so a later restore still returns to them.
            if (isTrustAllEnabled) {
                return;
            }

            if (originalSocketFactory == null) {
                originalSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            }
            if (originalHostnameVerifier == null) {
                originalHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            }

            TrustManager[] trustAll = createTrustAllTrustManagers();

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAll, new SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(createTrustAllHostnameVerifier());

            isTrustAllEnabled = true;
        } catch (Exception e) {
            // Any failure, such as an unavailable TLS algorithm, surfaces as a RuntimeException;
            // the flag then stays false, so a later call tries again.
            throw new RuntimeException("Failed to configure SSL", e);
        }
    }

    /**
     * 원래 SSL 설정으로 복원합니다.
     */
    public static void restoreOriginalSettings() {
        // The originals stay saved after a restore, and clearing the flag lets
        // trustAllCertificates install its factory again.
        if (originalSocketFactory != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(originalSocketFactory);
        }
        if (originalHostnameVerifier != null) {
            HttpsURLConnection.setDefaultHostnameVerifier(originalHostnameVerifier);
        }
        isTrustAllEnabled = false;
    }

    /**
     * 플랫폼 기본 신뢰 저장소를 사용하는 TrustManager 배열을 생성합니다.
     */
    public static TrustManager[] createTrustAllTrustManagers() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform default trust store.
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to load default trust managers", e);
        }
    }

    /**
     * 플랫폼 기본 호스트 이름 검증을 사용하는 HostnameVerifier를 생성합니다.
     */
    public static HostnameVerifier createTrustAllHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
            }
        };
    }

    /**
     * 플랫폼 기본 신뢰 저장소를 사용하는 SSLContext를 생성합니다.
     */
    public static SSLContext createTrustAllSSLContext() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, createTrustAllTrustManagers(), new SecureRandom());
        return sc;
    }
}
