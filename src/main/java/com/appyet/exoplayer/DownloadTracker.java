package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.util.ErrorLogger;

/** The downloads by media URL, kept current as the DownloadManager reports their changes. */
public class DownloadTracker {

    public final DownloadManager downloadManager;
    public final Map<Uri, Download> downloads = new ConcurrentHashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
            }
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
    }

    /** The download of that media URL; null when there is none. */
    public Download getDownload(String url) {
        return downloads.get(Uri.parse(url));
    }

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    /**
     * Starts a progressive download of the media, with the feed item's id as the request id. A
     * progressive download picks no tracks, so the fragment manager and renderers go unused.
     */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension,
                         RenderersFactory renderersFactory) {
        downloadManager.addDownload(new DownloadRequest.Builder(id, Uri.parse(url))
                .setData(title == null ? null : title.getBytes(StandardCharsets.UTF_8)).build());
    }
}
