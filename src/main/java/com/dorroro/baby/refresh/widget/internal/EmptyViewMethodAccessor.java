/*
 * Declares two setters for an empty-state view, one public and one internal.
 */
package com.dorroro.baby.refresh.widget.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {

    void setEmptyView(View emptyView);

    void setEmptyViewInternal(View emptyView);

}
