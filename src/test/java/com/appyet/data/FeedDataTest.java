package com.appyet.data;

import static com.appyet.TestUtil.standInServer;
import static com.appyet.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.feed.model.FeedGroupModel;
import app.feed.parser.ParseResult;
import app.feed.parser.Parser;
import app.feed.parser.ParserAtom;
import app.feed.parser.ParserRdf;
import app.feed.parser.ParserRss;
import standin.FeedService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FeedDataTest {

    @Rule
    public final ExternalResource server = standInServer();

    ApplicationContext appContext;

    @Before
    public void setUp() throws Exception {
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /**
     * Builds an unsaved Feed whose link is a path on the local server; a path missing from the
     * server's data is answered with 404.
     */
    static Feed feed(String path) {
        Feed feed = new Feed();
        feed.setLink("http://127.0.0.1:8765/feeds/" + path);
        return feed;
    }

    ParseResult parse(Parser parser, String path) {
        return parser.parse(feed(path));
    }

    /**
     * syncAll(true) only starts the sync; waitUntil idles the main looper until getSyncState() is
     * back to 0, and fails with "timed out" after ten seconds.
     */
    void sync() throws Exception {
        appContext.syncManager.syncAll(true);
        waitUntil(() -> appContext.getSyncState() == 0);
    }

    List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void rssReadsRssWithEnclosuresAndFailsOnAtom() {
        // The enclosure URL is the server base joined to the item's enclosure path, as FeedService
        // writes it into the enclosure tag.
        ParseResult result = parse(new ParserRss(appContext), "podcast.rss");
        assertEquals(ParseResult.Status.Success, result.getStatus());
        FeedItem first = result.getFeed().getFeedItems().get(0);
        assertEquals("Episode 1: Getting started", first.getTitle());
        assertEquals("http://127.0.0.1:8765/media/episode1.wav", first.getEnclosureLink());
        assertEquals(Integer.valueOf(1000), first.getEnclosureDuration());
        // Each parser is also handed a feed in another format and must report Failed rather than
        // read it.
        assertEquals(ParseResult.Status.Failed, parse(new ParserRss(appContext), "blog.atom").getStatus());
    }

    @Test
    public void atomReadsAtomAndFailsOnRdf() {
        ParseResult result = parse(new ParserAtom(appContext), "blog.atom");
        assertEquals(ParseResult.Status.Success, result.getStatus());
        assertEquals(8, result.getFeed().getFeedItems().size());
        FeedItem first = result.getFeed().getFeedItems().get(0);
        assertEquals("Why we write", first.getTitle());
        // FeedService builds this link because the id does not start with http: base +
        // "/articles/" + "urn:blog:1".
        assertEquals("http://127.0.0.1:8765/articles/urn:blog:1", first.getLink());
        assertEquals("Dana", first.getAuthor());
        assertEquals(ParseResult.Status.Failed, parse(new ParserAtom(appContext), "digest.rdf").getStatus());
    }

    @Test
    public void rdfReadsRdfAndFailsOnRss() {
        ParseResult result = parse(new ParserRdf(appContext), "digest.rdf");
        assertEquals(ParseResult.Status.Success, result.getStatus());
        assertEquals(6, result.getFeed().getFeedItems().size());
        // The guid comes from rdf:about, which FeedService fills with the item id.
        assertEquals("http://127.0.0.1:8765/digest/1", result.getFeed().getFeedItems().get(0).getGuid());
        assertEquals(ParseResult.Status.Failed, parse(new ParserRdf(appContext), "news.rss").getStatus());
        // missing.rdf is not in the server's data, so the server answers 404 and the parse must
        // report Failed.
        assertEquals(ParseResult.Status.Failed, parse(new ParserRdf(appContext), "missing.rdf").getStatus());
    }

    @Test
    public void anUnchangedFeedGivesNoChange() {
        // The same Feed object is parsed twice, so whatever the first fetch keeps travels with it.
        // The server answers 304 when If-None-Match equals the tag of the unchanged XML, and the
        // second parse must report that as NoChange.
        Feed feed = feed("news.rss");
        assertEquals(ParseResult.Status.Success, new ParserRss(appContext).parse(feed).getStatus());
        assertEquals(ParseResult.Status.NoChange, new ParserRss(appContext).parse(feed).getStatus());
    }

    @Test
    public void syncStoresNewItemsOnceAndBroadcasts() throws Exception {
        AtomicInteger broadcasts = new AtomicInteger();
        // The receiver counts refresh broadcasts, so the test can wait for each sync's broadcast
        // and not only for the sync state.
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.incrementAndGet();
            }
        }, new IntentFilter(appContext.refreshAction));

        sync();
        waitUntil(() -> broadcasts.get() == 1);
        // 57 items across all feeds after the first sync.
        assertEquals(57, appContext.database.getAllFeedItems(100, 0).size());
        // The test expects the search hit for "new park" to carry the image URL as its thumbnail
        // and the plain sentence as its summary.
        FeedItem withImage = appContext.database.searchFeedItems("new park", 10, 0).get(0);
        assertEquals("http://127.0.0.1:8765/images/photo.png", withImage.getThumbnail());
        assertEquals("City council approves new park.", withImage.getSummary());

        // Adding an item to the live server data changes the rendered XML and so its ETag, so the
        // next sync fetches news.rss again instead of getting 304. Stored items must not be added
        // again: 57 + 1 = 58.
        FeedService.Item added = new FeedService.Item();
        added.id = "news-41";
        added.title = "Late edition";
        added.date = "2026-12-15T10:00:00Z";
        StandInServer.feeds.feeds.get("/feeds/news.rss").items.add(added);
        sync();
        waitUntil(() -> broadcasts.get() == 2);
        List<FeedItem> items = appContext.database.getAllFeedItems(100, 0);
        assertEquals(58, items.size());
        // The test expects the default order to put the new item first.
        assertEquals("Late edition", items.get(0).getTitle());
    }

    @Test
    public void deleteSetsTheFlagAndUndoBringsTheItemsBack() throws Exception {
        sync();
        List<FeedItem> items = appContext.database.getAllFeedItems(3, 0);
        // Deleting with true hides the items; deleteFeedItems returns how many it changed, here 2,
        // and 57 - 3 leaves 54.
        appContext.database.deleteFeedItem(items.get(0), true);
        assertEquals(2, appContext.database.deleteFeedItems(items.subList(1, 3), true));
        assertEquals(54, appContext.database.getAllFeedItems(100, 0).size());

        // The same calls with false undo the delete, and the three items must come back in their
        // old order.
        appContext.database.deleteFeedItem(items.get(0), false);
        appContext.database.deleteFeedItems(items.subList(1, 3), false);
        assertEquals(titles(items), titles(appContext.database.getAllFeedItems(3, 0)));
    }

    @Test
    public void hideReadAndEachSortOrder() throws Exception {
        sync();
        // A group built in code with only feed-digest limits the query to that feed's six items,
        // shown here in the default order.
        FeedGroupModel digest = new FeedGroupModel();
        digest.feeds = List.of("feed-digest");
        List<FeedItem> items = appContext.database.getFeedGroupItems(digest, 100, 0);
        assertEquals(List.of("Weather in brief", "Travel in brief", "Culture in brief", "Sport in brief",
                "Science in brief", "Markets in brief"), titles(items));
        // The sort order is a stored preference that the query reads each time: order 1 puts
        // Markets in brief first, and order 2 gives the titles alphabetically.
        appContext.preferences.setSortOrder(1);
        assertEquals("Markets in brief", appContext.database.getFeedGroupItems(digest, 100, 0).get(0).getTitle());
        appContext.preferences.setSortOrder(2);
        assertEquals(List.of("Culture in brief", "Markets in brief", "Science in brief", "Sport in brief",
                "Travel in brief", "Weather in brief"), titles(appContext.database.getFeedGroupItems(digest, 100, 0)));

        // items.get(0) is Weather in brief from the default-order list; once it is read, hiding
        // read items leaves 5 of 6, and turning that off shows all 6 again.
        appContext.database.updateRead(items.get(0), true);
        appContext.preferences.setHideRead(true);
        assertEquals(5, appContext.database.getFeedGroupItems(digest, 100, 0).size());
        appContext.preferences.setHideRead(false);
        assertEquals(6, appContext.database.getFeedGroupItems(digest, 100, 0).size());
    }

    @Test
    public void theFeedQueryFragmentSelectsAndMarksRead() throws Exception {
        sync();
        // Stars the second and fourth of the five items; getModule(5) is expected to be the
        // Starred module, and its query must return just these two, in the same order.
        List<FeedItem> items = appContext.database.getAllFeedItems(5, 0);
        appContext.database.updateStar(items.get(1).getFeedItemId(), true);
        appContext.database.updateStar(items.get(3).getFeedItemId(), true);
        Module starred = appContext.database.getModule(5);
        assertEquals(List.of(items.get(1).getTitle(), items.get(3).getTitle()),
                titles(appContext.feedQueryRepository.query(starred, 50, 0)));

        // Marks read the items matched by the first module SQL in the metadata: 57 unread less 2
        // leaves 55, and the first starred item is expected to be one of them.
        appContext.database.markReadByQuery(appContext.metadata.MetadataModuleFeedSqls.get(0).Query);
        assertEquals(55, appContext.database.getUnreadCount());
        assertTrue(appContext.feedQueryRepository.query(starred, 50, 0).get(0).getIsRead());
        // The test expects getModule(1) to list no items after this step.
        assertTrue(appContext.feedQueryRepository.query(appContext.database.getModule(1), 50, 0).isEmpty());
    }

    @Test
    public void aFeedGroupListsTheItemsOfItsFeeds() throws Exception {
        sync();
        // getModule(4) is expected to be the Reading group; its JSON data, read with Gson into
        // FeedGroupModel, names the group's feeds, and the query must return 14 items, each from
        // feed-blog or feed-digest.
        Module reading = appContext.database.getModule(4);
        FeedGroupModel group = new com.google.gson.Gson().fromJson(reading.getJsonData(), FeedGroupModel.class);
        List<FeedItem> items = appContext.database.getFeedGroupItems(group, 100, 0);
        assertEquals(14, items.size());
        for (FeedItem item : items) {
            assertTrue(List.of("feed-blog", "feed-digest").contains(item.getFeed().getGuid()));
        }
    }
}
