/*
 * Makes TextView's focus check always answer true. TextView runs a marquee only while focused, so
 * scrolling continues when focus moves elsewhere.
 */
package com.bralerix.ringdownload.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that keeps scrolling its marquee without holding the focus.
 */
public class MarqueeText extends TextView {

    public MarqueeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
