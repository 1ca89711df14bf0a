package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
    /** 1: the toolbar's search action; 2: the search bar app_bar_search. */
    public int SearchMode;

    public int getSearchMode() {
        return SearchMode;
    }
}
