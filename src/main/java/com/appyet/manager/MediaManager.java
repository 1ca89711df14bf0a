package com.appyet.manager;

import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;

/** Acts on an item's media download (its request id is the item's id), and shows the mini player. */
public class MediaManager {

    /** Any reason other than none stops a download. */
    public static final int STOP_REASON_PAUSED = 1;

    public final ApplicationContext appContext;
    /** The mini player of the screen showing, set by that screen. */
    public View miniPlayer;

    public MediaManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public void deleteDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().downloadManager.removeDownload(item.getFeedItemId().toString());
    }

    public void pauseDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().downloadManager.setStopReason(item.getFeedItemId().toString(), STOP_REASON_PAUSED);
    }

    /** Adding the download's request again queues it, whether it was stopped or failed. */
    public void resumeDownload(FeedItem item) {
        ExoDownLoadManger manager = ExoDownLoadManger.getSingle();
        manager.downloadManager.addDownload(manager.downloadTracker.getDownload(item.getMediaUrl()).request);
    }

    /** Shows the mini player while an item plays. */
    public void showMiniPlayer() {
        if (miniPlayer != null) {
            miniPlayer.setVisibility(appContext.playingFeedItemId != null ? View.VISIBLE : View.GONE);
        }
    }

    public void hideMiniPlayer() {
        if (miniPlayer != null) {
            miniPlayer.setVisibility(View.GONE);
        }
    }
}
