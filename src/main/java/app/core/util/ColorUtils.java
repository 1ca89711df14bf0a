package app.core.util;

import android.graphics.Color;

public class ColorUtils {

    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /** White on dark colours, black on light ones (by the colour's perceived brightness). */
    public static int contrastColor(int color) {
        double brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000.0;
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }

    public static int parseContrastColor(String color) {
        return contrastColor(parseColor(color));
    }
}
