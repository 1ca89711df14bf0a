/*
 * SQLite helper for three tables, Module, Feed and FeedItem, linked by ModuleId and FeedId and
 * seeded from the app metadata when the database is first created. Item lists pass through
 * queryFeedItems, which adds the deleted filter, the hide-read preference, the chosen sort order
 * and paging, then through readFeedItems, which turns rows into FeedItem objects and attaches each
 * item's Feed from a fresh read of the Feed table. Flag writes (read, star, deleted, played
 * position) go through update, one row per id inside a single transaction. Callers pass WHERE
 * fragments as SQL text that is pasted in, with their values bound as string arguments.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.feed.model.FeedGroupModel;

/**
 * The app's SQLite database: modules, feeds and their items. The item lists leave deleted items out
 * and follow the preferences: read items hidden or not, and the sort order.
 */
public class Database extends SQLiteOpenHelper {

    /** ORDER BY of each entry of R.array.sortarticleby_entries. */
    public static final String[] SORT_ORDERS = {"PubDate DESC, FeedItemId DESC", "PubDate ASC, FeedItemId ASC",
            "Title COLLATE NOCASE ASC"};
    /**
     * readFeedItems reads these columns by index 0 to 16 in this order, so a column added or moved
     * here must be moved there too.
     */
    public static final String ITEM_COLUMNS = "FeedItemId, FeedId, Guid, Title, Link, Description, Summary, Author,"
            + " PubDate, Thumbnail, EnclosureLink, EnclosureType, EnclosureCurrentPosition, EnclosureDuration, IsRead,"
            + " IsStar, IsDeleted";

    public final ApplicationContext appContext;
    public final Metadata metadata;

    public Database(ApplicationContext context) {
        // Version 1: onUpgrade is empty, so raising the version would change nothing in the
        // tables.
        super(context, "app.db", null, 1);
        appContext = context;
        metadata = context.metadata;
    }

