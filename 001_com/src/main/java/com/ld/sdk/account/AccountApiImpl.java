/*
 * Sends the SDK's account requests as signed JSON POSTs and keeps the state they produce. These
 * include init, login, SMS codes, binding, real-name checks, play time and messages. init must run
 * first, because it fixes the context, app secret and game/channel ids that getSignHeader folds
 * into every request. Each public call builds a JsonObject, often seeded by userParams from the
 * current Session, and passes it with a Reply to request. request parses the {code,msg,data}
 * envelope, lets VerifyManager hold it, and then deliver posts it to the main thread. Login
 * replies set mSession and isLogin, which getUserId, userParams and logoutPage later read and
 * clear.
 */
package com.ld.sdk.account;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brinonex.TcpManager;
import com.brinonex.net.service.event.OnlineEventListener;
import com.brinonex.net.service.event.PushMsgEventListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.account.api.AccountFileSystem;
import com.ld.sdk.account.api.ApiConfig;
import com.ld.sdk.account.api.result.BubbleBean;
import com.ld.sdk.account.api.result.GameInfoBean;
import com.ld.sdk.account.api.result.InitResult;
import com.ld.sdk.account.api.result.LDQInfoResult;
import com.ld.sdk.account.api.result.MsgDataBean;
import com.ld.sdk.account.api.result.NoticeBean;
import com.ld.sdk.account.entry.VerifyCodeType;
import com.ld.sdk.account.entry.info.AccountInfo;
import com.ld.sdk.account.entry.info.GameInfo;
import com.ld.sdk.account.entry.info.InitInfo;
import com.ld.sdk.account.entry.info.LoginInfo;
import com.ld.sdk.account.entry.info.QQWXLoginInfo;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.listener.GameInfoListener;
import com.ld.sdk.account.listener.LdBitListener;
import com.ld.sdk.account.listener.LoginListener;
import com.ld.sdk.account.listener.PlayTimeListener;
import com.ld.sdk.account.listener.RequestCallback;
import com.ld.sdk.account.listener.RequestListener;
import com.ld.sdk.account.listener.UserVipInfoCallback;
import com.ld.sdk.account.utils.FileUtil;
import com.ld.sdk.common.tools.pref.UserPreference;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 账号接口：初始化、登录、会话、验证码、实名、防沉迷、消息等请求。
 * 请求发往 ApiConfig 的账号地址（JSON，带签名头），回复为 {"code":int,"msg":String,"data":...}，
 * 所有回调都在主线程执行。
 */
public class AccountApiImpl {
    private static final String TAG = "AccountMgr";
    /**
     * Given to replies both when the call fails and when the reply cannot be parsed, so callers
     * see a single failure code for either case.
     */
    private static final int NET_ERROR = 1003;
    private static final String NET_ERROR_MSG = "网络连接失败，请检查网络后重试";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static AccountApiImpl instance;

    /**
     * One client is shared by all requests. A call that cannot connect or read within 10 seconds
     * ends in onFailure, which delivers NET_ERROR.
     */
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();
    private final Gson mGson = new Gson();
    /**
     * This is the application context set by init. Until then, getNewDeviceId and getDeviceId
     * return "", getCurSession cannot load a record, and the mnq_version header is empty.
     */
    private Context mContext;
    private String mAppSecret;
    private String mGameId;
    private String mChannelId;
    private String mSunChannelId;
    /**
     * Set only from a code-1000 init reply. getRealAuth, isPayVerifyCard and getLdStoreGameId
     * answer 0 or false while it is null.
     */
    private InitResult mInitResult;
    private boolean isInit;
    /**
     * Only onLoginSuccess sets this to true; 3004/3005 login replies and logoutPage set it to
     * false. While it is false, getUserId and getUserToken return "".
     */
    private boolean isLogin;
    /**
     * This may hold a session that is not logged in: a pending 3004/3005 login, a just-registered
     * account, or the saved record loaded by getCurSession.
     */
    private Session mSession;

