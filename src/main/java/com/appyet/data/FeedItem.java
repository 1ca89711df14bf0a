package com.appyet.data;

import android.content.Context;

import java.util.Date;
import java.util.Objects;

/** An article: a row of the FeedItem table, or an item a parser read. */
public class FeedItem {

    public enum FlagEnum {
        None
    }

    private Long feedItemId;
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private String summary;
    private String author;
    private Date pubDate;
    private String thumbnail;
    private String enclosureLink;
    private String enclosureType;
    private Integer enclosureCurrentPosition;
    private Integer enclosureDuration;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private FlagEnum flag = FlagEnum.None;

    /** The state of the item's download (ExoPlayer's Download.STATE_…); -1 none, -2 none known yet. */
    public int DownloadState = -2;
    public float PercentDownloaded;
    /** Whether the row shows the item as the one playing, and in which play state. */
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The description as plain text, for the rows. */
    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    public String getEnclosureType() {
        return enclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        this.enclosureType = enclosureType;
    }

    /** How far the enclosure was played, in milliseconds. */
    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    /** The enclosure's length, in milliseconds. */
    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        this.enclosureDuration = enclosureDuration;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }

    /** The media that plays or downloads for this item. */
    public String getMediaUrl() {
        return enclosureLink;
    }

    /** Whether the other copy of this item has the same state (read, star, deleted, played position). */
    public boolean compare(FeedItem other, Context context) {
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /** Takes the other copy's state. */
    public void applyChange(FeedItem other) {
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
    }
}
