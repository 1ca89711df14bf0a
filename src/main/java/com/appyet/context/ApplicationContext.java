package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.Database;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.MediaManager;
import com.appyet.manager.Preferences;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataSetting;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.Gson;

import app.core.api.ForumApi;
import app.core.data.forum.ForumManager;
import app.core.data.forum.ForumSession;
import app.feed.data.FeedQueryRepository;
import standin.Analytics;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/** Creates and holds the parts that the screens read from the application context. */
public class ApplicationContext extends Application {

    public Metadata metadata;
    public ThemeManager themeManager;
    public MetadataSetting searchConfig;
    public Database database;
    public Preferences preferences;
    public FeedQueryRepository feedQueryRepository;
    public SyncManager syncManager;
    public MediaManager mediaManager;
    /** The item that plays, if any, and its player state. */
    public Long playingFeedItemId;
    public int playState;
    /** The analytics stand-in hears of the views and screens. */
    public Analytics tracker;
    public Analytics screenTracker;
    /** Shared by the article lists, whose adapters agree on view types. */
    public RecyclerView.RecycledViewPool recycledViewPool;
    /** No key, setting or stand-in makes the app ad-free. */
    public boolean isAdFree = false;
    /** The broadcast that a finished sync sends, for the lists to reload. */
    public String refreshAction;
    public ForumApi forumApi;
    public ForumManager forumManager;
    public ForumSession forumSession;
    /** The screen that shows the bars, told when a list hides or shows the toolbar. */
    public BarController barController;

    public interface BarController {
        void onBarHidden();

        void onBarShown();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (IOException e) {
            throw new IllegalStateException("assets/metadata.json can't be read", e);
        }
        themeManager = new ThemeManager(metadata.MetadataTheme);
        searchConfig = metadata.MetadataSetting;
        preferences = new Preferences(this);
        database = new Database(this);
        feedQueryRepository = new FeedQueryRepository(this);
        syncManager = new SyncManager(this);
        mediaManager = new MediaManager(this);
        ExoDownLoadManger.init(this);
        tracker = new Analytics();
        screenTracker = tracker;
        recycledViewPool = new RecyclerView.RecycledViewPool();
        refreshAction = getPackageName() + ".REFRESH";
        forumApi = new ForumApi();
        forumManager = new ForumManager(this);
        forumSession = new ForumSession();
        // Fresco's native code can't be loaded everywhere the app runs: decode in Java.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, config, null, false);
    }

    /** Frees the images held in memory. */
    public void clearCache() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /** 0 when no sync runs. */
    public int getSyncState() {
        return syncManager.syncState.get();
    }

    /** Opens a link in the browser. */
    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The screens start activities from here, outside any activity: each goes in a new task. */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
