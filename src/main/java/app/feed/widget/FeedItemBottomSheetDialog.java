package app.feed.widget;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** The bottom sheet that holds an article's menu. */
public class FeedItemBottomSheetDialog extends BottomSheetDialog {

    public FeedItemBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
