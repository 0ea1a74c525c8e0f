/*
 * Answers HTTP routes registered through on(), which runs the md5 sign check before any handler.
 * All state lives in in-memory maps and lists guarded by synchronizing on the server: accounts,
 * tokens, SMS codes, captchas and the recorded reports. login picks the account by loginmode and
 * counts wrong passwords up to CAPTCHA_AFTER, after which it answers with a captcha. A successful
 * login issues a token, and withUser later matches that token against the request's uid for the
 * account-bound routes. SMS codes and captchas are removed once they pass. now() adds the offset
 * set by advanceMinutes, so session timestamps and a minor's remaining play time follow the moved
 * clock. The ID-card and adult checks in birthDate and realName use the real date.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in, not part of the SDK: a plain local replacement of the SDK maker's account / sign-in server, the one
 * {@code com.ld.sdk.account.AccountApiImpl} talks to (point {@code ApiConfig.setHostUrl} at {@link #url()}).
 * <p>
 * Every request is a POST of a JSON body carrying the SDK's signing headers; a request whose {@code app_id} is not
 * this server's game or whose {@code sign} is not md5(app_id + request_id + timestamp + body + appSecret) is refused
 * (code 1006). Replies are {"code":int,"msg":String,"data":...}. Accounts live in memory: registration creates one,
 * so does the first quick login with a name this server generated, a wrong password or an unknown account is
 * refused, an SMS code must be the one issued to that phone for that use, login tokens it issued are accepted for
 * auto login, real-name checks validate the ID card and set adult from the birth date, and a minor's play time counts
 * down from login. After {@link #CAPTCHA_AFTER} wrong passwords an account's password login answers 1004 with an
 * image captcha (captcha/check, captcha/refresh, captcha/cancel) until one is passed. Tests set the init flags and
 * the content (notice, popups, bubble, game info), may refuse an account's logins with a reason, and read back what
 * the SDK reported.
 */
public class SignInServer extends LocalHttpServer {

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Wrong passwords after which a password login needs a captcha. */
    public static final int CAPTCHA_AFTER = 3;
    /** Digits 0-9 in a 3x5 dot font, rows top down, 3 bits a row. */
    private static final int[] DIGITS = {0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF};

    private static class Account {
        String uid;
        String userName;
        String password;
        String mobile;
        String nickName;
        String avatarUrl;
        String realName;
        String cardId;
        boolean adult;
        String qqOpenId;
        String wxOpenId;
        int loginWay;
        int logins;
        long loginAt;
        int ldBit;
        int wrongPasswords;
    }

    private final String gameId;
    private final String appSecret;
    private final Map<String, Account> accounts = new HashMap<>(); // by uid
    private final Map<String, String> tokens = new HashMap<>(); // token -> uid
    private final Map<String, String[]> smsCodes = new HashMap<>(); // phone -> {type, code}
    private final Map<String, String[]> captchas = new HashMap<>(); // captchaId -> {uid, code}
    private final JsonObject initResult = new JsonObject();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<Integer, JsonObject> games = new HashMap<>();
    private final List<JsonObject> roles = new ArrayList<>();
    private final List<JsonObject> funnelEvents = new ArrayList<>();
    private final List<JsonObject> msgReports = new ArrayList<>();
    private final List<String> generatedNames = new ArrayList<>();
    private final Map<String, JsonObject> refusals = new HashMap<>(); // userName -> errorType, errorTitle, errorMessage
    private JsonObject notice;
    private JsonObject bubble;
    private JsonObject ldqInfo;
    private boolean forceBindPhone;
    private boolean verifyPhone;
    private boolean mustBindPhone;
    private int minorMinutes = 90;
    private long clockOffset;
    private int nextUid = 100001;

