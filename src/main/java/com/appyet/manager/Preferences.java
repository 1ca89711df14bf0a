/*
 * Reads five values from the private "preferences" file into fields when built, and the getters
 * return those fields. Only setHideRead and setSortOrder write back, updating field and file
 * together. A value written straight through prefs reaches the fields only when load runs again.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's reading preferences, kept in SharedPreferences. */
public class Preferences {

    public final SharedPreferences prefs;
    public boolean hideRead;
    /** An index into R.array.sortarticleby_entries. */
    public int sortOrder;
    public String defaultLayout;
    public boolean markUnreadOnStar;
    public boolean confirmMarkAllRead;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        load();
    }

    public void load() {
        hideRead = prefs.getBoolean("HideRead", false);
        sortOrder = prefs.getInt("SortOrder", 0);
        // With nothing stored, the layout is "LIST" and confirmation of mark-all-read is on; the
        // other flags start false and the sort index starts at 0.
        defaultLayout = prefs.getString("DefaultLayout", "LIST");
        markUnreadOnStar = prefs.getBoolean("MarkUnreadOnStar", false);
        confirmMarkAllRead = prefs.getBoolean("ConfirmMarkAllRead", true);
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        prefs.edit().putInt("SortOrder", sortOrder).apply();
    }

    public String getDefaultLayout() {
        return defaultLayout;
    }

    public boolean isMarkUnreadOnStar() {
        return markUnreadOnStar;
    }

    public boolean isConfirmMarkAllRead() {
        return confirmMarkAllRead;
    }
}
