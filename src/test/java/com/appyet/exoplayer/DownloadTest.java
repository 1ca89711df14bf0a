/*
 * Robolectric tests of media downloads of episode1.wav from the local server through the tracker
 * held by ExoDownLoadManger.getSingle(). One test runs a download to completion and finds it by
 * URL. The other pauses, resumes and deletes it through the app's media manager. Each wait idles
 * the main looper until the tracker's Download for the URL reaches the wanted state.
 */
package com.appyet.exoplayer;

import static com.appyet.TestUtil.standInServer;
import static com.appyet.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public final ExternalResource server = standInServer();

    static final String URL = "http://127.0.0.1:8765/media/episode1.wav";
    ApplicationContext appContext;
    DownloadTracker tracker;

    @Before
    public void setUp() throws Exception {
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }

    /**
     * getDownload gives null until the tracker knows the request, so the null check must come
     * before the state is read.
     */
    void waitForState(int state) throws Exception {
        waitUntil(() -> tracker.getDownload(URL) != null && tracker.getDownload(URL).state == state);
    }

    @Test
    public void aDownloadCompletesAndIsFoundByItsUrl() throws Exception {
        tracker.download(null, "7", "Episode 1", URL, "mp4", null);
        waitForState(Download.STATE_COMPLETED);
        Download download = tracker.getDownload(URL);
        assertEquals("7", download.request.id);
        // 16044 bytes is the whole served file; getDownloads is keyed by the parsed Uri rather
        // than the URL string.
        assertEquals(16044, download.getBytesDownloaded());
        assertEquals(download, tracker.getDownloads().get(Uri.parse(URL)));
    }

    @Test
    public void pauseResumeAndDeleteChangeTheDownload() throws Exception {
        // The item's id 7 and enclosure link match the id and URL given to tracker.download below.
        FeedItem item = new FeedItem();
        item.setFeedItemId(7L);
        item.setEnclosureLink(URL);
        tracker.download(null, "7", "Episode 1", URL, "mp4", null);
        appContext.mediaManager.pauseDownload(item);
        waitForState(Download.STATE_STOPPED);

        appContext.mediaManager.resumeDownload(item);
        waitForState(Download.STATE_COMPLETED);

        appContext.mediaManager.deleteDownload(item);
        waitUntil(() -> tracker.getDownload(URL) == null);
        assertFalse(tracker.getDownloads().containsKey(Uri.parse(URL)));
    }
}
