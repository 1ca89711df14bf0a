/*
 * Builds one ExoPlayer DownloadManager over a SimpleCache in the app's files/downloads folder,
 * with its index in a StandaloneDatabaseProvider, HTTP fetching and a two-thread executor, then
 * hands it to a DownloadTracker. init stores the shared instance in the static single, and
 * getSingle returns it; before init it returns null, so every caller, such as MediaManager,
 * depends on init having run first. Callers reach the manager directly for remove, stop and add
 * calls, and the tracker for lookups by media URL.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/** The app's one ExoPlayer DownloadManager, set up when the app starts; downloads are kept in the app's files. */
public class ExoDownLoadManger {

    public static ExoDownLoadManger single;

    public final DownloadManager downloadManager;
    public final DownloadTracker downloadTracker;

    public ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never evicts, so downloaded media stays until its download is removed.
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), database);
        downloadManager = new DownloadManager(context, database, cache, new DefaultHttpDataSource.Factory(),
                Executors.newFixedThreadPool(2));
        // Media downloads whenever asked, on any network; a new DownloadManager starts paused.
        downloadManager.setRequirements(new Requirements(0));
        downloadManager.resumeDownloads();
        downloadTracker = new DownloadTracker(downloadManager);
    }

    public static void init(Context context) {
        single = new ExoDownLoadManger(context);
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
