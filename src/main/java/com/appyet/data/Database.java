package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;

import java.util.ArrayList;
import java.util.List;

/** The app's SQLite database: modules, feeds and their items. */
public class Database extends SQLiteOpenHelper {

    public final Metadata metadata;

    public Database(ApplicationContext context) {
        super(context, "app.db", null, 1);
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
                + " Title TEXT, Link TEXT, Description TEXT, Author TEXT, PubDate INTEGER, Thumbnail TEXT,"
                + " EnclosureLink TEXT, EnclosureType TEXT, EnclosureCurrentPosition INTEGER, EnclosureDuration INTEGER,"
                + " IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0,"
                + " IsPlayed INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0)");
        for (MetadataModule m : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("Guid", m.Guid);
            values.put("Name", m.Name);
            values.put("Type", m.Type);
            values.put("Layout", m.Layout);
            values.put("JsonData", m.JsonData);
            long moduleId = db.insert("Module", null, values);
            for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
                if (f.ModuleId == m.Id) {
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
        return modules.isEmpty() ? null : modules.get(0);
    }

    public List<Module> queryModules(String where, String[] args) {
        List<Module> modules = new ArrayList<>();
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
}
