/*
 * Turns a gesture's touch events into callback calls: a down records y, each move reports the
 * distance from it, and an up or cancel reports the direction. With no callbacks, events are
 * ignored.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/** Tells a list's callbacks how the user drags it: UP when the finger moved up, DOWN when down. */
public class DragTracker {

    public float downY;
    public boolean dragging;

    public void onTouch(MotionEvent ev, ObservableScrollViewCallbacks callbacks) {
        if (callbacks == null) {
            return;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_MOVE:
                // scrollY is positive when the finger moved up: a down at y=400 and a move to 350
                // give 50. firstScroll is true only on the first move after a down.
                callbacks.onScrollChanged((int) (downY - ev.getY()), !dragging, true);
                dragging = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float dy = ev.getY() - downY;
                callbacks.onUpOrCancelMotionEvent(dy < 0 ? ScrollState.UP : dy > 0 ? ScrollState.DOWN : ScrollState.STOP);
                break;
        }
    }
}
