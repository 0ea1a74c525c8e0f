/*
 * Static helpers gathered in one class: device and environment checks that delegate to other SDK
 * classes, package and cache queries, intents that open other apps or pages, text checks and
 * formats for the account pages, and a one-second click guard. The only shared state is the random
 * source and the time of the last allowed click; everything else works from its arguments.
 */
package com.ld.sdk.common.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.account.api.result.MsgDataBean;

import java.io.File;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers of the SDK: device and app checks, intents to other apps, and the text rules of
 * the login and pay pages.
 */
public class LdUtils {

    /** 雷电圈 (LDQ), the store app on phones */
    private static final String LDQ_PACKAGE = "com.ld.phonestore";

    /** The host's FileProvider for apks, the provider name FileUtil also looks for */
    private static final String APK_PROVIDER = "com.ld.sdk.ApkFileProvider";

    /**
     * SpUtils key holding the version code the code cache was last cleared for.
     */
    private static final String CODE_CACHE_VERSION = "code_cache_version";

    /**
     * Milliseconds a click must wait after the last allowed one.
     */
    private static final long CLICK_INTERVAL = 1000;

    /**
     * The 26 letters come first and the 10 digits last; getRandomUserNameOrPassword picks from
     * each part by index.
     */
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * One shared SecureRandom serves every call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * elapsedRealtime of the last allowed click, 0 until the first one; only read and written
     * inside the synchronized isFastClick.
     */
    private static long sLastClickTime;

    /* ------------------------------------ device ------------------------------------ */

    /**
     * 雷电模拟器
     */
    public static boolean isLdPlayer() {
        return com.ld.sdk.account.utils.LdUtils.isLdPlayer();
    }

    /**
     * 云手机: the cloud phones carry the phoneinfo file that PhoneInfoReader reads.
     */
    public static boolean isYunPhone() {
        return PhoneInfoReader.isFileAccessible();
    }

    /**
     * 雷电云: a cloud phone whose pool is 0.
     */
    public static boolean isLdYunPhone() {
        return PhoneInfoReader.getYunPhoneType() == 0;
    }

    /**
     * 雷电圈: the phoneinfo file's initParam is "game".
     */
    public static boolean isLeiDianQuan() {
        return PhoneInfoReader.isLeiDianQuanByInitParam();
    }

    /**
     * Version code of the installed LDQ store app, 0 when it is not installed.
     */
    public static long getLDQVersion(Context context) {
        return AppCode(context, LDQ_PACKAGE);
    }

    /**
     * The LDQ store app's version code, as getLDQVersion.
     */
    public static long getVersionCode(Context context) {
        // Gives the same number as getLDQVersion, not this app's own version.
        return getLDQVersion(context);
    }

