/*
 * Each sync call bumps syncState and queues one job on a single-thread executor, so jobs run one
 * after another in call order. A job walks every stored feed, keeps those of the module asked for,
 * and tries the RSS, Atom and RDF parsers on each in turn. On success the items get their feed and
 * thumbnail, then their summary, and are stored, and the feed row is updated. When the job ends,
 * even by an exception, the counter drops and the refresh broadcast goes out.
 */
package com.appyet.manager;

import android.content.Intent;
import android.text.Html;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.util.ErrorLogger;
import app.feed.parser.ParseResult;
import app.feed.parser.ParserAtom;
import app.feed.parser.ParserRdf;
import app.feed.parser.ParserRss;

/**
 * Fetches the feeds in the background, stores their new items, then sends appContext.refreshAction.
 * An item already stored for its feed is not added again.
 */
public class SyncManager {

    public static final Pattern IMAGE = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    public final ApplicationContext appContext;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** How many syncs are asked for and not done; 0 when none runs. */
    public final AtomicInteger syncState = new AtomicInteger();

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Syncs every feed; force fetches them whole, not only when they changed. */
    public void syncAll(boolean force) {
        sync(null, force);
    }

    public void syncModule(long moduleId, boolean force) {
        sync(moduleId, force);
    }

    public void sync(Long moduleId, boolean force) {
        // Counting before queuing makes syncState nonzero from the moment sync returns, so a
        // caller polling for 0 cannot see the idle value before its job starts.
        syncState.incrementAndGet();
        executor.execute(() -> {
            try {
                for (Feed feed : appContext.database.getFeeds()) {
                    // A null moduleId, as syncAll passes, keeps every feed.
                    if (moduleId == null || feed.getModuleId() == moduleId) {
                        syncFeed(feed, force);
                    }
                }
            } catch (Exception e) {
                // The try wraps the whole loop, so an exception from one feed ends this job, and
                // the feeds after it are not synced this time.
                ErrorLogger.log(e);
            } finally {
                // The counter drops before the broadcast, so a receiver that checks it already
                // sees this job as done; setPackage keeps the intent inside this app.
                syncState.decrementAndGet();
                appContext.sendBroadcast(new Intent(appContext.refreshAction).setPackage(appContext.getPackageName()));
            }
        });
    }

    public void syncFeed(Feed feed, boolean force) {
        if (force) {
            feed.setETag(null);
            feed.setLastModified(null);
        }
        // Only a Failed status moves on to the next parser. A Success stops the chain and records
        // which format matched, and any other status ends it with nothing stored.
        ParseResult result = new ParserRss(appContext).parse(feed);
        if (result.getStatus() == ParseResult.Status.Success) {
            feed.setFeedType(Feed.FeedTypeEnum.RSS);
        }
        if (result.getStatus() == ParseResult.Status.Failed) {
            result = new ParserAtom(appContext).parse(feed);
            if (result.getStatus() == ParseResult.Status.Success) {
                feed.setFeedType(Feed.FeedTypeEnum.ATOM);
            }
        }
        if (result.getStatus() == ParseResult.Status.Failed) {
            result = new ParserRdf(appContext).parse(feed);
            if (result.getStatus() == ParseResult.Status.Success) {
                feed.setFeedType(Feed.FeedTypeEnum.RDF);
            }
        }
        if (result.getStatus() == ParseResult.Status.Success) {
            for (FeedItem item : feed.getFeedItems()) {
                prepareItem(feed, item);
            }
            processItems(feed.getFeedItems(), true);
            appContext.database.updateFeed(feed);
        }
    }

    /** Joins the item to its feed and finds its thumbnail: an image enclosure, or the content's first image. */
    public void prepareItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        if (item.getThumbnail() == null) {
            if (item.getEnclosureType() != null && item.getEnclosureType().startsWith("image/")) {
                item.setThumbnail(item.getEnclosureLink());
            } else if (item.getDescription() != null) {
                Matcher m = IMAGE.matcher(item.getDescription());
                if (m.find()) {
                    item.setThumbnail(m.group(1));
                }
            }
        }
    }

    /** Gives each item the plain-text summary its row shows and, with store, stores the new ones. */
    public void processItems(List<FeedItem> items, boolean store) {
        for (FeedItem item : items) {
            if (item.getDescription() != null) {
                // fromHtml drops the tags, and each run of whitespace and U+FFFC, the object
                // replacement character left where an image stood, becomes one space.
                String text = Html.fromHtml(item.getDescription()).toString().replaceAll("[\\s\\uFFFC]+", " ").trim();
                // A 250-character text keeps its first 200 characters plus "…"; a text of exactly
                // 200 characters is kept as it is.
                item.setSummary(text.length() > 200 ? text.substring(0, 200) + "…" : text);
            }
            if (store) {
                // The feed comes from the item, so prepareItem must have run on it first, as
                // syncFeed does.
                appContext.database.insertFeedItem(item.getFeed(), item);
            }
        }
    }
}
