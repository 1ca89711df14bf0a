package app.feed.model;

import java.util.List;

/** A FeedGroup module's JsonData: the Guids of the feeds it gathers. */
public class FeedGroupModel {
    public List<String> feeds;
}
