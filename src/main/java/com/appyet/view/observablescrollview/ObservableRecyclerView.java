/*
 * Passes each touch event to its DragTracker ahead of the RecyclerView's own dispatch, so the
 * callbacks follow the full gesture whichever child handles it. While callbacks is null, the
 * tracker ignores the events.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that tells its callbacks how the user drags it. */
public class ObservableRecyclerView extends RecyclerView {

    public ObservableScrollViewCallbacks callbacks;
    public final DragTracker dragTracker = new DragTracker();

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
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
