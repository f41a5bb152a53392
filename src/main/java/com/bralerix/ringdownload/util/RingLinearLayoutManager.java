/*
 * Passes only the context to LinearLayoutManager, which lays rows out vertically, top to bottom,
 * by default.
 */
package com.bralerix.ringdownload.util;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The vertical layout of the ring lists.
 */
public class RingLinearLayoutManager extends LinearLayoutManager {

    public RingLinearLayoutManager(Context context) {
        super(context);
    }
}
