package com.ld.sdk.v4;

/**
 * The SDK's PagerAdapter: the support library's (r7), which com.ld.sdk.v4.ViewPager takes.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
