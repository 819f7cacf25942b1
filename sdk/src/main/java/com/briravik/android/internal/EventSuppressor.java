/*
 * Treats a view as ignored when it or any View ancestor carries the heapIgnore_dynamic tag set to
 * Boolean.TRUE; the walk stops at the first parent that is not a View.
 */
package com.briravik.android.internal;

import android.view.View;

import com.briravik.android.R;

public enum EventSuppressor {
    INSTANCE;

    public boolean isSuppressed(View view) {
        Object current = view;
        while (current instanceof View) {
            if (Boolean.TRUE.equals(((View) current).getTag(R.id.heapIgnore_dynamic))) {
                return true;
            }
            current = ((View) current).getParent();
        }
        return false;
    }
}
