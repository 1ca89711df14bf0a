package app.core.helper;

import android.content.Context;
import android.text.Html;

public class TextFormatter {

    /** Names come from feeds and forums with HTML entities and tags; this gives the plain text to show. */
    public static String format(Context context, String text) {
        if (text == null) {
            return "";
        }
        return Html.fromHtml(text).toString().trim();
    }
}
