/*
 * Builds the scan-code login page from the ld_scan_code_login layout and shows a QR code made of a
 * JSON object holding the store game id and the package name. Both buttons share the caller's
 * click listener, which tells them apart by their tags. getLoginQrcode draws the QR bitmap and
 * isCurrentPageShow releases it, so the two alternate as the page comes and goes.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.charge.util.QRCodeUtils;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.ResIdManger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码登录页 (page 108). The QR code carries the same request as the LDQ app authorisation (page
 * 107): the store game id and this app's package name. scan_icon sends that authorisation to the
 * LDQ app; its answer comes back to LoginActivityImpl.onActivityResult and logs in as "ldq" while
 * this page is current. switch_login goes back to the login page.
 */
public class ScanCodeLoginView extends BaseStackView {
    private final ImageView mQrcodeImg;

    public ScanCodeLoginView(Activity activity, View.OnClickListener listener) {
        super(activity, "ld_scan_code_login");
        mQrcodeImg = ResIdManger.getResViewId(activity, "login_qrcode", contentView);
        View scanIcon = ResIdManger.getResViewId(activity, "scan_icon", contentView);
        // The shared listener reads this tag to tell this button from switch_login, which carries
        // 11.
        scanIcon.setTag(107);
        scanIcon.setOnClickListener(listener);
        View switchLogin = ResIdManger.getResViewId(activity, "switch_login", contentView);
        switchLogin.setTag(11);
        switchLogin.setOnClickListener(listener);
    }

    /**
     * Draws the QR code anew; LoginActivityImpl calls it each time the page is shown.
     */
    public void getLoginQrcode() {
        Context context = contentView.getContext();
        JSONObject content = new JSONObject();
        try {
            // Appending an empty string turns the id into text, so the JSON always holds it as a
            // string, e.g. "gameId":"123".
            content.put("gameId", AccountApiImpl.getInstance().getInitResult().ldStoreGameId + "");
            content.put("packageName", context.getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 150 dp in pixels, used for both width and height: at a density of 2.0 this gives a 300
        // by 300 bitmap.
        int size = LdUtils.dip2px(context, 150);
        // createQRCode returns null on failure, which leaves the image empty rather than showing
        // an older code.
        mQrcodeImg.setImageBitmap(QRCodeUtils.createQRCode(content.toString(), size, size, LdUtils.getAppIcon(context)));
    }

    /**
     * Called when the page stops being the current one: the QR code is dropped until the next
     * getLoginQrcode.
     */
    public void isCurrentPageShow() {
        mQrcodeImg.setImageBitmap(null);
    }
}
