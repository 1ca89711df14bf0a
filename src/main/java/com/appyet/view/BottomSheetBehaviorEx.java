package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** The behavior of MainActivity's bottom sheet (bottom_sheet_frame), whose callbacks the lists add and remove. */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {

    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
