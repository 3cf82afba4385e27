package com.utils;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * An EditText that keeps its text within getMaxLines() lines. An edit that would need more lines
 * is undone; text that is still too long is cut after the last allowed line.
 */
public class LimitedEditText extends AppCompatEditText {
    private boolean limiting = false;
    private int changeStart;
    private int changeCount;
    private CharSequence replaced;

    public LimitedEditText(Context context) {
        super(context);
        init();
    }

    public LimitedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LimitedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!limiting) replaced = s.subSequence(start, start + count).toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!limiting) {
                    changeStart = start;
                    changeCount = count;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (limiting || !tooManyLines()) return;
                limiting = true;
                // Undo the edit; the layout follows the text at once.
                if (changeStart + changeCount <= s.length()) {
                    s.replace(changeStart, changeStart + changeCount, replaced);
                }
                if (tooManyLines()) {
                    int end = getLayout().getLineEnd(getMaxLines() - 1);
                    if (end > 0 && s.charAt(end - 1) == '\n') end--;
                    s.delete(end, s.length());
                }
                limiting = false;
            }
        });
    }

    /**
     * Lines are known only once the view has a layout.
     */
    private boolean tooManyLines() {
        Layout layout = getLayout();
        return layout != null && getMaxLines() > 0 && layout.getLineCount() > getMaxLines();
    }
}
