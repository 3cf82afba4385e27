/*
 * Every value change, whether from setValue, from clamping in setMin/setMax or from a drag, passes
 * through changeValue, which clamps to [min, max], redraws and notifies only when the value really
 * moves. A touch picks the nearest thumb; each move turns x into a stepped value with valueAt, and
 * drag bounds that thumb by its neighbours, so dragging never reorders thumbs. The fields dragged
 * and picking carry one gesture from ACTION_DOWN to ACTION_UP. positionOf and valueAt map between
 * values and pixels over the padded track.
 */
package com.obrora.multislider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.casualhookup.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal slider with one or more thumbs on one track. The number of thumbs comes from the
 * XML attribute thumbNumber (default 1). Dragging a thumb moves it in steps between its
 * neighbours and reports each new value to the OnThumbValueChangeListener.
 */
public class MultiSlider extends View {
    /**
     * Thumbs in track order; the index given to the listener is the position in this list.
     */
    private final List<Thumb> thumbs = new ArrayList<>();
    private int min = 0;
    private int max = 100;
    private int step = 1;
    private OnThumbValueChangeListener listener;
    private Thumb dragged;
    /**
     * True from ACTION_DOWN until the first value-changing drag, while a thumb stacked on others
     * may still be swapped for a neighbour.
     */
    private boolean picking;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Ten dp in pixels; the track is inset by it at both ends so a thumb at min or max stays
     * inside the padding.
     */
    private final float thumbRadius;

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    /**
     * One thumb; its value stays within the slider's min and max.
     */
    public class Thumb {
        private int value;

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            changeValue(this, value);
        }
    }

    public MultiSlider(Context context) {
        this(context, null);
    }

    public MultiSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiSlider, defStyleAttr, 0);
        // At least one thumb even for 0 or a negative attribute, so onDraw's first and last thumb
        // always exist.
        int count = Math.max(1, a.getInt(R.styleable.MultiSlider_thumbNumber, 1));
        a.recycle();
        for (int i = 0; i < count; i++) {
            thumbs.add(new Thumb());
        }

        // Drawn in the theme's accent colour.
        TypedValue accent = new TypedValue();
        int color = Color.RED;
        // Only a resolved colour value is used; an attribute of any other type keeps the red
        // fallback.
        if (context.getTheme().resolveAttribute(R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            color = accent.data;
        }
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(2 * density);
        rangePaint.setColor(color);
        rangePaint.setStrokeWidth(2 * density);
        thumbPaint.setColor(color);
    }

    public void setMin(int min) {
        this.min = min;
        // If min ends up above max, every thumb lands on min: min 50, max 40, value 45 gives
        // min(40, 45) = 40, then max(50, 40) = 50.
        clampThumbs();
    }

    public void setMax(int max) {
        this.max = max;
        clampThumbs();
    }

    public void setStep(int step) {
        // valueAt divides by step, so it is kept at least 1; values already set are not
        // re-snapped.
        this.step = Math.max(1, step);
    }

    public Thumb getThumb(int index) {
        return thumbs.get(index);
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        this.listener = listener;
    }

    private void clampThumbs() {
        for (Thumb thumb : thumbs) {
            // Thumbs already in range are untouched; each one pulled in is reported to the
            // listener.
            changeValue(thumb, thumb.value);
        }
    }

    private void changeValue(Thumb thumb, int value) {
        value = Math.max(min, Math.min(max, value));
        // Same value means no redraw and no listener call, so a move that stays on one step fires
        // nothing.
        if (value == thumb.value) return;
        thumb.value = value;
        invalidate();
        if (listener != null) {
            listener.onValueChanged(this, thumb, thumbs.indexOf(thumb), value);
        }
    }

    private float trackStart() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackWidth() {
        // At least one pixel, so positionOf and valueAt never divide by zero before layout gives a
        // width.
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius);
    }

    private float positionOf(int value) {
        // Example: min 0, max 100, track starting at 20 px and 200 px wide puts value 25 at 20 +
        // 25 * 200 / 100 = 70; with max equal to min every thumb sits at the start.
        return trackStart() + (max > min ? (value - min) * trackWidth() / (max - min) : 0);
    }

    private int valueAt(float x) {
        float fraction = Math.max(0, Math.min(1, (x - trackStart()) / trackWidth()));
        // Snaps to min plus a whole number of steps: min 0, max 100, step 10 and fraction 0.34
        // give round(3.4) = 3, so 30; with max 95 a fraction of 1 gives round(9.5) * 10 = 100,
        // which the next line caps to 95.
        int value = min + Math.round(fraction * (max - min) / step) * step;
        return Math.min(max, value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height fits the thumb diameter plus vertical padding; width is whatever the parent
        // offers.
        int height = (int) Math.ceil(2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(trackStart(), y, trackStart() + trackWidth(), y, trackPaint);
        // The chosen range runs from the first thumb (or the start, with one thumb) to the last.
        float from = thumbs.size() > 1 ? positionOf(thumbs.get(0).value) : trackStart();
        // With one thumb the coloured range runs from the track start to that thumb.
        canvas.drawLine(from, y, positionOf(thumbs.get(thumbs.size() - 1).value), y, rangePaint);
        for (Thumb thumb : thumbs) {
            canvas.drawCircle(positionOf(thumb.value), y, thumbRadius, thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = nearestThumb(x);
                picking = true;
                // Stops a scrolling parent from taking over the gesture while a thumb is held.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) drag(valueAt(x));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap without moves still moves the nearest thumb to the tapped step; cancel is
                // treated like up.
                if (dragged != null) drag(valueAt(x));
                dragged = null;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return false;
    }

    /**
     * Nearest thumb to x; among thumbs on the same spot, the last one when x is past them, else
     * the first.
     */
    private Thumb nearestThumb(float x) {
        Thumb nearest = null;
        float best = Float.MAX_VALUE;
        for (Thumb thumb : thumbs) {
            float distance = Math.abs(positionOf(thumb.value) - x);
            // Ties: two thumbs at 120 px and a touch at 130 px pick the later one, which can move
            // right; a touch at 110 px keeps the first, since an equal distance before them does
            // not replace it.
            if (distance < best || (distance == best && x > positionOf(thumb.value))) {
                best = distance;
                nearest = thumb;
            }
        }
        return nearest;
    }

    private void drag(int value) {
        int index = thumbs.indexOf(dragged);
        // Example: values 30, 50, 50, 80 and the thumb at index 1 picked; a drag to 60 would be
        // capped by index 2 at 50, so the second loop hands the drag to index 2, bounded by 80.
        if (picking && value != dragged.value) {
            // Thumbs on the same spot: the one that can move the way the drag starts takes over.
            while (index > 0 && value < dragged.value && thumbs.get(index - 1).value == dragged.value) {
                dragged = thumbs.get(--index);
            }
            while (index < thumbs.size() - 1 && value > dragged.value && thumbs.get(index + 1).value == dragged.value) {
                dragged = thumbs.get(++index);
            }
            picking = false;
        }
        // Neighbours bound the drag, so thumbs may meet but never cross; an end thumb is bounded
        // by min or max.
        int lower = index > 0 ? thumbs.get(index - 1).value : min;
        int upper = index < thumbs.size() - 1 ? thumbs.get(index + 1).value : max;
        changeValue(dragged, Math.max(lower, Math.min(upper, value)));
    }
}