    /**
     * Version code of an installed package, 0 when it is not installed.
     */
    @SuppressWarnings("deprecation")
    public static int AppCode(Context context, String packageName) {
        try {
            // versionCode is the int form, so only the lower 32 bits of a long version code come
            // back.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isDebug(Context context) {
        // True when the build is debuggable, read from the flags of the application info.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getProcessName(Context context) {
        // From Android 9 the platform reports the process name directly; before that, the running
        // processes are searched for this pid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        // null when no running process has this pid.
        return null;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int dip2px(Context context, float dpValue) {
        return com.ld.sdk.account.utils.LdUtils.dpToPx(context, dpValue);
    }

    /* ------------------------------------ app ------------------------------------ */

    public static String getAppName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    public static Bitmap getAppIcon(Context context) {
        Drawable drawable = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // adaptive icons are drawn into a bitmap
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The external cache directory when storage is there, else the internal one.
     */
    public static String getDiskCachePath(Context context) {
        File cachePath = null;
        // External storage is used when it is mounted or cannot be removed. getExternalCacheDir
        // can still give null, which falls through to the internal cache.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalCacheDir();
        }
        if (cachePath == null) {
            cachePath = context.getCacheDir();
        }
        return cachePath.getPath();
    }

    /**
     * Deletes the app's code cache once after the game's version changes, so code cached by an
     * older version is not used again. The version last cleared for is kept with SpUtils.
     */
    public static void clearLegacyCodeCacheIfNeed(Context context) {
        try {
            int versionCode = AppCode(context, context.getPackageName());
            // Same version as last time: nothing to do, so the cache is cleared at most once per
            // version.
            if (SpUtils.getLongValue(context, CODE_CACHE_VERSION) == versionCode) {
                return;
            }
            // The directory itself stays; only what is inside it goes.
            deleteChildren(context.getCodeCacheDir());
            // Stored only after the deletion, so an exception there leaves the mark unchanged and
            // the clearing is tried again next time.
            SpUtils.setLongValue(context, CODE_CACHE_VERSION, versionCode);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void deleteChildren(File dir) {
        // listFiles gives null for a plain file or an unreadable folder, which ends the recursion.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Depth first: a folder's contents go before the folder, since a non-empty folder
            // cannot be deleted.
            deleteChildren(file);
            file.delete();
        }
    }

    /* ------------------------------------ intents ------------------------------------ */

    /**
     * Opens the installer for a downloaded apk. From Android 7 a file uri may not leave the app,
     * so the apk goes out through the host's ApkFileProvider (a FileProvider) when it declares one.
     */
    public static void installApk(Context context, String path) {
        try {
            File file = new File(path);
            // A file uri is the default, used before Android 7 and when the host declares no such
            // provider.
            Uri uri = Uri.fromFile(file);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
                if (info.providers != null) {
                    for (ProviderInfo provider : info.providers) {
                        if (APK_PROVIDER.equals(provider.name)) {
                            // getUriForFile is called by reflection with the provider's own
                            // authority, so this class needs no compile-time link to the provider
                            // class.
                            uri = (Uri) Class.forName(provider.name)
                                    .getMethod("getUriForFile", Context.class, String.class, File.class)
                                    .invoke(null, context, provider.authority, file);
                        }
                    }
                }
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK because the context may not be an activity; read permission lets the
            // installer open a content uri.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens url in a browser. Callers pass type "2" for outside pages (customer service, "去处理"),
     * "1" for a page the user centre asks for, and pushed notices their own type; the SDK has no
     * browser of its own, so every type opens the same way.
     */
    public static void intentBrowser(Context context, String type, String url) {
        intentBrowser(context, type, url, true);
    }

    /**
     * As intentBrowser(context, type, url). systemBrowser (false from the user centre) asks for the
     * system browser; with no browser of the SDK's own, the page opens there either way.
     */
    public static void intentBrowser(Context context, String type, String url, boolean systemBrowser) {
        // Without a url nothing happens; type and systemBrowser do not change the intent.
        if (isEmptyString(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 弹窗消息的跳转：jumpType 2-5 打开 jumpUrl 的页面，其余（MsgDialog 等用户中心关闭的那些）打开用户中心的 jumpUrl 页
     */
    public static void msgJump(Context context, MsgDataBean bean) {
        // Example: jumpType 3 opens jumpUrl with type "3"; jumpType 1 or 6 passes jumpUrl to
        // createPopWindow.
        if (bean.jumpType >= 2 && bean.jumpType <= 5) {
            intentBrowser(context, String.valueOf(bean.jumpType), bean.jumpUrl);
        } else {
            UserAccountMgr.getInstance().createPopWindow(bean.jumpUrl);
        }
    }

    /**
     * 跳转原生页面: appUrl is the page's uri, appParameter goes with it as the extra
     * "appParameter"; with appBrowser the page opens in the browser instead.
     */
    public static void toAndroidPage(Context context, String appUrl, String appParameter, boolean appBrowser) {
        if (appBrowser) {
            // The browser path always passes type "2".
            intentBrowser(context, "2", appUrl);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
            intent.putExtra("appParameter", appParameter);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the LDQ store app for the game, passing the store's game id as "gameId" (the same
     * extra as its authorised login).
     */
    public static void jumpLdqGameDetailsPage(Context context, long storeGameId) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(LDQ_PACKAGE);
        // null when the package is not installed, and nothing opens.
        if (intent == null) {
            return;
        }
        // The id goes as a string extra, not a long.
        intent.putExtra("gameId", storeGameId + "");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /* ------------------------------------ text ------------------------------------ */

    public static boolean isEmptyString(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Whole number, optionally negative: "600" and "-5" pass, "6.00", "" and null do not.
     */
    public static boolean isInteger(String str) {
        // Without a Unicode flag \d matches only 0 to 9, and a leading "+" does not pass.
        return str != null && str.matches("-?\\d+");
    }

    public static boolean containsNumber(String str) {
        // matches needs the whole string to match, and . stops at line breaks, so the check is
        // meant for one-line text.
        return str != null && str.matches(".*\\d.*");
    }

    public static boolean containsLetter(String str) {
        return str != null && str.matches(".*[a-zA-Z].*");
    }

    /**
     * 138****5678: the middle four digits of the mobile number are hidden.
     */
    public static String getHidePhone(String phone) {
        // The first run of eleven digits is masked. With fewer digits the string comes back
        // unchanged.
        return phone.replaceFirst("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }

    /**
     * The birthday in an id card number as yyyy-MM-dd: digits 7-14 of the 18-digit number, or
     * 19 + digits 7-12 of the old 15-digit one; "" for anything else.
     */
    public static String getIdCordDate(String idCard) {
        if (idCard == null) {
            return "";
        }
        if (idCard.length() == 18) {
            // Example: "xxxxxx19900307xxxx" gives "1990-03-07".
            return idCard.substring(6, 10) + "-" + idCard.substring(10, 12) + "-" + idCard.substring(12, 14);
        }
        if (idCard.length() == 15) {
            // The 15-digit form holds a two-digit year, so "19" is put in front.
            return "19" + idCard.substring(6, 8) + "-" + idCard.substring(8, 10) + "-" + idCard.substring(10, 12);
        }
        return "";
    }

    /**
     * A password for a new quick account, following the registration rule (see
     * getRandomUserNameOrPassword).
     */
    public static String getPassword() {
        return getRandomUserNameOrPassword();
    }

    /**
     * Eight random lower-case letters and digits, a letter first and a digit last, so it passes the
     * registration rule: not all digits, with a digit and a letter, at least 8 characters.
     */
    public static String getRandomUserNameOrPassword() {
        StringBuilder sb = new StringBuilder();
        // nextInt(26) picks one of the letters only.
        sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(26)));
        // Six more characters from all 36, for a length of 8.
        for (int i = 0; i < 6; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        // 26 + nextInt(10) picks one of the digits only, so the last character is always a digit.
        sb.append(RANDOM_CHARS.charAt(26 + RANDOM.nextInt(10)));
        return sb.toString();
    }

    /**
     * A byte count for display: 512B, 1.50KB, 23.41MB, 1.20GB.
     */
    public static String getDataSize(long size) {
        if (size < 1024) {
            // Below 1,024, including negative sizes, the raw number is shown in B.
            return size + "B";
        } else if (size < 1024 * 1024) {
            // Example: 1,536 gives 1.5, shown as "1.50KB"; Locale.US keeps the point as the
            // decimal mark.
            return String.format(Locale.US, "%.2fKB", size / 1024f);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / (1024f * 1024));
        }
        // 1024 * 1024 * 1024 still fits in an int, so the comparison above does not overflow.
        return String.format(Locale.US, "%.2fGB", size / (1024f * 1024 * 1024));
    }

    /**
     * The local day of a time, counted from 1970-01-01: two times of one day give the same number,
     * the next day one more.
     */
    public static long getDate(long millis) {
        // Example at UTC+8 with an offset of 28,800,000: 16:00 UTC on 1970-01-01, 57,600,000 ms,
        // plus the offset gives 86,400,000, which is day 1, the local next day.
        return (millis + TimeZone.getDefault().getOffset(millis)) / (24 * 60 * 60 * 1000L);
    }

    /**
     * Shows text with its first highlight in the SDK's blue.
     */
    public static void stringColorStyle(TextView textView, String highlight, String text) {
        SpannableString spannable = new SpannableString(text);
        // Only the first occurrence is coloured, and text without the highlight is shown plain.
        int start = text.indexOf(highlight);
        if (start >= 0) {
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#499DFF")), start,
                    start + highlight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannable);
    }

    /* ------------------------------------ clicks ------------------------------------ */

    /**
     * True when the click may go on: the last allowed click was at least a second ago. A repeat
     * within the second gives false.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        // Example: clicks at 5,000, 5,600 and 6,100 ms. The first is allowed, the second is
        // refused at 600 ms, and the third is allowed at 1,100 ms after the first, since a refused
        // click does not move the mark.
        if (sLastClickTime != 0 && now - sLastClickTime < CLICK_INTERVAL) {
            return false;
        }
        sLastClickTime = now;
        return true;
    }
}
