package app.feed.receiver;

import android.content.Intent;

/** A screen that follows what happens to the articles elsewhere. */
public interface ArticleActionListener {

    /** A sync has finished: the articles may have changed. */
    void onRefreshBroadcast(Intent intent);

    /** The user acted on an article (read, starred …) elsewhere. */
    void onArticleAction();
}
