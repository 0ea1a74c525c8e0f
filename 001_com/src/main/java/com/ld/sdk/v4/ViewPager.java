/*
 * Adds no behaviour of its own. The two constructors forward to the support class so the pager can
 * be created in code or inflated from XML with attributes.
 */
package com.ld.sdk.v4;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The SDK's ViewPager: the support library's (r7), under the name the SDK's layouts and classes
 * use. Its state, mFirstLayout among it, lives in the support class.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
