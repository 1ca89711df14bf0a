package app.feed.content.type;

/** What an article list shows. */
public enum ModuleType {
    All, Module, Media, FeedGroup, FeedQuery, Search, Download, Preview
}
