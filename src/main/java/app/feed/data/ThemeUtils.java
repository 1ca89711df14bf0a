package app.feed.data;

import android.app.Activity;

import com.appyet.context.ApplicationContext;

import app.core.util.ColorUtils;

public class ThemeUtils {

    /** Gives the activity's status bar the theme's action bar colour. */
    public static void apply(Activity activity) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        activity.getWindow().setStatusBarColor(ColorUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor));
    }
}
