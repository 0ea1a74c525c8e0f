/*
 * Turns fixed policy titles inside a TextView's text into tappable links. setTextViewColor builds
 * a SpannableString and lets setTitleLink attach a click span and a colour span to each occurrence
 * of each title. It then installs LinkMovementMethod so that taps reach those spans.
 */
package com.ld.sdk.account.ui.accountview.weight;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.ld.sdk.LdSdkManger;
import com.ld.sdk.account.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserAgreement {
    public static void setTextViewColor(TextView textView) {
        // The spans keep the application context, so they do not hold on to the view's context.
        Context context = textView.getContext().getApplicationContext();
        String text = textView.getText().toString();
        SpannableString spannable = new SpannableString(text);
        // A title that is missing from the text simply gets no spans.
        setTitleLink(context, spannable, text, "《用户协议》");
        setTitleLink(context, spannable, text, "《隐私政策》");
        setTitleLink(context, spannable, text, "《儿童个人信息保护规则》");
        setTitleLink(context, spannable, text, "《儿童保护政策》");
        setTitleLink(context, spannable, text, "《第三方信息共享清单》");
        textView.setText(spannable);
        textView.setMovementMethod(LinkMovementMethod.getInstance());//设置可点击
        //重写影响下文本的点击选中效果（长按一个文本的时候就会看到）
        textView.setHighlightColor(context.getResources().getColor(android.R.color.transparent));
    }

    /**
     * title is compiled as a regex, and every occurrence in text gets its own pair of spans.
     */
    private static void setTitleLink(Context context, SpannableString spannable, String text, String title) {
        // The titles contain no regex metacharacters, so they match literally.
        Pattern pattern = Pattern.compile(title);
        Matcher matcher = pattern.matcher(text);
        //添加点击事件
        while (matcher.find()) {
            {
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // Taps that Utils reports as a fast double click are ignored, so one tap
                        // opens one page.
                        if (Utils.isFastDoubleClick()) {
                            return;
                        }
                        // Each title maps to a page code passed to jumpPage. Both children's
                        // titles share code 37, and any title not listed here does nothing.
                        if (title.equals("《用户协议》")) {
                            LdSdkManger.getInstance().jumpPage(context,"", 33);
                        } else if (title.equals("《隐私政策》")) {
                            LdSdkManger.getInstance().jumpPage(context,"", 35);
                        } else if(title.equals("《第三方信息共享清单》")){
                            LdSdkManger.getInstance().jumpPage(context,"", 36);
                        }else if(title.equals("《儿童个人信息保护规则》") ||
                                title.equals("《儿童保护政策》")){
                            LdSdkManger.getInstance().jumpPage(context,"", 37);
                        }
                    }
                }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Covers the same range as the click span, giving the link the fixed blue colour
                // without an underline.
                spannable.setSpan(new NoUnderlineSpan(), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * @类描述: SpannableString无下划线
     **/
    static class NoUnderlineSpan extends UnderlineSpan {

        @Override
        public void updateDrawState(TextPaint tp) {
            // Overrides UnderlineSpan's drawing, so no underline is drawn despite the superclass.
            tp.setColor(Color.parseColor("#499DFF"));// 设置字体颜色
            tp.setUnderlineText(false); // 去除下划线
        }
    }
}