    public SignInServer(String gameId, String appSecret) throws IOException {
        this.gameId = gameId;
        this.appSecret = appSecret;
        initResult.addProperty("accountReg", 1);
        initResult.addProperty("quickReg", 1);
        initResult.addProperty("bindPhoneReg", 0);
        initResult.addProperty("realAuth", 0);
        initResult.addProperty("isPayVerifyCard", false);
        initResult.addProperty("wxLogin", 1);
        initResult.addProperty("qqLogin", 1);
        on("/sdk/init", r -> reply(1000, "初始化成功", initResult));
        on("/sdk/notice", r -> reply(1000, "", notice));
        on("/sdk/bubble", r -> reply(1000, "", bubble));
        on("/sdk/ldq-info", r -> ldqInfo == null ? reply(1001, "暂无插件信息", null) : reply(1000, "", ldqInfo));
        on("/sdk/funnel", r -> record(funnelEvents, r));
        on("/user/login", this::login);
        on("/user/sms", this::sms);
        on("/user/register", this::register);
        on("/user/generate-username", r -> reply(0, generateName(), null));
        on("/user/find-password", this::findPassword);
        on("/user/bind-phone", this::bindPhone);
        on("/user/real-name", this::realName);
        on("/user/play-time", this::playTime);
        on("/user/vip", r -> withUser(r, a -> {
            JsonObject vip = new JsonObject();
            vip.addProperty("uid", a.uid);
            vip.addProperty("vipLevel", 0);
            return reply(1000, "", vip);
        }));
        on("/user/ldbit", r -> withUser(r, a -> {
            JsonObject bit = new JsonObject();
            bit.addProperty("ldBit", String.valueOf(a.ldBit));
            bit.addProperty("ldPay", "");
            bit.addProperty("discountDesc", "");
            bit.addProperty("ldTask", 0);
            bit.addProperty("jump", "");
            return reply(1000, "", bit);
        }));
        on("/user/bind-third", this::bindThird);
        on("/user/unbind-third", r -> withUser(r, a -> {
            if ("qq".equals(str(r.json(), "type"))) {
                a.qqOpenId = null;
            } else {
                a.wxOpenId = null;
            }
            return reply(1000, "解绑成功", null);
        }));
        on("/game/entry", r -> withUser(r, a -> {
            record(roles, r);
            return reply(0, "上报成功", null);
        }));
        on("/game/info", r -> {
            JsonObject game = games.get(r.json().get("ldStoreGameId").getAsInt());
            return game == null ? reply(1001, "游戏不存在", null) : reply(1000, "", game);
        });
        on("/msg/list", r -> {
            int type = r.json().get("type").getAsInt();
            JsonArray list = new JsonArray();
            for (JsonObject msg : messages) {
                if (msg.get("type").getAsInt() == type) {
                    list.add(msg);
                }
            }
            return reply(1000, "", list);
        });
        on("/msg/report", r -> record(msgReports, r));
        on("/captcha/check", this::checkCaptcha);
        on("/captcha/refresh", r -> {
            synchronized (this) {
                String[] captcha = captchas.get(str(r.json(), "captchaId"));
                return captcha == null ? reply(1001, "验证已失效，请重新登录", null)
                        : reply(1000, "", newCaptcha(str(r.json(), "captchaId"), captcha[0]));
            }
        });
        on("/captcha/cancel", r -> {
            synchronized (this) {
                captchas.remove(str(r.json(), "captchaId"));
                return reply(1000, "", null);
            }
        });
    }

    /* ------------------------------ what a test sets and reads ------------------------------ */

    /** The last SMS code issued to this phone (null if none is pending). */
    public synchronized String lastSmsCode(String phone) {
        String[] issued = smsCodes.get(phone);
        return issued == null ? null : issued[1];
    }

    /** The code of a captcha now pending (null if none). */
    public synchronized String captchaCode(String captchaId) {
        String[] captcha = captchas.get(captchaId);
        return captcha == null ? null : captcha[1];
    }

    /** Sets one field of the InitResult that init answers (accountReg, quickReg, bindPhoneReg, realAuth, …). */
    public synchronized void setInitFlag(String name, Object value) {
        initResult.add(name, GSON.toJsonTree(value));
    }

    /** Logins of accounts without a phone answer 3005 (bind a phone first). */
    public synchronized void setForceBindPhone(boolean forceBindPhone) {
        this.forceBindPhone = forceBindPhone;
    }

    /** Password logins answer 3004 (confirm the account's phone by SMS, or bind one first). */
    public synchronized void setVerifyPhone(boolean verifyPhone) {
        this.verifyPhone = verifyPhone;
    }

    /** Logins of accounts without a phone succeed with mustBindPhone set in the session. */
    public synchronized void setMustBindPhone(boolean mustBindPhone) {
        this.mustBindPhone = mustBindPhone;
    }

