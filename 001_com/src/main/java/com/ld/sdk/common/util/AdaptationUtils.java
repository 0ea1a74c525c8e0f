/*
 * Sizes a dialog's root LinearLayout from the screen's pixel size and orientation, then writes the
 * new width and height back into its layout params. In landscape, width and height are the screen
 * size divided by the given parts. In portrait, width is 80% of the screen and height is half of
 * it, unless heightPart is zero.
 */
package com.ld.sdk.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * @des 适配，主要针对手机或者平板的适配
 */

public class AdaptationUtils {

    //消息弹窗
    public static void setMsgDialogWH(Context context, LinearLayout lin){
        // Landscape example on a 1920×1080 screen: width = (int)(1920 / 2.3) = 834, height =
        // (int)(1080 / 1.4) = 771.
        setDialogWH(context, lin, 2.3F, 1.4F);
    }
    //会员弹窗
    public static void setVipDialogWH(Context context, LinearLayout lin){
        // A heightPart of 0F means WRAP_CONTENT height in either orientation.
        setDialogWH(context, lin, 3.2F, 0F);
    }
    //退出弹窗
    public static void setExitDialogWH(Context context, LinearLayout lin){
        setDialogWH(context, lin, 3F, 0F);
    }

    /** widthPart    linearLayout的宽度为  宽/widthPart=真实宽度
     * heightPart    linearLayout的高度为  高/heightPart=真实高度
     * */
    private static void setDialogWH(Context context, LinearLayout lin, float widthPart, float heightPart){
        Configuration configuration = context.getResources().getConfiguration(); //获取设置的配置信息

        // The layout must already have FrameLayout.LayoutParams. Params of any other type cause a
        // ClassCastException here.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) lin.getLayoutParams();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidthPixels = displayMetrics.widthPixels;
        int screenHeightPixels = displayMetrics.heightPixels;

        int orientation = configuration.orientation; //获取屏幕方向
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏,自适应
            layoutParams.width = widthPart == 0F ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (screenWidthPixels / widthPart);
            layoutParams.height = heightPart == 0F ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (screenHeightPixels / heightPart);
        } else {
            //竖屏
            layoutParams.width = screenWidthPixels * 8 / 10;
            layoutParams.height = heightPart == 0F ? ViewGroup.LayoutParams.WRAP_CONTENT : screenHeightPixels / 2;
        }
        // Setting the params again is what makes the new size take effect on the next layout.
        lin.setLayoutParams(layoutParams);
    }
}
