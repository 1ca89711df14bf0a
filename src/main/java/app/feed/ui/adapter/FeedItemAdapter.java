package app.feed.ui.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.manager.SyncManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.free.fire.total.guide.R;
import com.google.android.exoplayer2.offline.Download;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;

import app.core.util.DateUtils;
import standin.Ads;

/**
 * The rows of an article list over the list the fragment hands it: a null at 0 is the header (a
 * spacer under the toolbar, view type 0), the other nulls are slots (view type -1, the ad
 * placeholder), an item with three images or more gets the three-thumbnail row when the layout has
 * one (view type -2); these take the whole width. Other items (view type 1) show their title, feed,
 * date, thumbnail, summary, and their read, star, download and playing state.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** What the host wants the rows to look like. */
    public static class Options {
        public boolean dark;
    }

    public final ApplicationContext appContext;
    public List<FeedItem> items;
    public final Module module;
    public final Hashtable<Long, Feed> feedsById;
    public final Hashtable<Long, Module> modulesById;
    public final int layoutId;
    public final int layoutId3thumb;
    public final int spacing;
    public final boolean grid;
    public final boolean showSummary;
    public final String layout;
    public final Options options;
    public final int fullSpan;
    public boolean active = true;

    public FeedItemAdapter(Context context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int layoutId, int layoutId3thumb, int spacing, boolean grid,
                           boolean showSummary, String layout, Options options, int fullSpan) {
        this.appContext = (ApplicationContext) context.getApplicationContext();
        this.items = withHeader(items);
        this.module = module;
        this.feedsById = feedsById;
        this.modulesById = modulesById;
        this.layoutId = layoutId;
        this.layoutId3thumb = layoutId3thumb;
        this.spacing = spacing;
        this.grid = grid;
        this.showSummary = showSummary;
        this.layout = layout;
        this.options = options;
        this.fullSpan = fullSpan;
    }

    public FeedItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = withHeader(items);
        notifyDataSetChanged();
    }

    /** No list (a load that found nothing) is a list of the header alone. */
    public static List<FeedItem> withHeader(List<FeedItem> items) {
        if (items == null) {
            items = new ArrayList<>();
            items.add(null);
        }
        return items;
    }

    public void addItems(List<FeedItem> more) {
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void removeItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void refreshItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /** A list coming back into view shows the states that changed meanwhile. */
    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            return position == 0 ? 0 : -1;
        }
        return layoutId3thumb != -1 && images(item).size() >= 3 ? -2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 0) {
            TypedArray ta = parent.getContext().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
            view = new View(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, ta.getDimensionPixelSize(0, 0)));
            ta.recycle();
        } else if (viewType == -1) {
            view = Ads.slot(parent.getContext());
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(viewType == -2 ? layoutId3thumb : layoutId, parent, false);
            view.setPadding(spacing, spacing, spacing, spacing);
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            return;
        }
        View view = holder.itemView;
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingFeedItemId);
        item.playState = appContext.playState;
        int titleColor = options.dark ? R.color.theme_dark_title : R.color.theme_light_title;
        int footerColor = options.dark ? R.color.theme_dark_footer : R.color.theme_light_footer;

        TextView title = view.findViewById(R.id.feeditem_title);
        title.setText(item.getTitle());
        title.setTextColor(appContext.getResources().getColor(item.getIsRead() ? footerColor : titleColor));
        Feed feed = item.getFeed() == null ? null : feedsById != null && feedsById.containsKey(item.getFeed().getFeedId())
                ? feedsById.get(item.getFeed().getFeedId()) : item.getFeed();
        ((TextView) view.findViewById(R.id.feeditem_feed)).setText(feed == null ? null : feed.getTitle());
        ((TextView) view.findViewById(R.id.feeditem_date)).setText(item.getPubDate() == null ? null
                : DateUtils.formatDate(appContext, item.getPubDate(), TimeZone.getDefault()));
        TextView summary = view.findViewById(R.id.feeditem_summary);
        if (summary != null) {
            summary.setVisibility(showSummary && item.getSummary() != null ? View.VISIBLE : View.GONE);
            summary.setText(item.getSummary());
        }
        ((TextView) view.findViewById(R.id.feeditem_state)).setText(state(item));

        if (getItemViewType(position) == -2) {
            List<String> images = images(item);
            ((SimpleDraweeView) view.findViewById(R.id.feeditem_thumbnail)).setImageURI(images.get(0));
            ((SimpleDraweeView) view.findViewById(R.id.feeditem_thumbnail2)).setImageURI(images.get(1));
            ((SimpleDraweeView) view.findViewById(R.id.feeditem_thumbnail3)).setImageURI(images.get(2));
        } else {
            SimpleDraweeView thumbnail = view.findViewById(R.id.feeditem_thumbnail);
            thumbnail.setVisibility(item.getThumbnail() != null ? View.VISIBLE : View.GONE);
            thumbnail.setImageURI(item.getThumbnail());
        }
    }

    /** The row's state line: star, download, playing. */
    public String state(FeedItem item) {
        List<String> parts = new ArrayList<>();
        if (item.getIsStar()) {
            parts.add(appContext.getString(R.string.state_starred));
        }
        switch (item.DownloadState) {
            case Download.STATE_QUEUED:
            case Download.STATE_DOWNLOADING:
            case Download.STATE_RESTARTING:
                parts.add(appContext.getString(R.string.state_downloading, Math.max(0, Math.round(item.PercentDownloaded))));
                break;
            case Download.STATE_STOPPED:
                parts.add(appContext.getString(R.string.state_download_paused));
                break;
            case Download.STATE_COMPLETED:
                parts.add(appContext.getString(R.string.state_downloaded));
                break;
            case Download.STATE_FAILED:
                parts.add(appContext.getString(R.string.state_download_failed));
                break;
        }
        if (item.isPlaying) {
            parts.add(appContext.getString(R.string.state_playing));
        }
        return String.join(" · ", parts);
    }

    /** The images of the item's content. */
    public static List<String> images(FeedItem item) {
        List<String> images = new ArrayList<>();
        if (item.getDescription() != null) {
            Matcher m = SyncManager.IMAGE.matcher(item.getDescription());
            while (m.find()) {
                images.add(m.group(1));
            }
        }
        return images;
    }
}
