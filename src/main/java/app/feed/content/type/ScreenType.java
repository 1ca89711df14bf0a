package app.feed.content.type;

/** The screens that the analytics hear of. */
public enum ScreenType {
    FeedArticleView
}
