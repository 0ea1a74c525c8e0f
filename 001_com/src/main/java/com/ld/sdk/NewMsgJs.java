/*
 * Provides the bridge object whose JavascriptInterface methods the SDK's message web page calls.
 * Window actions are posted to UserAccountMgr's handler rather than run directly, because WebView
 * bridge calls arrive on a background thread. The remaining methods answer synchronously. They
 * return signing results from AccountApiImpl, session and device details as JSON, and string
 * preferences stored under caller-chosen keys.
 */
package com.ld.sdk;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.common.tools.pref.UserPreference;
import com.ld.sdk.common.util.LdUtils;

import org.json.JSONObject;

public class NewMsgJs {

    private Context mContext;

    public NewMsgJs(Context context) {
        this.mContext = context;
    }

    @JavascriptInterface
    public void closeWindow(){
        UserAccountMgr.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                UserAccountMgr.getInstance().unInitMsgWebView();
            }
        });
    }

    @JavascriptInterface
    public void showWindow(final boolean isBackKeyCloseWindow){
        // The view is shown 800 ms after the call; a closeWindow posted to the same handler in the
        // meantime runs first.
        UserAccountMgr.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UserAccountMgr.getInstance().showMsgWebView(isBackKeyCloseWindow);
            }
        }, 800);
    }

    @JavascriptInterface
    public String getSignHeader(String body){
        return AccountApiImpl.getInstance().getSignHeader(body);
    }

    @JavascriptInterface
    public String getSignBody(String bodyStr){
        return AccountApiImpl.getInstance().getSignBody(bodyStr);
    }

    @JavascriptInterface
    public String getUserInfo(){
        try {
            // HTML escaping is disabled so characters such as < and = in session fields stay
            // literal in the JSON text.
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            // The session is serialized and reparsed as a JSONObject so game, channel, device and
            // screen fields can be appended. If there is no session, toJson yields the text null,
            // the parse throws and an empty string is returned.
            String json = gson.toJson(AccountApiImpl.getInstance().getCurSession());
            JSONObject jsonObject = new JSONObject(json);
            jsonObject.put("gameId",AccountApiImpl.getInstance().getGameId());
            jsonObject.put("channelId", AccountApiImpl.getInstance().getChannelId());
            jsonObject.put("sunChannelId", AccountApiImpl.getInstance().getSunChannelId());
            jsonObject.put("gameName", LdUtils.getAppName(mContext));
            jsonObject.put("isLdPlayer", LdUtils.isLdPlayer());
            jsonObject.put("sdkVersionName", "2.5.40");
            jsonObject.put("sdkVersionCode","2540");
            jsonObject.put("androidVersionCode",Build.VERSION.SDK_INT);
            jsonObject.put("androidVersionName",Build.VERSION.RELEASE);
            jsonObject.put("phoneModel",Build.MODEL);
            jsonObject.put("phoneBrand",Build.MANUFACTURER);
            jsonObject.put("screenWidth",UserAccountMgr.getInstance().getWidthPixels());
            jsonObject.put("screenHeight",UserAccountMgr.getInstance().getHeightPixels());
            return jsonObject.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    @JavascriptInterface
    public void saveLocalData(String key,String value){
        UserPreference.getUserPreference().setPrefString(mContext,key,value);
    }

    @JavascriptInterface
    public String getLocalData(String key){
        // A missing key yields an empty string rather than null.
        return UserPreference.getUserPreference().getPrefString(mContext, key, "");
    }

    @JavascriptInterface
    public void jumpPage(String appUrl, String appParameter,boolean appBrowser) {
        LdUtils.toAndroidPage(mContext, appUrl, appParameter,appBrowser);
    }

    @JavascriptInterface
    public boolean isInstallApp(){
        // On LdPlayer this always reports true; elsewhere it is true only when
        // LdUtils.getVersionCode returns a nonzero code.
        if (LdUtils.isLdPlayer()) {
            return true;
        } else {
            return LdUtils.getVersionCode(mContext)!=0;
        }
    }

    @JavascriptInterface
    public void jumpUserCenter(final String type){
        // Posted like closeWindow, so the pop window is created on the handler's thread and not on
        // the bridge thread.
        UserAccountMgr.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                UserAccountMgr.getInstance().createPopWindow(type);
            }
        });
    }

}