    /** Play time a minor has per login (default 90 minutes). */
    public synchronized void setMinorMinutes(int minutes) {
        this.minorMinutes = minutes;
    }

    /** Moves the server's clock forward. */
    public synchronized void advanceMinutes(int minutes) {
        clockOffset += minutes * 60_000L;
    }

    public synchronized void setNotice(JsonObject notice) {
        this.notice = notice;
    }

    /** A popup message; its "type" is 1 text, 2 image, 3 first. */
    public synchronized void addMessage(JsonObject message) {
        messages.add(message);
    }

    public synchronized void setBubble(JsonObject bubble) {
        this.bubble = bubble;
    }

    public synchronized void setLdqInfo(JsonObject ldqInfo) {
        this.ldqInfo = ldqInfo;
    }

    /** Store game info, found by its "id" (the init's ldStoreGameId). */
    public synchronized void addGame(JsonObject game) {
        games.put(game.get("id").getAsInt(), game);
    }

    /**
     * Refuses this account's logins (code 1003) with the reason the SDK shows: errorType "out_link" (errorMessage is
     * the link to handle it), "popups" or "toast".
     */
    public synchronized void refuseLogin(String userName, String errorType, String errorTitle, String errorMessage) {
        JsonObject reason = new JsonObject();
        reason.addProperty("errorType", errorType);
        reason.addProperty("errorTitle", errorTitle);
        reason.addProperty("errorMessage", errorMessage);
        refusals.put(userName, reason);
    }

    public synchronized void setLdBit(String userName, int ldBit) {
        byName(userName).ldBit = ldBit;
    }

    /** Role reports (entry_game) as sent. */
    public synchronized List<JsonObject> roles() {
        return new ArrayList<>(roles);
    }

    public synchronized List<JsonObject> funnelEvents() {
        return new ArrayList<>(funnelEvents);
    }

    public synchronized List<JsonObject> msgReports() {
        return new ArrayList<>(msgReports);
    }

