package app.feed.widget;

/** A list whose search view the host may collapse. */
public interface ScrollCallbacks {

    /** The search view collapsed; true when the list handled it. */
    boolean onSearchCollapsed();
}
