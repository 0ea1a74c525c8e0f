/*
 * A title-less dialog with a transparent background that shows a message and an animated image
 * from the ld_loading layout. Callers drive the animation with start and stop around show and
 * dismiss.
 */
package com.ld.sdk.common.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

class MyProgressDialog extends Dialog {

    private AnimationDrawable animationDrawable;
    private TextView mMessage;

    public MyProgressDialog(Context context, float dimAmount) {
        super(context);
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogWindow.setDimAmount(dimAmount);
        }
        // Must come before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Layout and view ids are obtained from ResIdManger by type and name strings.
        final View view = LayoutInflater.from(context).inflate(ResIdManger.getResId(context, "layout", "ld_loading"), null);
        mMessage = view.findViewById(ResIdManger.getResId(context, "id", "kkk_loading_message"));
        ImageView loadingImg = view.findViewById(ResIdManger.getResId(context, "id", "kkk_loading_img"));
        // The image's drawable must be an AnimationDrawable, or this cast throws and the dialog is
        // never built.
        animationDrawable = (AnimationDrawable) loadingImg.getDrawable();
        setContentView(view);
    }

    void setMessage(String msg) {
        mMessage.setText(msg);
    }

    /**
     * The isRunning guard makes repeated start calls harmless; stop is guarded the same way, so
     * calling it on dismiss after a failed show does nothing extra.
     */
    void startAnimation() {
        if (null != animationDrawable && !animationDrawable.isRunning()) {
            animationDrawable.start();
        }

    }

    void stopAnimation() {
        if (null != animationDrawable && animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
    }
}
