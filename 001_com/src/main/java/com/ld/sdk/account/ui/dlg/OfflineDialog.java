/*
 * Builds a one-button offline notice for two cases: today's play time has run out, or the user was
 * forced offline. The time-limit text adds a real-name verification prompt when the current
 * session lacks a real name. The forced text uses the given description or a default. It then
 * turns the phrase for contacting customer service into a link that opens the feedback URL from
 * the init result in a browser.
 */
package com.ld.sdk.account.ui.dlg;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.result.InitResult;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.common.util.LdUtils;

/**
 * 下线通知弹窗: 强制下线, 或今日已超过游玩时间
 */
public class OfflineDialog extends BaseDialog {

    public OfflineDialog(Context context, boolean isForcedOffline, String desc) {
        super(context);
        setupContent(context, isForcedOffline, desc);
    }

    private void setupContent(Context context, boolean isForceOffline, String desc) {
        setText("下线通知", "确定", "");
        hideCloseImg();
        setCanceledOnTouchOutside(false);

        if (!isForceOffline) {
            String message = "今日已超过游玩时间";
            Session curSession = AccountApiImpl.getInstance().getCurSession();
            // The prompt is added only when a session exists and its realName is null; with no
            // session the base message is shown alone.
            if (curSession != null && curSession.realName == null) {
                message += "，请重新登录完成实名认证";
            }
            setDescCenter();
            mDescTv.setText(message);
        } else {
            // A null or empty desc falls back to the default text.
            String content = desc == null || desc.isEmpty() ? "你已被强制下线，请重新登录" : desc;
            mDescTv.setText(content);
            setDescCenter();
            // This must run after setText because it reads the text back from the view.
            linkCustomerService(context, mDescTv);
        }
    }

    /**
     * 高亮 "联系客服" 四个字, 点击后用浏览器打开客服反馈链接
     */
    private void linkCustomerService(final Context context, TextView textView) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // 消除触摸时的灰色
        textView.setHighlightColor(Color.TRANSPARENT);

        String desc = textView.getText().toString();
        final String match = "联系客服";
        int start = desc.indexOf(match);
        // If the phrase is absent, the text stays plain; the default forced-offline text, for
        // example, does not contain it.
        if (start < 0) {
            return;
        }

        SpannableString spannableString = new SpannableString(desc);
        // For example, in "请联系客服" the match starts at 1 and the exclusive end is 5, so both spans
        // cover exactly the four characters.
        int endIndex = start + match.length();
        ForegroundColorSpan colorSpan;
        colorSpan = new ForegroundColorSpan(Color.BLACK);
        spannableString.setSpan(colorSpan, start, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                InitResult initResult = AccountApiImpl.getInstance().getInitResult();
                // A click does nothing if the init result or its feedback URL is missing.
                if (initResult != null && initResult.feedbackUrl != null) {
                    LdUtils.intentBrowser(context, "2", initResult.feedbackUrl);
                }
            }
        };
        spannableString.setSpan(clickableSpan, start, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
    }
}
