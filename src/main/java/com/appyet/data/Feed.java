/*
 * Plain holder for one feed: the columns that Database reads and writes (id, module, Guid, title,
 * link, type, HTTP validators) plus an image link and an item list that Database never stores.
 */
package com.appyet.data;

import java.util.List;

/** A feed: a row of the Feed table, or what a parser read from a feed's link. */
public class Feed {

    /**
     * Stored in the FeedType column by name, so renaming a constant makes valueOf throw on rows
     * that hold the old name.
     */
    public enum FeedTypeEnum {
        RSS, ATOM, RDF
    }

    /**
     * Boxed, so a feed not yet stored can have no id; moduleId is primitive and defaults to 0.
     */
    private Long feedId;
    private long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    private FeedTypeEnum feedType;
    private String eTag;
    private String lastModified;
    /**
     * Database.getFeeds leaves this null; it holds items only when set by whatever code calls
     * setFeedItems.
     */
    private List<FeedItem> feedItems;

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public long getModuleId() {
        return moduleId;
    }

    public void setModuleId(long moduleId) {
        this.moduleId = moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public FeedTypeEnum getFeedType() {
        return feedType;
    }

    public void setFeedType(FeedTypeEnum feedType) {
        this.feedType = feedType;
    }

    /** The HTTP validators of the last fetch, sent back so that an unchanged feed answers 304. */
    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    public void setFeedItems(List<FeedItem> feedItems) {
        this.feedItems = feedItems;
    }
}
