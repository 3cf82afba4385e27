/*
 * Reads pixel measurements through mChildOfContent: the status bar and navigation bar heights from
 * the platform's dimension resources, and the height of the window's visible display frame. That
 * field must hold an attached view before any of the three readers runs. assistActivity builds an
 * instance and keeps no reference to it.
 */
package com.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

public class AndroidFullscreenUIHelper {
    private View mChildOfContent;
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    public static void assistActivity(Activity activity) {
        new AndroidFullscreenUIHelper(activity);
    }

    private AndroidFullscreenUIHelper(Activity activity) {
    }

    private void possiblyResizeChildOfContent() {
    }

    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = mChildOfContent.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform defines no such dimension, so the height then
        // stays 0.
        if (resourceId > 0) {
            result = mChildOfContent.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private int getNavigationBarHeight() {
        int result = 0;
        int resourceId = mChildOfContent.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mChildOfContent.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // A visible frame from top 63 to bottom 1200 gives a usable height of 1137.
        return r.bottom - r.top;
    }
}
