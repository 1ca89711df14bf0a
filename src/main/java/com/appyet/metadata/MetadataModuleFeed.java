package com.appyet.metadata;

public class MetadataModuleFeed {
    public String Guid;
    /** The metadata Id of the module the feed belongs to. */
    public long ModuleId;
    public String Title;
    public String Link;
    public boolean IsAllowDelete;
}
