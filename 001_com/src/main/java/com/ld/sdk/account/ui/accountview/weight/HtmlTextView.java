/*
 * TextView that renders an HTML string with remote images: setHtmlText parses it after a delay
 * through a fresh PicassoImageGetter, whose loads later refresh the text, and detaching the view
 * cancels those loads.
 */
package com.ld.sdk.account.ui.accountview.weight;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtmlTextView extends TextView {
    private PicassoImageGetter imageGetter;

    public HtmlTextView(Context context) {super(context);}

    public HtmlTextView(Context context, AttributeSet attrs) {super(context, attrs);}

    public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {super(context, attrs, defStyleAttr);}

    public void setHtmlText(final String html) {
        // 延迟 120ms 后解析并设置 HTML
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Detached within the delay: parse once the view is attached again.
                if (!isAttachedToWindow()) {
                    postDelayed(this, 120);
                    return;
                }
                // Each run replaces the getter, so clearImages and resetImages act only on the
                // images of the most recently parsed HTML.
                imageGetter = new PicassoImageGetter(getContext(), HtmlTextView.this);

                Spanned spanned = Html.fromHtml(
                        html,
                        imageGetter,
                        null);


                setText(spanned);
            }
        }, 120);
    }

    public void clearImages() {
        if (imageGetter != null) {
            imageGetter.clearTargets();
        }
    }

    /**
     * Re-sets the current text on the main thread so the image spans are laid out again.
     */
    public void resetImages() {
        if (imageGetter != null) {
            imageGetter.resetTargets();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels pending image requests so their callbacks stop refreshing a view that is no
        // longer on screen.
        clearImages();
    }
}