    private AccountApiImpl() {
    }

    /**
     * Synchronized lazy creation, so every caller shares the one state held in the fields above.
     */
    public static synchronized AccountApiImpl getInstance() {
        if (instance == null) {
            instance = new AccountApiImpl();
        }
        return instance;
    }

    /* ----------------------------------- 状态 ----------------------------------- */

    public boolean isInit() {
        return isInit;
    }

    public boolean isLogin() {
        return isLogin;
    }

    /**
     * 当前登录的会话；未登录时为最近保存的登录记录（可能为 null）
     */
    public Session getCurSession() {
        // Loads lazily. After logoutPage nulls mSession, the next call loads the latest record
        // from AccountFileSystem again.
        if (mSession == null && mContext != null) {
            mSession = AccountFileSystem.getInstance().getUpToDateUserInfo(mContext);
        }
        return mSession;
    }

    public String getUserId() {
        // Reads mSession without a null check. In this class, isLogin is only true while
        // onLoginSuccess has set a session, and logoutPage clears both together.
        return isLogin ? mSession.sessionId : "";
    }

    public String getUserToken() {
        return isLogin ? mSession.loginInfo : "";
    }

    public boolean isBindPhone() {
        Session session = getCurSession();
        // Uses getCurSession rather than isLogin, so a pending or saved session with a mobile also
        // counts as bound.
        return session != null && !TextUtils.isEmpty(session.mobile);
    }