    /** Makes the tables, then on first start the Module and Feed rows from the metadata (joined by Guid). */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY AUTOINCREMENT, Guid TEXT UNIQUE, Name TEXT,"
                + " Type TEXT, Layout TEXT, JsonData TEXT)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT UNIQUE,"
                + " Title TEXT, Link TEXT, FeedType TEXT, ETag TEXT, LastModified TEXT)");
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT,"
                + " Title TEXT, Link TEXT, Description TEXT, Summary TEXT, Author TEXT, PubDate INTEGER, Thumbnail TEXT,"
                + " EnclosureLink TEXT, EnclosureType TEXT, EnclosureCurrentPosition INTEGER, EnclosureDuration INTEGER,"
                + " IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0,"
                + " IsDeleted INTEGER NOT NULL DEFAULT 0)");
        // Metadata ids (m.Id, f.ModuleId) only pair modules with their feeds here; the stored
        // ModuleId is the new autoincrement id returned by insert.
        for (MetadataModule m : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("Guid", m.Guid);
            values.put("Name", m.Name);
            values.put("Type", m.Type);
            values.put("Layout", m.Layout);
            values.put("JsonData", m.JsonData);
            // insert returns -1 if the row can't be written, for example on a duplicate Guid under
            // UNIQUE, and that -1 then goes into the feeds' ModuleId.
            long moduleId = db.insert("Module", null, values);
            // Every metadata feed is checked against each module, so a feed whose ModuleId matches
            // no module is never inserted.
            for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
                if (f.ModuleId == m.Id) {
                    // A fresh ContentValues, so the module's Name, Type, Layout and JsonData don't
                    // carry into the feed row.
                    values = new ContentValues();
                    values.put("ModuleId", moduleId);
                    values.put("Guid", f.Guid);
                    values.put("Title", f.Title);
                    values.put("Link", f.Link);
                    db.insert("Feed", null, values);
                }
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Module> getModules() {
        return queryModules(null, null);
    }

    public Module getModule(long moduleId) {
        List<Module> modules = queryModules("ModuleId = ?", new String[]{String.valueOf(moduleId)});
        // null when no module has that id.
        return modules.isEmpty() ? null : modules.get(0);
    }

    public List<Module> queryModules(String where, String[] args) {
        List<Module> modules = new ArrayList<>();
        // Sorted by ModuleId, which is insertion order for autoincrement ids; where and args may
        // both be null to get every row.
        try (Cursor c = getReadableDatabase().query("Module", new String[]{"ModuleId", "Guid", "Name", "Type", "Layout",
                "JsonData"}, where, args, null, null, "ModuleId")) {
            while (c.moveToNext()) {
                modules.add(new Module(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getString(5)));
            }
        }
        return modules;
    }

    /** The articles not read yet, as the bottom bar shows them. */
    public int getUnreadCount() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM FeedItem WHERE IsRead = 0 AND IsDeleted = 0", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT FeedId, ModuleId, Guid, Title, Link, FeedType, ETag,"
                + " LastModified FROM Feed ORDER BY FeedId", null)) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(0));
                feed.setModuleId(c.getLong(1));
                feed.setGuid(c.getString(2));
                feed.setTitle(c.getString(3));
                feed.setLink(c.getString(4));
                // NULL stays null; stored text must be an enum name, as updateFeed writes with
                // name(), or valueOf throws.
                feed.setFeedType(c.isNull(5) ? null : Feed.FeedTypeEnum.valueOf(c.getString(5)));
                feed.setETag(c.getString(6));
                feed.setLastModified(c.getString(7));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    /** Keeps what a fetch learnt of the feed: its type and HTTP validators. */
    public void updateFeed(Feed feed) {
        ContentValues values = new ContentValues();
        values.put("FeedType", feed.getFeedType() == null ? null : feed.getFeedType().name());
        values.put("ETag", feed.getETag());
        values.put("LastModified", feed.getLastModified());
        getWritableDatabase().update("Feed", values, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
    }

    /** Stores the item for the feed unless one with its Guid is stored already (deleted ones too). */
    public boolean insertFeedItem(Feed feed, FeedItem item) {
        String[] key = {String.valueOf(feed.getFeedId()), item.getGuid()};
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM FeedItem WHERE FeedId = ? AND Guid = ?", key)) {
            // Deleted rows match too, so an item the user deleted is not brought back by the next
            // fetch.
            if (c.moveToFirst()) {
                return false;
            }
        }
        ContentValues values = new ContentValues();
        values.put("FeedId", feed.getFeedId());
        values.put("Guid", item.getGuid());
        values.put("Title", item.getTitle());
        values.put("Link", item.getLink());
        values.put("Description", item.getDescription());
        values.put("Summary", item.getSummary());
        values.put("Author", item.getAuthor());
        // Stored as epoch milliseconds; a null date stays NULL.
        values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
        values.put("Thumbnail", item.getThumbnail());
        values.put("EnclosureLink", item.getEnclosureLink());
        values.put("EnclosureType", item.getEnclosureType());
        // EnclosureCurrentPosition is not set, so a new item starts with NULL (never played), and
        // IsRead, IsStar and IsDeleted take their default of 0.
        values.put("EnclosureDuration", item.getEnclosureDuration());
        // The caller's own object gets the new row id (-1 if the insert failed) and its feed.
        item.setFeedItemId(getWritableDatabase().insert("FeedItem", null, values));
        item.setFeed(feed);
        return true;
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // An empty array, not null, because queryFeedItems copies args with Arrays.asList.
        return queryFeedItems(null, new String[0], limit, offset);
    }

    public List<FeedItem> getModuleFeedItems(long moduleId, long limit, long offset) {
        return queryFeedItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)",
                new String[]{String.valueOf(moduleId)}, limit, offset);
    }

    /** The items of the group's feeds, named by their Guids. */
    public List<FeedItem> getFeedGroupItems(FeedGroupModel feedGroup, long limit, long offset) {
        // The Guids are bound in list order to the placeholders that inFeedGroup makes, one per
        // feed.
        return queryFeedItems(inFeedGroup(feedGroup), feedGroup.feeds.toArray(new String[0]), limit, offset);
    }

    /** The WHERE fragment that picks the items of the group's feeds; its values are the Guids. */
    static String inFeedGroup(FeedGroupModel feedGroup) {
        // Example: feeds [g1, g2] gives FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (?,?));
        // an empty list gives IN (), which SQLite accepts and which selects nothing.
        return "FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (" + placeholders(feedGroup.feeds.size()) + "))";
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // % and _ inside the term act as LIKE wildcards as well.
        String like = "%" + term + "%";
        // queryFeedItems puts this OR in parentheses, so it can't get round the IsDeleted and
        // hide-read filters.
        return queryFeedItems("Title LIKE ? OR Description LIKE ?", new String[]{like, like}, limit, offset);
    }

    /** The items that match the WHERE fragment and, unless ids is null, have one of those ids. */
    public List<FeedItem> getFeedItems(String where, List<Long> ids, long limit, long offset) {
        if (ids == null) {
            return queryFeedItems(where, new String[0], limit, offset);
        }
        // An empty id list means no item qualifies, so no query is run.
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        // where is bracketed so that an OR inside it can't widen the id filter; a null where
        // becomes the SQL (null), which selects no rows.
        return queryFeedItems("(" + where + ") AND FeedItemId IN (" + placeholders(ids.size()) + ")", strings(ids),
                limit, offset);
    }

    public List<FeedItem> queryFeedItems(String where, String[] args, long limit, long offset) {
        // Each list query has this shape: not deleted, unread only when the preference hides read
        // items, then the caller's fragment, then the preferred sort and paging; getSortOrder
        // indexes SORT_ORDERS, so it must be 0 to 2.
        String sql = "SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE IsDeleted = 0"
                + (appContext.preferences.isHideRead() ? " AND IsRead = 0" : "")
                + (where == null ? "" : " AND (" + where + ")")
                + " ORDER BY " + SORT_ORDERS[appContext.preferences.getSortOrder()] + " LIMIT ? OFFSET ?";
        // Caller args come first, then limit and offset, matching the order of the ? marks; limit
        // 20 with offset 40 gives rows 41 to 60 of the sorted list.
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.add(String.valueOf(limit));
        all.add(String.valueOf(offset));
        return readFeedItems(sql, all.toArray(new String[0]));
    }

    /** The stored state of these items (nulls, the list's header and slots, are passed over). */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<Long> ids = ids(items);
        // If no item has an id, an empty list is returned without a query.
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        // Unlike the list queries, there is no IsDeleted or hide-read filter and no ORDER BY, so
        // deleted items come back too and the rows follow no set order.
        return readFeedItems("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE FeedItemId IN (" + placeholders(ids.size())
                + ")", strings(ids));
    }

    public List<FeedItem> readFeedItems(String sql, String[] args) {
        // The feeds are read again on every call so that each item can point at its Feed; an item
        // whose FeedId has no Feed row gets null.
        Map<Long, Feed> feeds = new HashMap<>();
        for (Feed feed : getFeeds()) {
            feeds.put(feed.getFeedId(), feed);
        }
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(0));
                item.setFeed(feeds.get(c.getLong(1)));
                item.setGuid(c.getString(2));
                item.setTitle(c.getString(3));
                item.setLink(c.getString(4));
                item.setDescription(c.getString(5));
                item.setSummary(c.getString(6));
                item.setAuthor(c.getString(7));
                item.setPubDate(c.isNull(8) ? null : new Date(c.getLong(8)));
                item.setThumbnail(c.getString(9));
                item.setEnclosureLink(c.getString(10));
                item.setEnclosureType(c.getString(11));
                // A NULL position or duration stays null rather than 0, so a never-played item can
                // be told apart from one played to 0.
                item.setEnclosureCurrentPosition(c.isNull(12) ? null : c.getInt(12));
                item.setEnclosureDuration(c.isNull(13) ? null : c.getInt(13));
                item.setIsRead(c.getInt(14) == 1);
                item.setIsStar(c.getInt(15) == 1);
                item.setIsDeleted(c.getInt(16) == 1);
                items.add(item);
            }
        }
        return items;
    }

    public void updateRead(FeedItem item, boolean read) {
        update("IsRead", read ? 1 : 0, Collections.singletonList(item.getFeedItemId()));
    }

    public void updateStar(Long feedItemId, boolean star) {
        update("IsStar", star ? 1 : 0, Collections.singletonList(feedItemId));
    }

    public void updateEnclosurePosition(Long feedItemId, int position) {
        update("EnclosureCurrentPosition", position, Collections.singletonList(feedItemId));
    }

    public void markFeedItemsRead(List<FeedItem> items) {
        update("IsRead", 1, ids(items));
    }

    /** Marks read the items of the module's feeds; a FeedGroup's feeds are the Guids that its JsonData names. */
    public void markModuleRead(long moduleId) {
        Module module = getModule(moduleId);
        // getModule gives null for an unknown id, and a null module or Type throws
        // NullPointerException here.
        if (module.getType().equals("FeedGroup")) {
            FeedGroupModel feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupModel.class);
            // Unlike markReadByQuery, both branches also mark deleted items read.
            getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + inFeedGroup(feedGroup),
                    feedGroup.feeds.toArray());
            return;
        }
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN"
                + " (SELECT FeedId FROM Feed WHERE ModuleId = ?)", new Object[]{moduleId});
    }

    /** Marks read the items that a FeedQuery module's WHERE fragment selects. */
    public void markReadByQuery(String query) {
        // The fragment is pasted in with no bound values, so it must contain no ? placeholders.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE IsDeleted = 0 AND (" + query + ")");
    }

    /** Sets IsDeleted to the flag: true deletes, false (undo) brings the item back. */
    public void deleteFeedItem(FeedItem item, boolean deleted) {
        update("IsDeleted", deleted ? 1 : 0, Collections.singletonList(item.getFeedItemId()));
    }

    /** Sets IsDeleted of the items to the flag; returns how many rows changed. */
    public int deleteFeedItems(List<FeedItem> items, boolean deleted) {
        return update("IsDeleted", deleted ? 1 : 0, ids(items));
    }

    /** Keeps the layout picked for the module. */
    public void updateModuleLayout(long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /** Removes the module and its feeds, and their items unless keepItems. */
    public void unsubscribeModule(long moduleId, boolean keepItems) {
        SQLiteDatabase db = getWritableDatabase();
        String[] id = {String.valueOf(moduleId)};
        // Items are deleted first, while Feed still links them to the module; once the Feed rows
        // are gone, this subquery would match nothing.
        if (!keepItems) {
            db.delete("FeedItem", "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", id);
        }
        // With keepItems the items stay but lose their feed, and a later cleanUp removes them.
        db.delete("Feed", "ModuleId = ?", id);
        db.delete("Module", "ModuleId = ?", id);
    }

    /** Drops the items whose feed is gone. */
    public void cleanUp() {
        getWritableDatabase().delete("FeedItem", "FeedId NOT IN (SELECT FeedId FROM Feed)", null);
    }

    /**
     * Writes one row per id in a single transaction, so either every change is kept or, if one
     * throws, none is; the count is the number of rows actually changed, 0 for unknown ids, and a
     * duplicate id is counted each time.
     */
    public int update(String column, int value, List<Long> ids) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(column, value);
            for (Long id : ids) {
                count += db.update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Skips nulls and items without an id, keeping order and duplicates.
     */
    static List<Long> ids(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null) {
                ids.add(item.getFeedItemId());
            }
        }
        return ids;
    }

    static String placeholders(int count) {
        // A count of 3 gives "?,?,?" and 0 gives an empty string.
        return String.join(",", Collections.nCopies(count, "?"));
    }

    static String[] strings(List<Long> ids) {
        String[] strings = new String[ids.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = String.valueOf(ids.get(i));
        }
        return strings;
    }
}