    /** A login on another client of the maker (store app, cloud-phone terminal), the account made if new: {uid, token}. */
    public synchronized String[] loginElsewhere(String userName) {
        Account account = byName(userName) != null ? byName(userName) : newAccount(userName);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account.uid);
        return new String[]{account.uid, token};
    }

    /** The sign a login reply carries for the game's app server: md5(uid + timestamp + appSecret). */
    public static String loginSign(String uid, String timestamp, String appSecret) {
        return md5(uid + timestamp + appSecret);
    }

    /* ------------------------------ requests ------------------------------ */

    private synchronized Object login(Request r) {
        JsonObject in = r.json();
        String mode = str(in, "loginmode");
        Account account;
        boolean created = false;
        if ("username".equals(mode) || "quick".equals(mode)) {
            account = byName(str(in, "username"));
            if (account == null && "quick".equals(mode) && validPassword(str(in, "password"))
                    && generatedNames.remove(str(in, "username"))) {
                // quick registration: a name this server generated becomes an account on its first login
                account = newAccount(str(in, "username"));
                account.password = str(in, "password");
                created = true;
            }
            if (account == null) {
                return reply(1001, "账号不存在", null);
            }
            if (account.wrongPasswords >= CAPTCHA_AFTER) {
                return reply(1004, "请完成安全验证", newCaptcha(UUID.randomUUID().toString(), account.uid));
            }
            if (account.password == null || !account.password.equals(str(in, "password"))) {
                account.wrongPasswords++;
                return reply(1002, "账号或密码错误", null);
            }
            account.wrongPasswords = 0;
            if (refusals.containsKey(account.userName)) {
                return reply(1003, refusals.get(account.userName).get("errorTitle").getAsString(), refusals.get(account.userName));
            }
            account.loginWay = 1;
        } else if ("auto".equals(mode) || "login_by_other_business".equals(mode)) {
            String uid = str(in, "uid");
            if (uid == null || !uid.equals(tokens.get(str(in, "auth")))) {
                return reply(1003, "自动登录验证失败，请重新登录", null);
            }
            account = accounts.get(uid);
        } else if ("phone".equals(mode)) {
            String phone = str(in, "phone");
            if (!takeCode(phone, str(in, "verifyCode"), "TYPE_USER_GET_PHONE_LOGIN_VERIFY_SMS", "TYPE_USER_GET_VERIFY_SMS_PHONE")) {
                return reply(1004, "验证码错误", null);
            }
            account = byMobile(phone);
            if (account == null) {
                account = newAccount(freeUserName());
                account.mobile = phone;
                created = true;
            }
            account.loginWay = 2;
        } else if ("qq".equals(mode) || "wx".equals(mode)) {
            String openId = str(in, "openId");
            if (openId == null || openId.isEmpty()) {
                return reply(1004, "授权信息无效", null);
            }
            account = null;
            for (Account a : accounts.values()) {
                if (openId.equals("qq".equals(mode) ? a.qqOpenId : a.wxOpenId)) {
                    account = a;
                }
            }
            if (account == null) {
                account = newAccount(freeUserName());
                account.nickName = str(in, "nickName");
                account.avatarUrl = str(in, "portraitUrl");
                if ("qq".equals(mode)) {
                    account.qqOpenId = openId;
                } else {
                    account.wxOpenId = openId;
                }
                created = true;
            }
            account.loginWay = "qq".equals(mode) ? 3 : 4;
        } else {
            return reply(1004, "不支持的登录方式", null);
        }
        boolean first = created || account.logins == 0;
        account.logins++;
        account.loginAt = now();
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account.uid);
        JsonObject session = session(account, token);
        session.addProperty("firstlogin", first);
        session.addProperty("mustBindPhone", mustBindPhone && account.mobile == null);
        if (forceBindPhone && account.mobile == null) {
            return reply(3005, "请先绑定手机号", session);
        }
        if (verifyPhone && "username".equals(mode)) {
            return reply(3004, "请验证手机号", session);
        }
        return reply(1000, "登录成功", session);
    }

    private synchronized Object sms(Request r) {
        JsonObject in = r.json();
        String phone = str(in, "phone");
        String type = str(in, "type");
        if (phone == null || !phone.matches("1\\d{10}")) {
            return reply(1001, "手机号码格式错误", null);
        }
        Account owner = byMobile(phone);
        if ("TYPE_BANG_PHONE_CODE".equals(type)) {
            if (owner != null) {
                return reply(1001, "该手机号已绑定其他账号", null);
            }
        } else if ("TYPE_FIND_PASSWORD_CODE".equals(type) || "TYPE_USER_GET_VERIFY_SMS_PHONE".equals(type)) {
            if (owner == null) {
                return reply(1001, "该手机号未绑定账号", null);
            }
        } else if (!"TYPE_USER_GET_PHONE_LOGIN_VERIFY_SMS".equals(type)) {
            return reply(1001, "验证码类型错误", null);
        }
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        smsCodes.put(phone, new String[]{type, code});
        return reply(1000, "验证码已发送", null);
    }

    private synchronized Object register(Request r) {
        JsonObject in = r.json();
        String userName = str(in, "userName");
        String password = str(in, "password");
        if (userName == null || !userName.matches("[A-Za-z0-9_]{4,20}") || userName.matches("\\d+")) {
            return reply(1001, "用户名为4-20位字母、数字或下划线，且不能为纯数字", null);
        }
        if (!validPassword(password)) {
            return reply(1001, "密码8-16个字符，必须包含数字和字母", null);
        }
        if (!password.equals(str(in, "confirmNewPwd"))) {
            return reply(1001, "两次输入的密码不一致", null);
        }
        if (byName(userName) != null) {
            return reply(1001, "用户名已存在", null);
        }
        Account account = newAccount(userName);
        account.password = password;
        // the new account's session, so a phone can be bound to it before its first login
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account.uid);
        return reply(1000, "注册成功", session(account, token));
    }

    private synchronized Object findPassword(Request r) {
        JsonObject in = r.json();
        String phone = str(in, "phone");
        Account account = byMobile(phone);
        if (account == null) {
            return reply(1001, "该手机号未绑定账号", null);
        }
        if (!validPassword(str(in, "password"))) {
            return reply(1001, "密码8-16个字符，必须包含数字和字母", null);
        }
        if (!takeCode(phone, str(in, "verifyCode"), "TYPE_FIND_PASSWORD_CODE")) {
            return reply(1001, "验证码错误", null);
        }
        account.password = str(in, "password");
        return reply(1000, "密码修改成功", null);
    }

    private synchronized Object bindPhone(Request r) throws Exception {
        return withUser(r, a -> {
            String phone = str(r.json(), "phone");
            if (byMobile(phone) != null) {
                return reply(1001, "该手机号已绑定其他账号", null);
            }
            if (!takeCode(phone, str(r.json(), "verifyCode"), "TYPE_BANG_PHONE_CODE")) {
                return reply(1001, "验证码错误", null);
            }
            a.mobile = phone;
            return reply(1000, "绑定成功", null);
        });
    }

    private synchronized Object realName(Request r) throws Exception {
        return withUser(r, a -> {
            String name = str(r.json(), "realName");
            String card = str(r.json(), "card");
            if (name == null || name.trim().length() < 2) {
                return reply(3, "请输入真实姓名", null);
            }
            LocalDate birth = birthDate(card);
            if (birth == null) {
                return reply(3, "身份证号码格式错误", null);
            }
            a.realName = name.trim();
            a.cardId = card.toUpperCase();
            a.adult = !birth.plusYears(18).isAfter(LocalDate.now());
            JsonObject data = new JsonObject();
            data.addProperty("isAdult", a.adult);
            return reply(1, "实名认证成功", data);
        });
    }

    private synchronized Object playTime(Request r) throws Exception {
        return withUser(r, a -> {
            int remain = -1;
            if (!a.adult) {
                long left = minorMinutes * 60_000L - (now() - a.loginAt);
                remain = (int) Math.max(1, (left + 59_999) / 60_000);
            }
            JsonObject data = new JsonObject();
            data.addProperty("remainTime", remain);
            return reply(1000, "", data);
        });
    }

    private synchronized Object bindThird(Request r) throws Exception {
        return withUser(r, a -> {
            String type = str(r.json(), "type");
            String openId = str(r.json(), "openId");
            if (openId == null || openId.isEmpty()) {
                return reply(1001, "授权信息无效", null);
            }
            for (Account other : accounts.values()) {
                if (other != a && openId.equals("qq".equals(type) ? other.qqOpenId : other.wxOpenId)) {
                    return reply(1001, "已绑定其他账号", null);
                }
            }
            if ("qq".equals(type)) {
                a.qqOpenId = openId;
                a.nickName = str(r.json(), "nickName");
            } else {
                a.wxOpenId = openId;
            }
            // the SDK puts msg into a JavaScript call as it is, so it is a JSON literal
            JsonObject bound = new JsonObject();
            bound.addProperty("type", type);
            bound.addProperty("nickName", a.nickName);
            return reply(1000, bound.toString(), null);
        });
    }

    private synchronized Object checkCaptcha(Request r) {
        String id = str(r.json(), "captchaId");
        String[] captcha = captchas.get(id);
        if (captcha == null) {
            return reply(1001, "验证已失效，请重新登录", null);
        }
        if (!captcha[1].equals(str(r.json(), "code"))) {
            return reply(1001, "验证码错误", newCaptcha(id, captcha[0]));
        }
        captchas.remove(id);
        accounts.get(captcha[0]).wrongPasswords = 0;
        return reply(1000, "验证成功", null);
    }

    /* ------------------------------ helpers ------------------------------ */

    /** A new 4-digit image captcha under this id for the account (the SDK's ManMachineVerifyBean.DataBean). */
    private JsonObject newCaptcha(String id, String uid) {
        String code = String.format("%04d", RANDOM.nextInt(10_000));
        captchas.put(id, new String[]{uid, code});
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        for (int i = 0; i < code.length(); i++) {
            int glyph = DIGITS[code.charAt(i) - '0'];
            for (int dot = 0; dot < 15; dot++) {
                if ((glyph >> (14 - dot) & 1) == 1) {
                    g.fillRect(12 + i * 27 + dot % 3 * 6, 5 + dot / 3 * 6, 6, 6);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        JsonObject data = new JsonObject();
        data.addProperty("captchaId", id);
        data.addProperty("captchaType", 1);
        data.addProperty("captchaData", Base64.getEncoder().encodeToString(png.toByteArray()));
        data.addProperty("captchaTips", "请输入图中的数字");
        data.addProperty("width", image.getWidth());
        data.addProperty("height", image.getHeight());
        return data;
    }

    private interface UserHandler {
        Object handle(Account account) throws Exception;
    }

    /** Runs the handler for the account whose uid and token the request carries. */
    private synchronized Object withUser(Request r, UserHandler handler) throws Exception {
        JsonObject in = r.json();
        // a role report (game/entry) names the user "userId": its "uid" is the game's own user id
        String uid = str(in, in.has("userId") ? "userId" : "uid");
        if (uid == null || !uid.equals(tokens.get(str(in, "token")))) {
            return reply(1005, "登录已失效，请重新登录", null);
        }
        return handler.handle(accounts.get(uid));
    }

    private void on(String path, Handler handler) {
        route(path, r -> signed(r) ? handler.handle(r) : reply(1006, "签名错误", null));
    }

    private boolean signed(Request r) {
        String appId = r.headers.get("app_id");
        String sign = r.headers.get("sign");
        return gameId.equals(appId) && sign != null
                && sign.equals(md5(appId + r.headers.get("request_id") + r.headers.get("timestamp") + r.body + appSecret));
    }

    private synchronized Object record(List<JsonObject> list, Request r) {
        list.add(r.json());
        return reply(1000, "", null);
    }

    private JsonObject session(Account a, String token) {
        String timestamp = String.valueOf(now() / 1000);
        JsonObject s = new JsonObject();
        s.addProperty("sessionId", a.uid);
        s.addProperty("userName", a.userName);
        s.addProperty("loginInfo", token);
        s.addProperty("loginWay", a.loginWay);
        s.addProperty("mobile", a.mobile);
        s.addProperty("nickName", a.nickName);
        s.addProperty("avatarUrl", a.avatarUrl);
        s.addProperty("realName", a.realName);
        s.addProperty("cardId", a.cardId);
        s.addProperty("isAdult", a.adult);
        s.addProperty("autoLogin", 1);
        s.addProperty("timestamp", timestamp);
        s.addProperty("sign", loginSign(a.uid, timestamp, appSecret));
        return s;
    }

    /** Checks and uses up the code issued to the phone for one of the given uses. */
    private boolean takeCode(String phone, String code, String... types) {
        String[] issued = phone == null ? null : smsCodes.get(phone);
        if (issued == null || code == null || !issued[1].equals(code)) {
            return false;
        }
        for (String type : types) {
            if (type.equals(issued[0])) {
                smsCodes.remove(phone);
                return true;
            }
        }
        return false;
    }

    /** The birth date of a valid 18-digit ID card number (checksum and date checked), else null. */
    static LocalDate birthDate(String card) {
        if (card == null || !card.matches("\\d{17}[\\dXx]")) {
            return null;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (card.charAt(i) - '0') * weights[i];
        }
        if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(card.charAt(17))) {
            return null;
        }
        try {
            LocalDate birth = LocalDate.parse(card.substring(6, 14),
                    DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT));
            return birth.isAfter(LocalDate.now()) || birth.getYear() < 1900 ? null : birth;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean validPassword(String password) {
        return password != null && password.length() >= 8 && password.length() <= 16
                && password.matches(".*\\d.*") && password.matches(".*[A-Za-z].*");
    }

    private Account newAccount(String userName) {
        Account a = new Account();
        a.uid = String.valueOf(nextUid++);
        a.userName = userName;
        accounts.put(a.uid, a);
        return a;
    }

    private synchronized String generateName() {
        String name = freeUserName();
        generatedNames.add(name);
        return name;
    }

    private synchronized String freeUserName() {
        String name;
        do {
            name = "ld" + String.format("%08d", RANDOM.nextInt(100_000_000));
        } while (byName(name) != null);
        return name;
    }

    private Account byName(String userName) {
        for (Account a : accounts.values()) {
            if (a.userName.equals(userName)) {
                return a;
            }
        }
        return null;
    }

    private Account byMobile(String mobile) {
        for (Account a : accounts.values()) {
            if (mobile != null && mobile.equals(a.mobile)) {
                return a;
            }
        }
        return null;
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static JsonObject reply(int code, String msg, JsonElement data) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("msg", msg);
        out.add("data", data == null ? JsonNull.INSTANCE : data);
        return out;
    }

    private static String str(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