    public String getGameId() {
        return mGameId;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public String getSunChannelId() {
        return mSunChannelId;
    }

    public String getAppKey() {
        return mAppSecret;
    }

    public InitResult getInitResult() {
        return mInitResult;
    }

    public int getRealAuth() {
        return mInitResult == null ? 0 : mInitResult.realAuth;
    }

    public boolean isPayVerifyCard() {
        return mInitResult != null && mInitResult.isPayVerifyCard;
    }

    public int getLdStoreGameId() {
        return mInitResult == null ? 0 : mInitResult.ldStoreGameId;
    }

    /**
     * 本机生成并保存的设备标识
     */
    public String getNewDeviceId() {
        if (mContext == null) {
            return "";
        }
        // The value is kept in the device preference. The first call with none stored creates a
        // 32-character UUID without dashes, and later calls return the same string.
        String id = UserPreference.getDevicePreference().getPrefString(mContext, "ld_new_device_id", "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            UserPreference.getDevicePreference().setPrefString(mContext, "ld_new_device_id", id);
        }
        return id;
    }

    /**
     * 模拟器的 openId，取不到时为 ANDROID_ID
     */
    public String getDeviceId() {
        if (mContext == null) {
            return "";
        }
        // Falls back to ANDROID_ID when no openId is found, and returns "" if both are null.
        String openId = FileUtil.getMnqOpenId(mContext);
        if (TextUtils.isEmpty(openId)) {
            openId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return openId == null ? "" : openId;
    }

    /* ----------------------------------- 签名 ----------------------------------- */

    /**
     * 请求头 JSON：sdk_version, protocol_version, sdk_platform, mnq_version, app_id, channel_id,
     * sub_channel_id, request_id, timestamp, device_id, sign。
     * sign = md5(app_id + request_id + timestamp + body + appSecret)，小写十六进制。
     */
    public String getSignHeader(String body) {
        // Signs with the ids stored by init and the generated getNewDeviceId value, not
        // getDeviceId.
        return getSignHeader(mGameId, mChannelId, mSunChannelId, mAppSecret, getNewDeviceId(), body);
    }

    public String getSignHeader(String gameId, String channel, String sunChannel, String appSecret, String deviceId, String body) {
        try {
            // A fresh request id and timestamp enter both the header and the signature, so no two
            // calls produce the same sign.
            String requestId = UUID.randomUUID().toString().replace("-", "");
            // Converts to whole seconds, for example 12345678 ms becomes "12345".
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String appId = gameId == null ? "" : gameId;
            JSONObject header = new JSONObject();
            header.put("sdk_version", "2540");
            header.put("protocol_version", "1");
            header.put("sdk_platform", "android");
            header.put("mnq_version", mContext == null ? "" : nonNull(FileUtil.getMnqVersion(mContext)));
            header.put("app_id", appId);
            header.put("channel_id", nonNull(channel));
            header.put("sub_channel_id", nonNull(sunChannel));
            header.put("request_id", requestId);
            header.put("timestamp", timestamp);
            header.put("device_id", nonNull(deviceId));
            // The parts are joined with no separators, and nulls count as "". For example, app_id
            // "7", request_id "R", timestamp "12345", body "{}" and secret "S" sign
            // md5("7R12345{}S"). The body must be exactly the string that is POSTed.
            header.put("sign", md5(appId + requestId + timestamp + nonNull(body) + nonNull(appSecret)));
            return header.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * H5 页面请求体：在页面参数上加入当前用户与游戏标识
     */
    public String getSignBody(String param) {
        try {
            // param must be JSON object text. Text that is not an object throws, and the catch
            // returns param unchanged.
            JSONObject body = TextUtils.isEmpty(param) ? new JSONObject() : new JSONObject(param);
            // These keys overwrite any with the same name in param. uid and token are "" while not
            // logged in.
            body.put("uid", getUserId());
            body.put("token", getUserToken());
            body.put("game_id", nonNull(mGameId));
            body.put("channel_id", nonNull(mChannelId));
            body.put("sub_channel_id", nonNull(mSunChannelId));
            return body.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return param;
        }
    }

    /* ----------------------------------- 初始化 ----------------------------------- */

    public void init(Context context, InitInfo initInfo, final RequestListener listener) {
        // Keeps the application context so that the singleton holds no reference to the calling
        // activity.
        mContext = context.getApplicationContext();
        mAppSecret = initInfo.appSecret;
        // All three ids come from InitInfo only when its gameId is non-empty. Otherwise all three
        // come from manifest meta-data, and InitInfo's channel values are ignored.
        if (!TextUtils.isEmpty(initInfo.gameId)) {
            mGameId = initInfo.gameId;
            mChannelId = initInfo.channel;
            mSunChannelId = initInfo.sunChannel;
        } else {
            mGameId = getMetaData("GAME_ID");
            mChannelId = getMetaData("CHANNEL_ID");
            mSunChannelId = getMetaData("SUN_CHANNEL_ID");
        }
        AccountFileSystem.getInstance().createBaseDB(mContext);
        AccountFileSystem.getInstance().loadAppAccount(mContext);
        JsonObject params = new JsonObject();
        params.addProperty("isAdServing", initInfo.isAdServing);
        params.addProperty("isNewHot", initInfo.isNewHot);
        params.addProperty("isAutoInit", initInfo.isAutoInit);
        params.addProperty("packageName", mContext.getPackageName());
        // The ids must be set before this call, since request signs with them immediately.
        request("sdk/init", params, new Reply() {
            @Override
            public void onReply(int code, String msg, JsonElement data) {
                // Only a 1000 reply whose data parses to an InitResult marks init done. The
                // listener always gets the code and msg, including NET_ERROR.
                if (code == 1000) {
                    mInitResult = mGson.fromJson(data, InitResult.class);
                    isInit = mInitResult != null;
                }
                listener.callback(code, msg);
            }
        });
    }

    /**
     * Meta-data values are turned into text with String.valueOf, so an integer 123 becomes "123".
     * A missing key or a failed lookup gives "".
     */
    private String getMetaData(String key) {
        try {
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void getNotice(final RequestCallback<NoticeBean> callback) {
        request("sdk/notice", new JsonObject(), new DataReply<NoticeBean>(NoticeBean.class, callback));
    }

    /* ----------------------------------- 登录 ----------------------------------- */

    /**
     * loginmode: username / quick（账号密码）, auto（uid + auth）, login_by_other_business（uid + auth + 游戏标识）
     */
    public void login(LoginInfo info, LoginListener listener) {
        // LoginInfo's fields become the request keys. When its gameId is empty, the SDK's own game
        // and channel ids are added, so other-business logins keep the ids they carry.
        JsonObject params = mGson.toJsonTree(info).getAsJsonObject();
        if (TextUtils.isEmpty(info.gameId)) {
            params.addProperty("gameId", mGameId);
            params.addProperty("channelId", mChannelId);
            params.addProperty("sunChannelId", mSunChannelId);
        }
        loginRequest(params, listener);
    }

    /**
     * Unlike login, these builders put no game or channel fields in the body; those ids travel
     * only in the signed header.
     */
    public void accountLogin(String userName, String password, LoginListener listener) {
        JsonObject params = new JsonObject();
        params.addProperty("loginmode", "username");
        params.addProperty("username", userName);
        params.addProperty("password", password);
        loginRequest(params, listener);
    }

    public void autoLogin(String uid, String loginInfo, LoginListener listener) {
        JsonObject params = new JsonObject();
        params.addProperty("loginmode", "auto");
        params.addProperty("uid", uid);
        params.addProperty("auth", loginInfo);
        loginRequest(params, listener);
    }

    public void phoneLogin(String phone, String smsCode, LoginListener listener) {
        JsonObject params = new JsonObject();
        params.addProperty("loginmode", "phone");
        params.addProperty("phone", phone);
        params.addProperty("verifyCode", smsCode);
        loginRequest(params, listener);
    }

    public void qqWxLogin(QQWXLoginInfo info, LoginListener listener) {
        JsonObject params = new JsonObject();
        params.addProperty("loginmode", info.loginType);
        params.addProperty("openId", info.openId);
        params.addProperty("nickName", info.nickName);
        params.addProperty("portraitUrl", info.portraitUrl);
        params.addProperty("appId", info.appId);
        loginRequest(params, listener);
    }

    /**
     * 1000/3002 登录成功：保存会话；3004（验证手机）/3005（强制绑定手机）：会话待完成；其他为失败。
     */
    private void loginRequest(JsonObject params, final LoginListener listener) {
        request("user/login", params, new Reply() {
            @Override
            public void onReply(int code, String msg, JsonElement data) {
                // Parsed whenever data is an object, whatever the code. The listener therefore
                // receives this Session, or null, even on failure codes.
                Session session = data != null && data.isJsonObject() ? mGson.fromJson(data, Session.class) : null;
                if (session != null && (code == 1000 || code == 3002)) {
                    onLoginSuccess(session);
                } else if (session != null && (code == 3004 || code == 3005)) {
                    isLogin = false;
                    mSession = session;
                }
                listener.callback(code, msg, session);
            }
        });
    }

    /**
     * State is set before saveSession, because saveSession writes mSession.
     */
    private void onLoginSuccess(Session session) {
        session.isLogin = true;
        mSession = session;
        isLogin = true;
        saveSession();
        UserPreference.getUserPreference().setPrefBoolean(mContext, "user_is_login_record", true);
    }

    /**
     * Writes the same session to AccountFileSystem and to FileUtil's login file.
     */
    private void saveSession() {
        AccountFileSystem.getInstance().syncSaveUserData(mContext, mSession);
        FileUtil.saveLoginInfo(mContext, mSession);
    }

    /**
     * 退出登录并通知游戏（退出游戏直接回调，其余通过 ld_exit_login 广播）。code 是发起的页面：2 注销，4 账号注销，5 切换账号，89 退出游戏，
     * 90 密码已修改；游戏收到的 code 为 3 退出游戏（89）、4 账号注销，其余为 2 注销
     */
    public void logoutPage(int code) {
        // The push connection is stopped and the state cleared even without a context. Only the
        // notification needs mContext.
        TcpManager.getInstance().stop();
        isLogin = false;
        if (mSession != null) {
            // The old Session object is marked logged out as well, so any listener that kept it
            // sees the change.
            mSession.isLogin = false;
        }
        mSession = null;
        if (mContext == null) {
            return;
        }
        String desc;
        switch (code) {
            case 4:
                desc = "账号已注销";
                break;
            case 5:
                desc = "切换账号";
                break;
            case 89:
                desc = "退出游戏";
                break;
            case 90:
                desc = "密码已修改，请重新登录";
                break;
            default:
                desc = "退出登录";
                break;
        }
        if (code == 89) {
            // 退出游戏后 DoRelease 立即注销接收器，广播送达前就会被丢弃，故直接通知游戏
            UserAccountMgr.getInstance().callbackLogin(3, desc, null);
            return;
        }
        Intent intent = new Intent("ld_exit_login");
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(mContext.getPackageName());
        // The game sees only 4 or 2. For example, 5 (switch account) and 90 (password changed)
        // both arrive as 2.
        intent.putExtra("code", code == 4 ? 4 : 2);
        intent.putExtra("desc", desc);
        mContext.sendBroadcast(intent);
    }

    /**
     * 登录后的长连接：推送消息与强制下线（推送服务器见 GameClientConfig）
     */
    public void startKeepAlive(PushMsgEventListener pushListener, OnlineEventListener onlineListener) {
        // Does nothing unless a login has completed, since TcpManager needs the session id and
        // token.
        if (!isLogin || mSession == null) {
            return;
        }
        try {
            TcpManager.getInstance().start(mSession.sessionId, mSession.loginInfo, pushListener, onlineListener);
        } catch (RuntimeException e) {
            Log.w(TAG, "keep alive not started", e);
        }
    }

    /* ----------------------------------- 账号 ----------------------------------- */

    public void waitCode(String phone, VerifyCodeType type, RequestListener listener) {
        JsonObject params = new JsonObject();
        params.addProperty("phone", phone);
        // The enum constant's name is sent as the type text.
        params.addProperty("type", type.name());
        request("user/sms", params, new ListenerReply(listener));
    }

    public void accountReg(AccountInfo info, RequestListener listener) {
        JsonObject params = new JsonObject();
        params.addProperty("userName", info.userName);
        params.addProperty("password", info.password);
        params.addProperty("confirmNewPwd", info.confirmNewPwd);
        request("user/register", params, new Reply() {
            @Override
            public void onReply(int code, String msg, JsonElement data) {
                // 新账号的会话：登录前可先给它绑定手机（注册后的绑定页）
                if (code == 1000 && !isLogin && data != null && data.isJsonObject()) {
                    mSession = mGson.fromJson(data, Session.class);
                }
                listener.callback(code, msg);
            }
        });
    }

    /**
     * code 0：msg 为生成的账号；code 2：msg 为限制提示
     */
    public void generateUsername(RequestListener listener) {
        request("user/generate-username", new JsonObject(), new ListenerReply(listener));
    }

    /**
     * 给当前会话绑定手机；强制绑定(3005)的会话绑定成功后即登录成功
     */
    public void bindPhone(final AccountInfo info, final RequestListener listener) {
        // userParams reads the current session even when it is not logged in, which is how a
        // pending 3004/3005 session gets bound.
        JsonObject params = userParams();
        params.addProperty("phone", info.phone);
        params.addProperty("verifyCode", info.verifyCode);
        request("user/bind-phone", params, new Reply() {
            @Override
            public void onReply(int code, String msg, JsonElement data) {
                // A logged-in session is just saved again with its new mobile. A pending one
                // becomes logged in. For example, a 3005 login followed by a 1000 bind reply runs
                // onLoginSuccess and sets isLogin to true.
                if (code == 1000 && mSession != null) {
                    mSession.mobile = info.phone;
                    if (isLogin) {
                        saveSession();
                    } else {
                        onLoginSuccess(mSession);
                    }
                }
                listener.callback(code, msg);
            }
        });
    }

    /**
     * Sends no uid or token; the phone and code identify the account.
     */
    public void findPassword(AccountInfo info, RequestListener listener) {
        JsonObject params = new JsonObject();
        params.addProperty("phone", info.phone);
        params.addProperty("verifyCode", info.verifyCode);
        params.addProperty("password", info.password);
        request("user/find-password", params, new ListenerReply(listener));
    }

    /**
     * 实名认证：1 成功（更新会话的 realName、cardId、isAdult），2 审核中，4 不通过
     */
    public void verifyIdCard(final AccountInfo info, final RequestListener listener) {
        JsonObject params = userParams();
        params.addProperty("realName", info.realName);
        params.addProperty("card", info.card);
        request("user/real-name", params, new Reply() {
            @Override
            public void onReply(int code, String msg, JsonElement data) {
                // This endpoint reports success as 1, not 1000.
                if (code == 1 && mSession != null) {
                    mSession.realName = info.realName;
                    mSession.cardId = info.card;
                    // isAdult is false when data is missing or is not an object.
                    mSession.isAdult = data != null && data.isJsonObject() && data.getAsJsonObject().get("isAdult").getAsBoolean();
                    saveSession();
                }
                listener.callback(code, msg);
            }
        });
    }

    /**
     * QQ and WeChat share one endpoint and are told apart by type, and each sends its own extra
     * fields.
     */
    public void bindQQ(String openId, String nickName, String portraitUrl, RequestListener listener) {
        JsonObject params = userParams();
        params.addProperty("type", "qq");
        params.addProperty("openId", openId);
        params.addProperty("nickName", nickName);
        params.addProperty("portraitUrl", portraitUrl);
        request("user/bind-third", params, new ListenerReply(listener));
    }

    public void bindWX(String openId, String appId, RequestListener listener) {
        JsonObject params = userParams();
        params.addProperty("type", "wx");
        params.addProperty("openId", openId);
        params.addProperty("appId", appId);
        request("user/bind-third", params, new ListenerReply(listener));
    }

    /**
     * 用户中心解绑QQ/微信，结果以提示告知，成功时页面收到 WEBSDK.unBindSuccess(type)
     */
    public void webUnBindQQWX(final String type) {
        JsonObject params = userParams();
        params.addProperty("type", type);
        request("user/unbind-third", params, new Reply() {
            @Override
            public void onReply(int code, String msg, JsonElement data) {
                // Safe to toast here because deliver runs replies on the main looper. On failure,
                // the server's msg is shown.
                Toast.makeText(mContext, code == 1000 ? "解绑成功" : msg, Toast.LENGTH_SHORT).show();
                if (code == 1000) {
                    // quote turns the type into a JavaScript string literal, for example qq gives
                    // unBindSuccess("qq").
                    UserAccountMgr.getInstance().callWebViewMethod("unBindSuccess(" + JSONObject.quote(type) + ")");
                }
            }
        });
    }

    /* ----------------------------------- 游戏内 ----------------------------------- */

    /**
     * 防沉迷剩余时长(分钟)：-1 不限，0 停止检查
     */
    public void getPlayTime(final PlayTimeListener listener) {
        request("user/play-time", userParams(), new Reply() {
            @Override
            public void onReply(int code, String msg, JsonElement data) {
                // Any other outcome, including NET_ERROR, reports -1 to the listener.
                if (code == 1000 && data != null && data.isJsonObject()) {
                    listener.callback(data.getAsJsonObject().get("remainTime").getAsInt());
                } else {
                    listener.callback(-1);
                }
            }
        });
    }

    public void entry_game(GameInfo info, RequestListener listener) {
        // GameInfo's fields form the body, and the session's uid is added under the key userId.
        JsonObject params = mGson.toJsonTree(info).getAsJsonObject();
        JsonObject user = userParams();
        params.add("token", user.get("token"));
        params.add("userId", user.get("uid"));
        request("game/entry", params, new ListenerReply(listener));
    }

    public void quickVipInfo(final UserVipInfoCallback callback) {
        request("user/vip", userParams(), new Reply() {
            @Override
            public void onReply(int code, String msg, JsonElement data) {
                // The callback receives the whole data JSON as text on 1000, and null otherwise.
                callback.callback(code == 1000 && data != null ? data.toString() : null);
            }
        });
    }

    /**
     * 弹窗消息 type: 1 文字，2 图片，3 首次
     */
    public void getMsgData(int type, RequestCallback<List<MsgDataBean>> callback) {
        JsonObject params = userParams();
        params.addProperty("type", type);
        // TypeToken keeps the generic List<MsgDataBean> type, which a plain Class cannot express,
        // so Gson builds the element beans.
        Type listType = new TypeToken<List<MsgDataBean>>() {
        }.getType();
        request("msg/list", params, new DataReply<List<MsgDataBean>>(listType, callback));
    }

    /**
     * 弹窗消息浏览上报 mode: 0 列表，1 浏览，2 点击确认
     */
    public void reportMsgBrowse(JSONArray ids, int mode) {
        JsonObject params = userParams();
        // The org.json array is moved into the Gson tree by re-parsing its text.
        params.add("ids", JsonParser.parseString(ids.toString()));
        params.addProperty("mode", mode);
        // Passing a null reply makes deliver drop the outcome, so the report is fire-and-forget.
        request("msg/report", params, null);
    }

    public void getGiftData(GameInfoListener listener) {
        // Uses the init result's ldStoreGameId, which is 0 before init succeeds.
        getGameInfo(getLdStoreGameId(), listener);
    }

    public void getGameInfo(int ldStoreGameId, final GameInfoListener listener) {
        JsonObject params = new JsonObject();
        params.addProperty("ldStoreGameId", ldStoreGameId);
        // Adapts the listener to DataReply, so it receives null on any non-1000 reply.
        request("game/info", params, new DataReply<GameInfoBean>(GameInfoBean.class, new RequestCallback<GameInfoBean>() {
            @Override
            public void callback(GameInfoBean result) {
                listener.listener(result);
            }
        }));
    }

    public void getLdBitNum(final LdBitListener listener) {
        request("user/ldbit", userParams(), new Reply() {
            @Override
            public void onReply(int code, String msg, JsonElement data) {
                // The code and msg pass through unchanged. Missing fields become "", and a missing
                // ldTask becomes 0.
                if (data != null && data.isJsonObject()) {
                    JsonObject obj = data.getAsJsonObject();
                    listener.ldBit(code, msg, getString(obj, "discountDesc"), getString(obj, "ldBit"), getString(obj, "ldPay"),
                            obj.has("ldTask") ? obj.get("ldTask").getAsInt() : 0, getString(obj, "jump"));
                } else {
                    listener.ldBit(code, msg, "", "", "", 0, "");
                }
            }
        });
    }

    public void onFunnel(String actionId, String data, final RequestListener listener) {
        JsonObject params = userParams();
        params.addProperty("actionId", actionId);
        params.addProperty("data", data);
        // listener may be null, and then the reply is dropped.
        request("sdk/funnel", params, listener == null ? null : new ListenerReply(listener));
    }

    public void getBubble(RequestCallback<BubbleBean> callback) {
        request("sdk/bubble", userParams(), new DataReply<BubbleBean>(BubbleBean.class, callback));
    }

    public void getLDQVersionInfo(RequestCallback<LDQInfoResult> callback) {
        request("sdk/ldq-info", new JsonObject(), new DataReply<LDQInfoResult>(LDQInfoResult.class, callback));
    }

    /* ----------------------------------- 请求 ----------------------------------- */

    interface Reply {
        /**
         * Always called on the main thread through deliver. data is the raw envelope "data"
         * element and may be null.
         */
        void onReply(int code, String msg, JsonElement data);
    }

    private static class ListenerReply implements Reply {
        private final RequestListener listener;

        ListenerReply(RequestListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReply(int code, String msg, JsonElement data) {
            listener.callback(code, msg);
        }
    }

    /**
     * code 1000 时把 data 转成 T，否则回调 null
     */
    private class DataReply<T> implements Reply {
        /**
         * Either a Class or a generic Type, so both single beans and lists go through the same
         * path.
         */
        private final Type type;
        private final RequestCallback<T> callback;

        DataReply(Type type, RequestCallback<T> callback) {
            this.type = type;
            this.callback = callback;
        }

        @Override
        public void onReply(int code, String msg, JsonElement data) {
            T result = null;
            // A JSON null data also leaves the result null.
            if (code == 1000 && data != null && !data.isJsonNull()) {
                result = mGson.fromJson(data, type);
            }
            callback.callback(result);
        }
    }

    /**
     * Uses getCurSession, so it sends the pending or last saved session when not logged in, or ""
     * for both when there is none.
     */
    private JsonObject userParams() {
        JsonObject params = new JsonObject();
        Session session = getCurSession();
        params.addProperty("uid", session == null ? "" : session.sessionId);
        params.addProperty("token", session == null ? "" : session.loginInfo);
        return params;
    }

    /**
     * POST JSON 到 账号地址 + path，回复在主线程交给 reply（可为 null）；网络或解析失败为 NET_ERROR；
     * 要求人机验证的回复由 VerifyManager 挂起
     */
    void request(final String path, final JsonObject params, final Reply reply) {
        // Serialized once and used both for signing and as the POST body, so the sign matches the
        // exact bytes sent.
        final String body = mGson.toJson(params);
        Request.Builder builder = new Request.Builder()
                .url(ApiConfig.getInstance().getHostUrl() + path)
                .post(RequestBody.create(JSON, body));
        try {
            // Each key of the header JSON becomes its own HTTP header. An exception stops adding
            // headers, but the request is still sent.
            JSONObject header = new JSONObject(getSignHeader(body));
            JSONArray names = header.names();
            for (int i = 0; i < names.length(); i++) {
                builder.header(names.getString(i), header.getString(names.getString(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs asynchronously; the callbacks run on OkHttp's threads, which is why deliver hops to
        // the main thread.
        mClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "request failed: " + call.request().url(), e);
                deliver(reply, NET_ERROR, NET_ERROR_MSG, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body must be a JSON object. Anything else throws and is delivered as
                    // NET_ERROR.
                    JsonObject result = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    // When hold returns true, VerifyManager takes over the reply and is given the
                    // path, params and reply to answer it itself.
                    if (!VerifyManager.getInstance().hold(mContext, path, params, reply, result)) {
                        // A missing "code" throws and becomes NET_ERROR, while a missing or null
                        // "msg" becomes "".
                        deliver(reply, result.get("code").getAsInt(), getString(result, "msg"), result.get("data"));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "bad reply: " + call.request().url(), e);
                    deliver(reply, NET_ERROR, NET_ERROR_MSG, null);
                } finally {
                    // Closed in finally so the response is released on both the parsed and the
                    // failed paths.
                    response.close();
                }
            }
        });
    }

    private void deliver(final Reply reply, final int code, final String msg, final JsonElement data) {
        // A null reply means the caller wants no result, so nothing is posted.
        if (reply == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                reply.onReply(code, msg, data);
            }
        });
    }

    private static String getString(JsonObject obj, String key) {
        JsonElement element = obj.get(key);
        // Absent and JSON-null values both read as "", so callers never get null.
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // The 1 makes the digest a positive number. The %032x format restores leading zeros that
        // BigInteger drops, so a digest starting with byte 0x0a prints as "0a…" and the result is
        // always 32 lowercase hex characters.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
