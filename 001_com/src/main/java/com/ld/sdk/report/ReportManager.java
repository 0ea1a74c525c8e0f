/*
 * Collects SDK telemetry (page views, clicks, timed task outcomes, login, registration, payment,
 * popup, update and offline events) and forwards each one as a JSON object to
 * LdAnalyticsSdkMgr.onReportedData under an event key. init must run first: it sets sdkAvailable,
 * debugMode and gameId and starts the analytics SDK, and because sdkAvailable starts false, no
 * analytics event is sent before it has found the library. Most report methods build their own
 * fields and go through sendReport to sendEvent, which adds the shared fields env, game_id,
 * app_sdk_version, device_type, terminal and usually trace_id. reportAction, reportGameSdkEvent
 * and bubbleReport call the analytics SDK directly and add only the account's game id. beginTask
 * and endTask pair up through an int id in the tasks map, and generateTraceId and clearTraceId
 * manage the trace id that later events share.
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

public class ReportManager {

    /**
     * Log tag for every event that sendEvent sends in debug mode.
     */
    private static final String LDDR = "LDDataReport";

    /**
     * Log tag for the extra debug line written when a trace_id is attached.
     */
    private static final String LDDRL = "LDDataReportLink";

    /**
     * Fixed event key under which reportAction sends both page views and clicks.
     */
    public static final String LD_GAME_SDK_ACTION = "ld_game_sdk_action";

    public static final String LDSDK_ON_CLICK = "ldsdk_on_click";

    public static final String SDK_INIT = "sdk_init";

    public static final String SDK_POPUP_BROWSE = "sdk_popup_browse";

    public static final String SDK_LOGIN_MINOR_OFFLINE = "sdk_login_minor_offline";

    public static final String ENV_KEY = "env";

    public static final String GAME_ID_KEY = "game_id";

    public static final String TERMINAL_KEY = "terminal";

    public static final String LD_USER_ID = "ld_user_id";

    public static final String LD_BUBBLE_ID = "ld_bubble_id";

    public static final String TYPE = "type";

    public static final String ANDROID = "ANDROID";

    /**
     * Values of the env field: test while debugMode is set, pro otherwise.
     */
    public static final String TEST = "test";

    public static final String PRO = "pro";

    public static final String RESULT = "result";

    public static final String MESSAGE_CLICK = "confirm_click";

    public static final String USER_ID = "user_id";

    public static final String REGISTER_TYPE = "register_type";

    public static final String LOGIN_TYPE = "login_type";

    public static final String POPUP_ID = "popup_id";

    public static final String POPUP_TYPE = "popup_type";

    public static final String SOURCE = "source";

    public static final String DEVICE_TYPE = "device_type";

    public static final String APP_SDK_VERSION = "app_sdk_version";

    /**
     * Values of device_type: mnq when LdUtils.isLdPlayer() is true, real_machine otherwise.
     */
    public static final String LDMNQ = "mnq";

    public static final String REAL_MACHINE = "real_machine";

    private static ReportManager instance;

    /**
     * Lazy singleton; the method is synchronized, so concurrent first calls still create only one
     * instance.
     */
    public static synchronized ReportManager getInstance() {
        if (instance == null) {
            instance = new ReportManager();
        }
        return instance;
    }

    /**
     * Fixed game id handed to the analytics SDK at startup, separate from the game_id field
     * stamped on each event.
     */
    private static final String GAME_SDK_ID = "3";

    /**
     * Set once the analytics SDK has been started, and never reset; the public entry points that
     * check it do nothing before that.
     */
    private boolean initialized;

    /**
     * True only when the analytics class is on the classpath and the account's game id is not
     * "10000"; it is recomputed on every init call and checked before every send.
     */
    private boolean sdkAvailable;
    /**
     * Task ids start at 0, because the first beginTask pre-increments from -1.
     */
    private int lastTaskId = -1;
    /**
     * Open tasks keyed by the id that beginTask returned; endTask removes an entry when it reports
     * it.
     */
    private Map<Integer, TaskInfo> tasks = new HashMap<>();
    private boolean debugMode;


    /**
     * 初始化接口
     */
    public void init(Application application) {
        // The class is probed by name, so nothing below touches an analytics class when the
        // library is missing.
        sdkAvailable = isClassExists("com.ld.analytics.sdk.LdAnalyticsSdkMgr");
        if ("10000".equals(AccountApiImpl.getInstance().getGameId())) {
            sdkAvailable = false;
        }
        // debugMode is refreshed on every call, even when the SDK is already initialized or
        // unavailable.
        debugMode = LdUtils.isDebug(application);
        // The initialized guard makes repeated calls skip SDK startup.
        if (!initialized && sdkAvailable) {
            initialized = true;
            AnalyticsInitInfo initInfo = new AnalyticsInitInfo();
            initInfo.gameId = GAME_SDK_ID;
            initInfo.channelId = AccountApiImpl.getInstance().getChannelId();
            initInfo.sunChannelId = AccountApiImpl.getInstance().getSunChannelId();

            //判断setAppVersion接口是否存在
            if (this.hasAppVersionApi()) {
                LdAnalyticsSdkMgr.getInstance().setAppVersion("2534");
            }
            LdAnalyticsSdkMgr.getInstance().initSdk(application, initInfo);
            // The game id is cached for sendEvent and falls back to manifest meta-data when the
            // account has none.
            gameId = AccountApiImpl.getInstance().getGameId();
            if (gameId == null || gameId.isEmpty()) {
                gameId = readGameId(application);
            }
        }
    }

    /**
     * Game id that sendEvent stamps on events; the direct senders read the account's game id on
     * each call instead.
     */
    private String gameId;

    /**
     * Returns true exactly when LdAnalyticsSdkMgr declares a public setAppVersion(String).
     */
    private boolean hasAppVersionApi() {
        try {
            LdAnalyticsSdkMgr.class.getMethod("setAppVersion", String.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Class.forName also initializes the class when it finds it; only a missing class yields
     * false.
     */
    public boolean isClassExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * 开始发送请求
     */
    public int beginTask(String id, String detail) {
        // Records the key, detail and start time, and returns the id the caller must later pass to
        // endTask; the first call returns 0, the second 1.
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.eventKey = id;
        taskInfo.detail = detail;
        taskInfo.startTime = System.currentTimeMillis();
        int taskId = ++lastTaskId;
        tasks.put(taskId, taskInfo);
        return taskId;
    }


    /**
     * @param id     beginTask方法返回的taskId
     * @param result 失败时为失败原因，成功时为null
     */
    public void endTask(final Context context, int id, final String result) {
        if (!initialized) return;
        // Unknown or already-ended ids are ignored, so a second endTask with the same id reports
        // nothing.
        TaskInfo taskInfo = tasks.get(id);
        if (taskInfo != null) {
            tasks.remove(id);
            // A null result means success; any non-null string, even an empty one, counts as
            // failure.
            taskInfo.detail += result == null ? "成功" : "失败";
            if (result != null) {
                // Failure reporting moves to a background thread because the pings below block; a
                // success is reported at once as "true" with no reason.
                pingAndReport(context, taskInfo.eventKey, result);
            } else {
                reportGameSdkEvent(taskInfo.eventKey, "true", "");
            }
        }
    }

    private void pingAndReport(final Context context, final String eventKey, final String result) {
        // The network-type lookup and two pings run before the failure event is sent; each ping
        // can block for a few seconds.
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkUtils.getNetWorkTypeName(context);
                isAvailableByPing("www.baidu.com");
                isAvailableByPing("sdkuser.sdkvendor.example");
                reportGameSdkEvent(eventKey, "false", result);
            }
        }).start();
    }

    /**
     * 浏览页面
     *
     * @param name 浏览的页面名称
     */
    public void reportPage(Context context, String name) {
        if (!initialized) return;
        reportAction("ldsdk_show_page", name);
    }

    /**
     * 点击触发
     *
     * @param value 消息点击
     */
    public void reportMsgClick(Context context, String value) {
        if (!initialized) return;
        reportClick("消息点击 " + value);
    }

    /**
     * Runs the system ping command with 3 packets and a 3-second deadline, and treats exit status
     * 0 as reachable; a null or empty host falls back to a fixed address.
     */
    public static boolean isAvailableByPing(String ip) {
        int status = -1;
        if (ip == null || ip.length() <= 0) {
            ip = "223.5.5.5";
        }
        String pingCommand = "ping -c 3 -w 3" + " " + ip;
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        try {
            process = runtime.exec(pingCommand);
            // waitFor blocks the calling thread until ping exits; interruption or a failed exec
            // yields false.
            status = process.waitFor();
            return status == 0;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // The finally block destroys the process and requests a GC on every path, including
            // the successful return.
            if (process != null) {
                process.destroy();
            }
            runtime.gc();
        }
        return false;
    }

    /**
     * Sends under the caller's key with bubble id, type, user id and game id; it bypasses
     * sendEvent, so no env, trace_id or device fields are added.
     */
    public void bubbleReport(String key, int bubbleId, String type) {
        if (!initialized) return;
        if (!sdkAvailable) return;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(LD_BUBBLE_ID, bubbleId);
            jsonObject.put(TYPE, type);
            jsonObject.put(LD_USER_ID, AccountApiImpl.getInstance().getUserId());
            jsonObject.put(GAME_ID_KEY, AccountApiImpl.getInstance().getGameId());

            LdAnalyticsSdkMgr.getInstance().onReportedData(key, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reportClick(String path) {
        if (!initialized) return;
        reportAction(LDSDK_ON_CLICK, path);
    }

    /**
     * Wraps one key/value pair in the ld_game_sdk_action event; for example, reportPage(ctx,
     * "home") sends {"ldsdk_show_page":"home","game_id":...}.
     */
    private void reportAction(String key, String value) {
        if (!sdkAvailable) return;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(key, value);
            jsonObject.put(GAME_ID_KEY, AccountApiImpl.getInstance().getGameId());

            LdAnalyticsSdkMgr.getInstance().onReportedData(LD_GAME_SDK_ACTION, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * value is the string "true" or "false", and fail_reason is added only when non-empty; a
     * failed task "login" with "timeout" sends
     * {"login":"false","fail_reason":"timeout","game_id":...} under ld_game_sdk.
     */
    private void reportGameSdkEvent(String key, String value, String failReason) {
        if (!sdkAvailable) return;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(key, value);
            if (failReason != null && !failReason.equals("")) {
                jsonObject.put("fail_reason", failReason);
            }
            jsonObject.put(GAME_ID_KEY, AccountApiImpl.getInstance().getGameId());

            LdAnalyticsSdkMgr.getInstance().onReportedData("ld_game_sdk", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Correlation id that sendEvent adds to traceable events; it persists across events until
     * clearTraceId removes it.
     */
    private String traceId;

    /**
     * An existing id is kept, so repeated calls share one id; a new one is a random UUID with its
     * dashes removed, 32 hex characters.
     */
    public void generateTraceId() {
        if (traceId == null) {
            traceId = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public void clearTraceId() {
        // The id is cleared only while logged in; when logged out the current id is kept.
        if (AccountApiImpl.getInstance().isLogin()) {
            traceId = null;
        }
    }

    public void userEmpowerReport(String eventName, String messageClick) {
        try {
            JSONObject jsonObject = new JSONObject();
            // confirm_click is omitted when messageClick is null or empty, so an event may carry
            // only the shared fields.
            if (messageClick != null && !messageClick.isEmpty()) {
                jsonObject.put(MESSAGE_CLICK, messageClick);
            }
            sendReport(eventName, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void payReport(String eventName, String sessionId, String source, String result) {
        payReport(eventName, sessionId, source, result, null);
    }

    /**
     * sessionId is sent under user_id, and result is first merged with failReason by buildResult.
     */
    public void payReport(String eventName, String sessionId, String source, String result, JSONObject failReason) {
        try {
            JSONObject jsonObject = new JSONObject();
            String finalResult = buildResult(result, failReason);
            if (finalResult != null && !finalResult.isEmpty()) {
                jsonObject.put(RESULT, finalResult);
            }
            if (sessionId != null && !sessionId.isEmpty()) {
                jsonObject.put(USER_ID, sessionId);
            }
            if (source != null && !source.isEmpty()) {
                jsonObject.put(SOURCE, source);
            }
            sendReport(eventName, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a null or empty failReason, returns result unchanged; otherwise returns a JSON string
     * with result as status plus every failReason entry, e.g. ("fail", {"code":5}) gives
     * {"status":"fail","code":5}; a failReason key named status overwrites result.
     */
    private String buildResult(String result, JSONObject failReason) {
        if (failReason == null || failReason.length() == 0) {
            return result;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            if (result != null && !result.isEmpty()) {
                jsonObject.put("status", result);
            }
            Iterator<String> keys = failReason.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                jsonObject.put(key, failReason.opt(key));
            }
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void requestFailReport(String eventName, String result) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(RESULT, result);
            sendReport(eventName, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestInitReport(String result) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(RESULT, result);
            sendReport(SDK_INIT, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void msgReport(String eventName, int popupId, int messageType, String messageClick) {
        msgReport(eventName, popupId, messageType, messageClick, null);
    }

    /**
     * With an array, all ids go into popup_id as a JSON array and browsing is reported with type
     * 0; otherwise the single id is sent as a string, with type 1 for sdk_popup_browse and 2 for
     * any other event.
     */
    public void msgReport(String eventName, int popupId, int messageType, String messageClick, JSONArray array) {
        try {
            JSONObject jsonObject = new JSONObject();
            // If getCurSession() yields null, the exception is caught and neither the browse
            // report nor the event is sent.
            jsonObject.put(USER_ID, AccountApiImpl.getInstance().getCurSession().sessionId);
            if (array != null) {
                jsonObject.put(POPUP_ID, array);
                // reportMsgBrowse runs before sendReport, so it happens even when sdkAvailable is
                // false.
                AccountApiImpl.getInstance().reportMsgBrowse(array, 0);
            } else {
                jsonObject.put(POPUP_ID, String.valueOf(popupId));
                AccountApiImpl.getInstance().reportMsgBrowse(new JSONArray().put(popupId), eventName.equals(SDK_POPUP_BROWSE) ? 1 : 2);
            }
            jsonObject.put(POPUP_TYPE, messageType);
            if (messageClick != null && !messageClick.isEmpty()) {
                jsonObject.put(MESSAGE_CLICK, messageClick);
            }
            sendReport(eventName, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void offlineTimeReport() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(USER_ID, AccountApiImpl.getInstance().getCurSession().sessionId);
            jsonObject.put(RESULT, "success");
            // offline_time is the device's current time in its default locale and time zone;
            // Throwable is caught, so even errors are swallowed here.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String time = sdf.format(new Date(System.currentTimeMillis()));
            jsonObject.put("offline_time", time);
            sendReport(ReportManager.SDK_LOGIN_MINOR_OFFLINE, jsonObject);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the only caller that can withhold trace_id: auto == false sends without it. "start"
     * reflects UserAccountMgr.isFirstLogin at call time.
     */
    public void loginSwitch(boolean result, boolean auto) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("switch", result ? "confirm" : "cancel");
            jsonObject.put("start", UserAccountMgr.getInstance().isFirstLogin ? "first" : "other");
            jsonObject.put("source", auto ? "auto" : "page");
            sendEvent("sdk_login_switch_accounts", jsonObject, auto);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loginReport(String eventName, String loginType, String result, String sessionId) {
        try {
            JSONObject jsonObject = new JSONObject();
            // Each optional field is omitted when null or empty rather than sent blank.
            if (loginType != null && !loginType.isEmpty()) {
                jsonObject.put(LOGIN_TYPE, loginType);
            }
            if (result != null && !result.isEmpty()) {
                jsonObject.put(RESULT, result);
            }
            if (sessionId != null && !sessionId.isEmpty()) {
                jsonObject.put(USER_ID, sessionId);
            }
            sendReport(eventName, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void regReport(String eventName, String regType, String result, String sessionId) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (regType != null && !regType.isEmpty()) {
                jsonObject.put(REGISTER_TYPE, regType);
            }
            if (result != null && !result.isEmpty()) {
                jsonObject.put(RESULT, result);
            }
            if (sessionId != null && !sessionId.isEmpty()) {
                jsonObject.put(USER_ID, sessionId);
            }
            sendReport(eventName, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void gameUpdateReport(String eventName, String result, String type) {
        gameUpdateReport(eventName, result, type, "");
    }

    /**
     * update_status is always set; error is omitted when empty, which it always is through the
     * three-argument overload.
     */
    public void gameUpdateReport(String eventName, String result, String type, String error) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (result != null && !result.isEmpty()) {
                jsonObject.put(RESULT, result);
            }
            if (error != null && !error.isEmpty()) {
                jsonObject.put("error", error);
            }
            jsonObject.put("update_status", type);
            sendReport(eventName, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendReport(String eventKey, JSONObject jsonObject) {
        // Every event sent this way may carry trace_id; only loginSwitch can withhold it.
        sendEvent(eventKey, jsonObject, true);
    }

    /**
     * trace_id is added only when an id exists, the key passes isTraceable and the caller allows
     * it; the shared fields are put after the caller's, so they overwrite any same-named key such
     * as game_id.
     */
    private void sendEvent(String eventKey, JSONObject jsonObject, boolean traceable) {
        if (!sdkAvailable) return;
        if (debugMode) {
            // This log runs before the shared fields are added, so it shows only the
            // event-specific fields.
            Log.d(LDDR, "eventKey = " + eventKey + "\t\tjsonObject = " + jsonObject);
        }
        try {
            if (traceId != null && !traceId.isEmpty() && isTraceable(eventKey) && traceable) {
                jsonObject.put("trace_id", traceId);
                if (debugMode) {
                    Log.d(LDDRL, "eventKey = " + eventKey + "\t\tmTraceId = " + traceId);
                }
            }
            jsonObject.put(ENV_KEY, debugMode ? TEST : PRO);
            jsonObject.put(GAME_ID_KEY, gameId);
            jsonObject.put(APP_SDK_VERSION, "2534");
            boolean isLdMnq = LdUtils.isLdPlayer();
            jsonObject.put(DEVICE_TYPE, isLdMnq ? LDMNQ : REAL_MACHINE);
            jsonObject.put(TERMINAL_KEY, ANDROID);
            LdAnalyticsSdkMgr.getInstance().onReportedData(eventKey, jsonObject);
        } catch (JSONException e) {
            // A JSON failure is rethrown unchecked; the public report methods catch it through
            // their catch blocks.
            throw new RuntimeException(e);
        }
    }

    private boolean isTraceable(String eventKey) {
        // Events from the four login screens never carry trace_id, and a null key counts as not
        // traceable.
        return eventKey != null && !eventKey.equals("sdk_login_menu")
                && !eventKey.equals("sdk_login_help")
                && !eventKey.equals("sdk_login_verification_code")
                && !eventKey.equals("sdk_login_signup");
    }

    /**
     * Prefers LD_GAME_ID over GAME_ID and tries integer meta-data before string values; for
     * example, LD_GAME_ID=123 gives "123". Returns "" when nothing is found or lookup fails, and a
     * stored value of -1 counts as absent.
     */
    private String readGameId(Context context) {
        String gameId = "";
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null) {
                    int ldGameIdInt = appInfo.metaData.getInt("LD_GAME_ID", -1);
                    if (ldGameIdInt == -1) {
                        ldGameIdInt = appInfo.metaData.getInt("GAME_ID", -1);
                    }
                    if (ldGameIdInt != -1) {
                        gameId = String.valueOf(ldGameIdInt);
                    } else {
                        gameId = appInfo.metaData.getString("LD_GAME_ID", "");
                        if (gameId.equals("")) {
                            gameId = appInfo.metaData.getString("GAME_ID", "");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gameId;
    }
}
