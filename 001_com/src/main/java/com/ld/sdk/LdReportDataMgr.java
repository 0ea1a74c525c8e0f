/*
 * Decides once, in init, whether this build reports ad events, then sends each event as a flat
 * JSON object of string pairs. init must run before anything else: until then both flags are
 * false, so every report is skipped and the hide checks return false.
 */
package com.ld.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.ld.analytics.sdk.LdAnalyticsSdkMgr;
import com.ld.sdk.report.DataReportMgr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投放上报：投放包（清单 meta-data LD_AD_SERVING 为 true）上报注册、登录、角色和前台时长，并隐藏优惠券和乐币支付。
 * 事件交给数据分析 SDK，它不在时不上报。
 */
public class LdReportDataMgr {
    private static LdReportDataMgr instance;
    private boolean isAdServing;
    private boolean isReport;
    private long resumeTime;

    public static synchronized LdReportDataMgr getInstance() {
        if (instance == null) {
            instance = new LdReportDataMgr();
        }
        return instance;
    }

    public void init(Application application) {
        try {
            ApplicationInfo info = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            isAdServing = info.metaData != null && info.metaData.getBoolean("LD_AD_SERVING", false);
        } catch (PackageManager.NameNotFoundException e) {
            isAdServing = false;
        }
        // Requires both the meta-data flag and the analytics class, so report never touches
        // LdAnalyticsSdkMgr when that class is missing.
        isReport = isAdServing && DataReportMgr.getInstance().isClassExists("com.ld.analytics.sdk.LdAnalyticsSdkMgr");
    }

    public boolean isAdServing() {
        return isAdServing;
    }

    public boolean isHideCoupon() {
        return isAdServing;
    }

    public boolean isHideLdbit() {
        return isAdServing;
    }

    public void setRegister(String type, String name) {
        report("ad_register", "register_type", type, "register_name", name);
    }

    public void onLogin() {
        report("ad_login");
    }

    public void onReportRoleInfo(String roleInfo, String appSecret) {
        report("ad_role", "role_info", roleInfo);
    }

    public void activityResume(Activity activity) {
        resumeTime = SystemClock.elapsedRealtime();
    }

    public void activityPause(Activity activity) {
        if (resumeTime > 0) {
            // Milliseconds in the foreground: a resume at 10,000 and a pause at 70,000 report
            // "60000". Resetting to 0 means a second pause without a resume reports nothing.
            report("ad_online_time", "duration", String.valueOf(SystemClock.elapsedRealtime() - resumeTime));
            resumeTime = 0;
        }
    }

    private void report(String eventKey, String... keyValues) {
        if (!isReport) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            // Reads keys and values in pairs, and a trailing key without a value is dropped, so
            // ("a","1","b") gives {"a":"1"}. A null value leaves its key out.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                jsonObject.put(keyValues[i], keyValues[i + 1]);
            }
            LdAnalyticsSdkMgr.getInstance().onReportedData(eventKey, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
