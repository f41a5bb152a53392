/*
 * Adds nothing to RadioButton; it only passes the context and layout attributes to the superclass.
 */
package com.bralerix.ringdownload.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A tab of the bottom bar.
 */
public class TabRadioButton extends RadioButton {

    public TabRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
