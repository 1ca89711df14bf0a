package app.core.common.model;

/** How ForumTopicFragment fills its list: a forum's topics, or the topics that match a search. */
public enum DisplayMode {
    Browse, Search
}
