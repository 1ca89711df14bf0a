package com.appyet.view.observablescrollview;

/** Which way the user dragged the content: UP when the finger moved up, DOWN when it moved down. */
public enum ScrollState {
    STOP, UP, DOWN
}
