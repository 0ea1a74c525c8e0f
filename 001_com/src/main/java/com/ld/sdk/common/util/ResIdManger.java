/*
 * Looks up the SDK's resource ids, layouts, views, drawables and dimensions by name, mostly by
 * passing straight through to LdUtils. Only getResDimen does its own work: it gets the id from
 * getResId, reads the pixel dimension and converts it back to dp.
 */
package com.ld.sdk.common.util;

import android.content.Context;
import android.view.View;

import com.ld.sdk.account.utils.LdUtils;

/**
 * Finds the SDK's resources by name in the host package. The lookups are those of
 * account.utils.LdUtils, which this class hands on to.
 */
public class ResIdManger {

    public static int getResId(Context context, String type, String resName) {
        return LdUtils.getResId(context, type, resName);
    }

    public static View getResLayout(Context context, String resName) {
        return LdUtils.getResLayout(context, resName);
    }

    /**
     * The view with the given id name under contentView, typed as the caller assigns it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T getResViewId(Context context, String resName, View contentView) {
        // The cast is unchecked. Because T erases to View, a caller that assigns the result to the
        // wrong View subclass gets the ClassCastException at its own assignment, not here.
        return (T) LdUtils.getResViewId(context, resName, contentView);
    }

    public static int getResDrawable(Context context, String resName) {
        return LdUtils.getResDrawable(context, resName);
    }

    /**
     * The dimension's value in dp, unscaled: ld_dp_10 gives 10 on every screen. Callers scale it
     * themselves (dip2px) or use it as is.
     */
    public static int getResDimen(Context context, String resName) {
        // getDimension returns pixels already scaled by density, so pxToDp undoes the scaling: at
        // density 3, ld_dp_10 reads as 30px and comes back as 10.
        return LdUtils.pxToDp(context, context.getResources().getDimension(getResId(context, "dimen", resName)));
    }

    /**
     * The dimension in pixels for this screen: ld_dp_40 gives 120 at density 3.
     */
    public static int getResDimenDp(Context context, String resName) {
        return LdUtils.getResDimen(context, resName);
    }
}
