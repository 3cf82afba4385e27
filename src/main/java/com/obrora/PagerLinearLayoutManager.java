package com.obrora;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A vertical list whose items are each exactly as tall as the list, one page per item. Snapping
 * to a page is left to a PagerSnapHelper.
 */
public class PagerLinearLayoutManager extends LinearLayoutManager {

    public PagerLinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        int pageHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (pageHeight > 0) {
            lp.height = pageHeight;
        }
        return super.checkLayoutParams(lp);
    }
}
