/*
 * Hands every touch event to its DragTracker before normal dispatch, so the callbacks hear the
 * whole gesture even when a row consumes it. Until setScrollViewCallbacks gets a non-null value,
 * the tracker does nothing.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/** A ListView that tells its callbacks how the user drags it. */
public class ObservableListView extends ListView {

    public ObservableScrollViewCallbacks callbacks;
    public final DragTracker dragTracker = new DragTracker();

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        dragTracker.onTouch(ev, callbacks);
        return super.dispatchTouchEvent(ev);
    }
}
