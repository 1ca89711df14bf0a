package app.feed.data;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * What the article lists share of the feeds (filled by the list as it loads), and the items of a
 * FeedQuery module: the WHERE fragment its metadata gives it.
 */
public class FeedQueryRepository {

    public final ApplicationContext appContext;
    /** Feed id → the metadata of that feed. */
    public Hashtable<Long, MetadataModuleFeed> metadataFeeds;
    public List<Feed> feedList;
    /** Feed id → feed, the preview's feed (-1) included. */
    public Hashtable<Long, Feed> feeds;

    public FeedQueryRepository(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The module's items: those its metadata's query selects; none when it has no query. */
    public List<FeedItem> query(Module module, long limit, long offset) {
        for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule m : appContext.metadata.MetadataModules) {
                if (m.Id == sql.ModuleId && m.Guid.equals(module.getGuid())) {
                    return appContext.database.getFeedItems(sql.Query, null, limit, offset);
                }
            }
        }
        return new ArrayList<>();
    }
}
