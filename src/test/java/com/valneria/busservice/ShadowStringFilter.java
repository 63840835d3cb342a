/*
 * Shadows Android's Filter under Robolectric and changes only the type of the constraint before
 * ShadowFilter's own filtering runs.
 */
package com.valneria.busservice;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFilter;

/**
 * Android's Filter hands the typed text on to performFiltering and publishResults as a String;
 * Robolectric's hands on the Editable itself, which BusSearchScreen's filter could not log.
 */
@Implements(Filter.class)
public class ShadowStringFilter extends ShadowFilter {

    @Implementation
    @Override
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        // toString takes a snapshot, so later edits to the field cannot change the text being
        // filtered. A null constraint stays null.
        super.filter(constraint == null ? null : constraint.toString(), listener);
    }
}
