/*
 * Holds the MetadataTheme read from metadata.json and lets screens ask whether it is dark and
 * paint snackbars with ActionBarBgColor.
 */
package com.appyet.manager;

import android.widget.TextView;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

import app.core.util.ColorUtils;

/** The theme that metadata.json configures. */
public class ThemeManager {

    public final MetadataTheme theme;

    public ThemeManager(MetadataTheme theme) {
        this.theme = theme;
    }

    public boolean isDarkTheme() {
        return theme.IsDark;
    }

    public MetadataTheme getTheme() {
        return theme;
    }

    /** Gives a snackbar the action bar's colour, with text that contrasts with it. */
    public void applyTheme(Snackbar snackbar) {
        int background = ColorUtils.parseColor(theme.ActionBarBgColor);
        snackbar.getView().setBackgroundColor(background);
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        // The message text and the action both get the colour ColorUtils.contrastColor picks for
        // that background; the text view is found by the Material library's own snackbar_text id.
        text.setTextColor(ColorUtils.contrastColor(background));
        snackbar.setActionTextColor(ColorUtils.contrastColor(background));
    }
}
