/*
 * Singleton that turns SDK events into JSON payloads and hands them to
 * LdAnalyticsSdkMgr.onReportedData. The events cover pages, clicks, timed tasks, login,
 * registration, payment, popups and updates. init must run first: it decides whether reporting
 * happens at all (isReport), initialises the analytics library once and resolves the game id. The
 * older paths (eventReport, bubbleReport) send compact payloads straight to the library. The
 * ...Report methods build a payload and pass it through newReport, which adds shared fields and,
 * for most events, the trace id that generateTraceId sets and clearTraceId drops after login.
 */
package com.ld.sdk.report;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ld.analytics.sdk.AnalyticsInitInfo;
import com.ld.analytics.sdk.LdAnalyticsSdkMgr;
import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.NetworkUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataReportMgr {
    private static DataReportMgr instance;
    /**
     * Last task index handed out; starting at -1 makes the first beginTask return 0, and indices
     * only grow, so none is reused.
     */
    private int mTaskIndex = -1; // 初始值
    /**
     * Open timed tasks keyed by the index beginTask returned; endTask removes each entry, so one
     * index can be ended only once.
     */
    private Map<Integer, ReportTask> mTaskMap = new HashMap<>();
    private Context mContext;
    /**
     * Stays false until init finds the analytics class and a non-test game id; every sending path
     * checks it, so nothing is sent before init.
     */
    private boolean isReport; //是否向服务器上报数据。
    /**
     * Set on the first init that has reporting enabled; it guards the legacy entry points and
     * keeps initSdk to a single call.
     */
    private boolean isInit = false; //是否已初始化
    /**
     * Taken from LdUtils.isDebug; turns on Logcat output in newReport and makes the env field
     * "test" instead of "pro".
     */
    private boolean isDebug;

    /**
     * Default passed to Bundle.getInt in getGameId, so this value means the key is absent or not
     * stored as an int.
     */
    private static final int INT_INVALID_VALUE = -1;
    /** The hosts a failed task pings: settings, which runs and tests point at this machine. */
    public static String TEST_NET_IP = "www.baidu.com";
    public static String SERVER_NET_IP = "report.example";
    
    /**
     * Null until generateTraceId runs; while it is non-null, newReport attaches it as trace_id.
     */
    private String mTraceId; // 链路trace id
    /**
     * Game id sent in every newReport payload; stays null if no init call enabled reporting.
     */
    private String mGameId;

    /**
     * Creates the shared instance on first use; synchronized so concurrent first calls cannot
     * build two instances.
     */
    public synchronized static DataReportMgr getInstance() {
        if (instance == null) {
            instance = new DataReportMgr();
        }
        return instance;
    }

    /**
     * Can be called more than once: isReport and isDebug are recomputed on every call, but the
     * analytics SDK is initialised and mGameId resolved only by the first call that finds
     * reporting enabled. A null app returns at once and leaves reporting off.
     */
    public void init(Application app) {
        if (app == null) {
            return;
        }
        mContext = app.getApplicationContext();
        // Reporting needs the analytics library on the classpath; checking by name avoids touching
        // the class when it is absent.
        isReport = isClassExists("com.ld.analytics.sdk.LdAnalyticsSdkMgr");

        // 测试id
        String gameId = AccountApiImpl.getInstance().getGameId();
        // This game id turns reporting off even when the library is present.
        if ("10000".equals(gameId)) {
            isReport = false;
        }
        isDebug = LdUtils.isDebug(app);

        if (!isInit && isReport) {
            isInit = true;
            AnalyticsInitInfo analyticsInitInfo = new AnalyticsInitInfo();
            analyticsInitInfo.gameId = "3";
            analyticsInitInfo.channelId = AccountApiImpl.getInstance()
                    .getChannelId();
            analyticsInitInfo.sunChannelId = AccountApiImpl.getInstance()
                    .getSunChannelId();
            // setAppVersion is looked up by reflection first, so a library without that method is
            // skipped instead of failing at the call.
            if (hasMethod()) {
                LdAnalyticsSdkMgr.getInstance().setAppVersion("2540");
            }
            LdAnalyticsSdkMgr.getInstance().initSdk(app, analyticsInitInfo);

            // 优先使用账号接口的game_id，为空时从manifest读取
            mGameId = AccountApiImpl.getInstance().getGameId();
            // Falls back to manifest meta-data when the account API gives null or empty; if that
            // also finds nothing, getGameId returns "".
            if (mGameId == null || mGameId.isEmpty()) {
                mGameId = getGameId(app);
            }
        }
    }

    /**
     * True when the loaded LdAnalyticsSdkMgr exposes a public setAppVersion(String).
     */
    private boolean hasMethod() {
        try {
            LdAnalyticsSdkMgr.class.getMethod("setAppVersion", String.class);
            return true;
        } catch (NoSuchMethodException e) {
            //not found
            return false;
        }
    }

    /**
     * True when Class.forName can load the named class; loading this way also runs the class's
     * static initialisation.
     */
    public boolean isClassExists(String classPath) {
        boolean hasReportClass = true;
        try {
            Class.forName(classPath);
        } catch (ClassNotFoundException exception) {
            hasReportClass = false;
        }
        return hasReportClass;
    }

    /**
     * 页面一些任务开始调用
     */
    public int beginTask(String eventId, String eventLabel) {
        // Records the event and its start time under a fresh index, which the caller later passes
        // to endTask. Example: the first call returns 0 and the second returns 1.
        ReportTask reportTask = new ReportTask();
        reportTask.eventId = eventId;
        reportTask.eventLabel = eventLabel;
        reportTask.timestamp = System.currentTimeMillis();
        // Increment before storing, so the returned value is exactly the map key.
        mTaskIndex++;
        mTaskMap.put(mTaskIndex, reportTask);
        return mTaskIndex;
    }

    /**
     * @param fail_reason 失败原因
     */
    public void endTask(final Context context, final int taskIndex, final String fail_reason) {
        // Without init nothing is reported, and the task stays in the map.
        if (!isInit) {
            return;
        }
        final ReportTask reportTask = mTaskMap.get(taskIndex);
        if (reportTask != null) {
            // Removing first means a second endTask with the same index finds nothing and sends
            // nothing; an unknown index is ignored as well.
            mTaskMap.remove(taskIndex);
            reportTask.eventLabel = reportTask.eventLabel + (fail_reason == null ? "成功" : "失败");
            final String eventId = reportTask.eventId;
            // The failure path runs on a new thread because ping waits on an external process; a
            // success is reported on the caller's thread.
            if (fail_reason != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Context appContext = null;
                        // Falls back to the application context saved by init when the caller
                        // passes none.
                        if (context == null) {
                            appContext = mContext;
                        } else {
                            appContext = context.getApplicationContext();
                        }
                        NetworkUtils.getNetWorkTypeName(appContext);
                        DataReportMgr.isAvailableByPing(TEST_NET_IP);
                        DataReportMgr.isAvailableByPing(SERVER_NET_IP);
                        // An empty reason still takes this path, but eventReport leaves
                        // fail_reason out of the payload.
                        eventReport(eventId, "false", fail_reason);
                    }
                }).start();
            } else {
                // Success payload maps eventId to "true" with no fail_reason, sent as the
                // ld_game_sdk event.
                eventReport(eventId, "true", "");
            }
        }
    }

    public void reportPage(Context context, String pageName) {
        if (!isInit) {
            return;
        }
        // Payload is {ldsdk_show_page: pageName, game_id}, sent as ld_game_sdk_action.
        eventReport(ReportEvent.REPORT_PAGE, pageName);
    }
    
    public void reportMsgClick(Context context, String msg) {
        if (!isInit) {
            return;
        }
        // Example: msg "sale" is sent as the click value "消息点击 sale".
        String value = "消息点击" + " " + msg;
        reportClick(value);
    }

    /**
     * Runs the system ping with 3 packets and a 3-second deadline and returns true only when its
     * exit code is 0. It blocks the calling thread while waiting. A null or empty host falls back
     * to a default address, and any exec or wait failure returns false.
     */
    public static boolean isAvailableByPing(String ip) {
        if (ip == null || ip.length() <= 0) {
            ip = "223.5.5.5"; // default ping 阿里服务器
        }
        // 当返回值是true时表示连接正常
        boolean isSuccess = false;
        Process pc = null;
        Runtime runtime = Runtime.getRuntime();
        try {
            pc = runtime.exec("ping -c 3 -w 3 " + ip);
            isSuccess = (pc.waitFor() == 0);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (pc != null) {
                pc.destroy();
            }
            runtime.gc();
        }
        return isSuccess;
    }

    /**
     * @param bubbleId 气泡投放ID
     * @param type     类型
     */
    public void bubbleReport(String eventId, int bubbleId, String type) {
        // Sends straight to the analytics library under the caller's eventId, without the common
        // fields or trace id that newReport adds; game_id here comes from the account API, not
        // mGameId.
        if (!isInit) {
            return;
        }
        if (!isReport) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ld_bubble_id", bubbleId);
            jsonObject.put("type", type);
            jsonObject.put("ld_user_id",
                    AccountApiImpl.getInstance().getUserId());
            jsonObject.put("game_id",
                    AccountApiImpl.getInstance().getGameId());
            LdAnalyticsSdkMgr.getInstance().onReportedData(
                    eventId, jsonObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void reportClick(String value) {
        if (!isInit) {
            return;
        }
        eventReport(ReportEvent.REPORT_CLICK, value);
    }

    /**
     * Legacy path: one name/value pair plus game_id from the account API, sent under the event
     * name ld_game_sdk_action.
     */
    private void eventReport(String name, String value) {
        if (!isReport) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(name, value);
            jsonObject.put(ReportEvent.LD_GAME_ID, AccountApiImpl.getInstance().getGameId());
            LdAnalyticsSdkMgr.getInstance().onReportedData(
                    "ld_game_sdk_action", jsonObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Like the two-argument form, but sent as ld_game_sdk, with fail_reason added only when
     * non-empty.
     */
    private void eventReport(String name, String value, String fail_reason) {
        if (!isReport) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(name, value);
            if (fail_reason != null && !fail_reason.equals("")) {
                jsonObject.put("fail_reason", fail_reason);
            }
            jsonObject.put(ReportEvent.LD_GAME_ID, AccountApiImpl.getInstance().getGameId());
            LdAnalyticsSdkMgr.getInstance().onReportedData("ld_game_sdk",
                    jsonObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 生成链路trace id
     */
    public void generateTraceId() {
        // Keeps an existing id, so repeated calls during one flow share it; a new id is a UUID
        // without dashes, 32 hex characters.
        if (mTraceId == null) {
            mTraceId = UUID.randomUUID().toString().replace("-", "");
        }
    }

    /**
     * 清除链路trace id，登录后清除
     */
    public void clearTraceId() {
        // 已登录时才清除
        if (AccountApiImpl.getInstance().isLogin()) {
            // Only a logged-in state drops the id, so before login the same id keeps tagging
            // events; the next generateTraceId then creates a fresh one.
            mTraceId = null;
        }
    }

    /**
     * 用户赋权上报点
     *
     * @param eventKey falg标识  赋权页/确认弹框
     * @param value    confirm_click: confirm、cancel
     */
    public void userEmpowerReport(String eventKey, String value) {
        try {
            JSONObject jsonObject = new JSONObject();
            // A null or empty value leaves confirm_click out, so the event carries only the common
            // fields.
            if (value != null && !value.isEmpty()) {
                jsonObject.put("confirm_click", value);
            }
            newReport(eventKey, jsonObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void payReport(String eventKey, String user_id, String source, String result) {
        // No extra parameters, so result is sent as the plain string.
        payReport(eventKey, user_id, source, result, null);
    }

    /**
     * @param eventKey  标识符：拉起支付上报点/支付结果上报点
     * @param user_id   用户id
     * @param source    充值位置： 比如：RN游戏详情页/游戏内
     * @param result    支付结果: success/fail/cancel
     * @param jsonParam 额外的参数
     */
    public void payReport(String eventKey, String user_id, String source, String result, JSONObject jsonParam) {
        try {
            JSONObject jsonObject = new JSONObject();
            // result becomes either the raw status string or a JSON string merging it with
            // jsonParam; see buildPayReportResult.
            String resultReport = buildPayReportResult(result, jsonParam);
            if (resultReport != null && !resultReport.isEmpty()) {
                jsonObject.put("result", resultReport);
            }
            if (user_id != null && !user_id.isEmpty()) {
                jsonObject.put("user_id", user_id);
            }

            if (source != null && !source.isEmpty()) {
                jsonObject.put("source", source);
            }
            newReport(eventKey, jsonObject);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 生成支付结果数据
     */
    private String buildPayReportResult(String result, JSONObject jsonParam) {
        // With no extras the status passes through unchanged, even when null. Example with extras:
        // result "fail" and jsonParam {"code":3} give the string {"status":"fail","code":3}. If
        // building fails, the raw result is returned.
        if (jsonParam == null || jsonParam.length() == 0) {
            return result;
        }
        try {
            JSONObject resultJson = new JSONObject();
            if (result != null && !result.isEmpty()) {
                resultJson.put("status", result);
            }
            // Keys from jsonParam are copied after status, so a status key inside jsonParam
            // overwrites the caller's result.
            Iterator<String> keys = jsonParam.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonParam.opt(key);
                resultJson.put(key, value);
            }
            return resultJson.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * 请求失败的上报方法
     *
     * @param flag         例如： sdk_login_button: 登录按钮、qq_login： qq调起登录
     * @param result sdk_login_result/sdk_pay_request 登录结果/支付结果
     */
    public void requestFailReport(String flag, String result) {
        try {
            // result is put even when null; JSONObject.put with a null value removes the key, so
            // the payload then has no result.
            JSONObject jsonObject = new JSONObject();
            // result is stored under the "result" key.
            jsonObject.put("result", result);
            newReport(flag, jsonObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 初始化的上报方法
     */
    public void requestInitReport(String result) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", result);
            newReport(ReportEvent.SDK_INIT, jsonObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 消息相关的上报点方法 (sdk_popup_delivery:消息投放/sdk_popup_browse:消息浏览/sdk_popup_click:消息点击)
     *
     * @param flag          event标识符,
     * @param popup_id      消息id
     * @param popup_type    消息类型 （1 弹框、2 气泡）
     * @param confirm_click //点击确认、取消 confirm： 点击确认, cancel： 点击取消
     */
    public void msgReport(String flag, int popup_id, int popup_type, String confirm_click) {
        // Passes no popup array, so the single-id path of the five-argument form is used.
        msgReport(flag, popup_id, popup_type, confirm_click, null);
    }

    /**
     * Also notifies the account API of message views. A non-null popupIdArray is forwarded with
     * type 0 and sent as a JSON array. Otherwise the single id is sent as a string and forwarded
     * with type 1 for a browse event, or type 2 for a confirmed click. Other flags forward
     * nothing.
     */
    public void msgReport(String flag, int popup_id, int popup_type, String confirm_click, JSONArray popupIdArray) {
        try {
            JSONObject jsonObject = new JSONObject();
            // user_id here is the current session id; if getCurSession returns null, the resulting
            // exception is caught and nothing is reported.
            jsonObject.put("user_id", AccountApiImpl.getInstance().getCurSession().sessionId);
            if (popupIdArray != null) {
                jsonObject.put("popup_id", popupIdArray);
                AccountApiImpl.getInstance().reportMsgBrowse(popupIdArray, 0);
            } else {
                jsonObject.put("popup_id", String.valueOf(popup_id));
                if (ReportEvent.SDK_POPUP_BROWSE.equals(flag)) { // 浏览 上报一遍消息浏览
                    AccountApiImpl.getInstance().reportMsgBrowse(new JSONArray().put(popup_id), 1);
                } else if (ReportEvent.SDK_POPUP_CLICK.equals(flag) && "confirm".equals(confirm_click)) { // 点击消息点击后 上报消息上报
                    AccountApiImpl.getInstance().reportMsgBrowse(new JSONArray().put(popup_id), 2);
                }
            }
            jsonObject.put("popup_type", popup_type);
            if (confirm_click != null && !confirm_click.isEmpty()) {
                jsonObject.put("confirm_click", confirm_click);
            }
            newReport(flag, jsonObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 离线时间上报点
     */
    public void offlineTimeReport() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", AccountApiImpl.getInstance().getCurSession().sessionId);
            jsonObject.put("result", "success");
            // The time is local wall-clock time, formatted with the device's default locale.
            jsonObject.put("offline_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis())));
            newReport("sdk_login_minor_offline", jsonObject);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

    }

    /**
     * @param isSelect       是否选中
     * @param fromAutoSwitch 是否自动切换账号
     */
    public void loginSwitch(boolean isSelect, boolean fromAutoSwitch) {
        // An unselected switch reuses RESULT_CANCEL as its value; isFirstLogin decides the start
        // field.
        String switchKey = isSelect ? "confirm" : ReportEvent.RESULT_CANCEL;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("switch", switchKey);
            jsonObject.put("start", UserAccountMgr.getInstance().isFirstLogin
                    ? "first" : "other");
            jsonObject.put("source", fromAutoSwitch ? "auto" : "page");
            // appendTrace follows fromAutoSwitch, so only automatic switches carry the trace id;
            // page-driven switches are sent without it.
            newReport(ReportEvent.SDK_LOGIN_SWITCH_ACCOUNTS, jsonObject, fromAutoSwitch);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 登录的上报点方法
     *
     * @param flag       sdk_login_button: 登陆按钮
     * @param login_type qq: qq调起登录
     * @param result     "success"/"fail"/"cancel":登录结果，登录得到   result为上报带有result字段的固定值
     */
    public void loginReport(String flag, String login_type, String result, String accountId) {
        // login_type, result and user_id are each included only when non-empty.
        try {
            JSONObject jsonObject = new JSONObject();
            if (login_type != null && !login_type.isEmpty()) {
                jsonObject.put("login_type", login_type);
            }
            if (result != null && !result.isEmpty()) {
                jsonObject.put("result", result);
            }
            if (accountId != null && !accountId.isEmpty()) {
                jsonObject.put("user_id", accountId);
            }
            newReport(flag, jsonObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 注册的上报点方法
     *
     * @param flag          event标识符
     * @param register_type 注册方式
     * @param result        "success"/"fail"/"cancel":注册结果
     */
    public void regReport(String flag, String register_type, String result, String accountId) {
        try {
            // Same shape as loginReport, with register_type in place of login_type.
            JSONObject jsonObject = new JSONObject();
            if (register_type != null && !register_type.isEmpty()) {
                jsonObject.put("register_type", register_type);
            }
            if (result != null && !result.isEmpty()) {
                jsonObject.put("result", result);
            }
            if (accountId != null && !accountId.isEmpty()) {
                jsonObject.put("user_id", accountId);
            }
            newReport(flag, jsonObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 更新的上报点方法
     *
     * @param flag          event标识符,
     * @param result        "success"/"fail":更新结果
     * @param update_status //强制、引导“/”非强制
     */
    public void gameUpdateReport(String flag, String result, String update_status){
        // Delegates with an empty error, which the four-argument form leaves out.
        gameUpdateReport(flag, result, update_status, "");
    }

    /**
     * 更新的上报点方法
     * @param flag          event标识符,
     * @param result        "success"/"fail":更新结果
     * @param update_status //强制、引导“/”非强制
     * @param errorMsg      失败信息
     */
    public void gameUpdateReport(String flag, String result, String update_status, String errorMsg) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (result != null && !result.isEmpty()) {
                jsonObject.put("result", result);
            }
            if (errorMsg != null && !errorMsg.isEmpty()) {
                jsonObject.put("error", errorMsg);
            }
            // update_status is put without a check; a null value leaves the key absent.
            jsonObject.put("update_status", update_status);
            newReport(flag, jsonObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 新版上报点
     *
     * @param eventKey   key值
     * @param jsonObject 参数
     */
    private void newReport(String eventKey, JSONObject jsonObject) {
        // Attaches the trace id by default; loginSwitch is the caller that can turn it off.
        newReport(eventKey, jsonObject , true);
    }
    
    /**
     * 新版上报点
     *
     * @param eventKey   key值
     * @param jsonObject 参数
     * @param appendTrace 是否追加链路Trace ID
     */
    private void newReport(String eventKey, JSONObject jsonObject , boolean appendTrace) {
        // Checked before any logging, so with reporting off, debug builds log nothing either.
        if (!isReport) {
            return;
        }
        if (isDebug) {
            Log.d("LDDataReport", "eventKey = " + eventKey + "\t\tjsonObject = " + jsonObject);
        }
        try {
            // The trace id is attached only when it exists, the event is not one of the login-page
            // events excluded by checkLinkReport, and the caller allowed it.
            if (mTraceId != null && !mTraceId.isEmpty() && checkLinkReport(eventKey) && appendTrace) {
                jsonObject.put(ReportEvent.TRACE_ID, mTraceId);
                if (isDebug) {
                    Log.d("LDDataReportLink", "eventKey = " + eventKey + "\t\tmTraceId = " + mTraceId);
                }
            }
            // These fields are written after the caller's data, so they overwrite any key of the
            // same name, for example a caller's game_id.
            jsonObject.put("env", isDebug ? "test" : "pro");
            jsonObject.put("game_id", mGameId);
            jsonObject.put(ReportEvent.SDK_VERSION, "2540");
            jsonObject.put(ReportEvent.DEVICE_TYPE, LdUtils.isLdPlayer() ? "mnq" : "real_machine");
            jsonObject.put("terminal", "ANDROID");
            LdAnalyticsSdkMgr.getInstance().onReportedData(eventKey, jsonObject);
        } catch (JSONException e) {
            // JSON errors become unchecked; every ...Report method that calls newReport catches
            // them, so they are printed there and do not reach app code.
            throw new RuntimeException(e);
        }
    }

    /**
     * False for null and for the four login-page events listed; true for every other key.
     */
    private boolean checkLinkReport(String eventKey) {
        if (eventKey == null) {
            return false;
        }
        if (eventKey.equals(ReportEvent.SDK_LOGIN_MENU)
                || eventKey.equals(ReportEvent.SDK_LOGIN_HELP)
                || eventKey.equals(ReportEvent.SDK_LOGIN_VERIFICATION_CODE)
                || eventKey.equals(ReportEvent.SDK_LOGIN_SIGNUP)) {
            return false;
        }
        return true;
    }

    /**
     * 获取游戏id
     */
    private String getGameId(Context context) {
        // Tries LD_GAME_ID and then GAME_ID as ints, then the same two keys as strings, so an int
        // value wins over a string. Example: GAME_ID declared as integer 123 with no LD_GAME_ID
        // gives "123". Returns "" when nothing is found or the lookup throws.
        String gameId = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null) {
                    // Bundle.getInt returns the default when the key is missing or holds another
                    // type, which sends string values on to the getString branch.
                    int ldGameIdOld = appInfo.metaData.getInt("LD_GAME_ID", INT_INVALID_VALUE);
                    if (ldGameIdOld == INT_INVALID_VALUE) {
                        ldGameIdOld = appInfo.metaData.getInt("GAME_ID", INT_INVALID_VALUE);
                    }
                    if (ldGameIdOld != INT_INVALID_VALUE) {
                        gameId = String.valueOf(ldGameIdOld);
                    } else {
                        gameId = appInfo.metaData.getString("LD_GAME_ID", "");
                        if (gameId.equals("")) {
                            gameId = appInfo.metaData.getString("GAME_ID", "");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return gameId;
    }
}
