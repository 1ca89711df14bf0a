package com.appyet.metadata;

public class MetadataModuleFeedSql {
    public long ModuleId;
    /** A WHERE fragment over FeedItem. */
    public String Query;
}
