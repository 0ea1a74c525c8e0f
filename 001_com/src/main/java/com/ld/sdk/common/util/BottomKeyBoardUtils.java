/*
 * Works out how much of the display the navigation bar takes, by comparing the display's full size
 * with the size left to the app and then reading the platform's bar height dimension.
 */
package com.ld.sdk.common.util;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;

public class BottomKeyBoardUtils {

    /**
     * The navigation bar's height in px when the bar takes room from the screen (the usable area
     * is smaller than the whole display), else 0.
     */
    public static int getNavigationBarHeightIfRoom(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        // getRealMetrics counts the whole panel, while getMetrics leaves out system decorations
        // such as the bar.
        display.getRealMetrics(real);
        display.getMetrics(usable);
        if (real.heightPixels == usable.heightPixels && real.widthPixels == usable.widthPixels) {
            return 0;
        }
        Resources resources = activity.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier gives 0 when the platform has no such dimension, and 0 is then returned.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
