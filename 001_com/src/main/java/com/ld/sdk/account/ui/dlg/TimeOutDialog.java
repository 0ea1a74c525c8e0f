/*
 * Builds an offline notice, either for exceeding today's play time or for a forced logout. The
 * constructor prepares the text but does not show the dialog. In the forced case the given or
 * default message is scanned for "联系客服" (contact customer service), which becomes a tappable link
 * to the feedback URL from the init result.
 */
package com.ld.sdk.account.ui.dlg;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.result.InitResult;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.common.util.LdUtils;

public class TimeOutDialog extends BaseDialog{

    public TimeOutDialog(Context context, boolean isForceOffline, String desc) {
        super(context);
        initView(context, isForceOffline, desc);
    }

    private void initView(Context context, boolean isForceOffline, String desc) {
        setText("下线通知", "确定", "");
        hideCloseImg();
        setCanceledOnTouchOutside(false);
        if (!isForceOffline) { //游戏时间超时
            Session curSession = AccountApiImpl.getInstance().getCurSession();
            String game_time_msg = "今日已超过游玩时间";
            // A session whose realName is null also gets a prompt to log in again and finish
            // real-name verification; with no session the plain message is kept.
            if (null != curSession && null == curSession.realName) {
                game_time_msg = "今日已超过游玩时间，请重新登录完成实名认证";
            }

            setDescCenter();
            mDescTv.setText(game_time_msg);
        } else { // 强制退出
            if (desc == null || desc.isEmpty()) {
                desc = "你已被强制下线，请重新登录";
            }
            mDescTv.setText(desc);
            setDescCenter();
            // Called after setText so it can read the final message back from the view.
            setOnClick(context,mDescTv); //处理富文本

        }
    }

    private void setOnClick(Context context,TextView descView){
        // LinkMovementMethod routes taps to the ClickableSpan; without it the span does not
        // respond.
        descView.setMovementMethod(LinkMovementMethod.getInstance());
        // Transparent, so tapping the link leaves no highlight.
        descView.setHighlightColor(Color.TRANSPARENT);
        String content = descView.getText().toString();
        int index = content.indexOf("联系客服");
        // A message without the phrase stays plain text.
        if (index < 0) {
            return;
        }
        SpannableString spannableString = new SpannableString(content);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLACK);
        // 4 is the length of "联系客服", and only its first occurrence is styled: in "如有疑问请联系客服" the
        // index is 5, so the span covers 5 to 9.
        spannableString.setSpan(colorSpan, index, index + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                       InitResult result = AccountApiImpl.getInstance().getInitResult();

                       // A tap does nothing until an init result with a feedback URL is available.
                       if (result != null && result.feedbackUrl != null) {
                           LdUtils.intentBrowser(context, "2", result.feedbackUrl);
                       }
            }
        }, index, index + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        descView.setText(spannableString);
    }

    /**
     * Draws the text in the paint's link color with the underline turned off.
     */
    static class NoUnderlineSpan extends UnderlineSpan {

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }
    }
}
