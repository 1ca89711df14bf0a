package app.feed.parser;

import com.appyet.data.Feed;

public class ParseResult {

    public enum Status {
        Success, Failed, NoChange
    }

    public final Status status;
    public final Feed feed;

    public ParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    /** The feed that was parsed, with its items; null unless Success. */
    public Feed getFeed() {
        return feed;
    }
}
