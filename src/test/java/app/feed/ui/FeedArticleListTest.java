/*
 * Drives MainActivity and its FeedArticleListFragment under Robolectric, with the standInServer
 * rule around each test and the database filled by a forced sync before it. The helpers open a
 * module screen, wait for its load, read titles from the adapter, and reach an item's bottom-sheet
 * menu by long-pressing its row. Tests act through menus, dialogs, the database and
 * ExoDownLoadManger, then poll with waitUntil, since loading, syncing and downloading finish off
 * the test's own thread.
 */
package app.feed.ui;

import static com.appyet.TestUtil.standInServer;
import static com.appyet.TestUtil.drag;
import static com.appyet.TestUtil.tapMenuItem;
import static com.appyet.TestUtil.texts;
import static com.appyet.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.free.fire.total.guide.R;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Ads;
import standin.BottomSheetMenu;
import standin.FeedService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FeedArticleListTest {

    @Rule
    public final ExternalResource server = standInServer();

    ApplicationContext appContext;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        // A forced sync of every feed, waited on through the sync counter, gives each test the
        // full set of stored items before any screen opens.
        appContext.syncManager.syncAll(true);
        waitUntil(() -> appContext.getSyncState() == 0);
    }

    /** Starts the app (on All articles) and opens the module from the options menu, unless it is 1. */
    FeedArticleListFragment open(long moduleId) throws Exception {
        return launch(new Intent(), moduleId);
    }

    FeedArticleListFragment launch(Intent intent, long moduleId) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        if (moduleId != 1) {
            // The menu is tapped only once the start screen has an adapter and no load running;
            // the module id doubles as the options menu item id.
            waitUntil(() -> list() != null && list().loadItemsTask == null);
            tapMenuItem(activity, (int) moduleId);
        }
        return loaded();
    }

    FeedArticleListFragment list() {
        // Each screen switch puts a new fragment under this tag, so tests compare list() with an
        // old reference to know the switch happened.
        return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    FeedArticleListFragment loaded() throws Exception {
        // A load counts as done when the fragment has an adapter and no load task.
        waitUntil(() -> list() != null && list().adapter != null && list().loadItemsTask == null);
        return list();
    }

    static List<FeedItem> items(FeedArticleListFragment list) {
        List<FeedItem> items = new ArrayList<>();
        // The adapter's list can hold null slots, which these helpers skip. Sizes and titles here
        // count items only, while position keeps adapter positions.
        for (FeedItem item : list.adapter.getItems()) {
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    static List<String> titles(FeedArticleListFragment list) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items(list)) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    static int position(FeedArticleListFragment list, String title) {
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            if (list.adapter.getItem(i) != null && list.adapter.getItem(i).getTitle().equals(title)) {
                return i;
            }
        }
        // The AssertionError carries the missing title as its message.
        throw new AssertionError(title);
    }

    /** Long-presses the item's row and returns the bottom sheet's entries. */
    BottomSheetMenu longPress(FeedArticleListFragment list, String title) throws Exception {
        int position = position(list, title);
        list.recyclerView.scrollToPosition(position);
        // A row gets a view holder only once the list has laid it out after the scroll, so the
        // press waits for it.
        waitUntil(() -> list.recyclerView.findViewHolderForAdapterPosition(position) != null);
        list.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // The item menu is the first child of the latest dialog's design_bottom_sheet: a
        // BottomSheetMenu whose children are the entry TextViews that entries reads.
        return (BottomSheetMenu) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.design_bottom_sheet)).getChildAt(0);
    }

    static List<String> entries(BottomSheetMenu menu) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            entries.add(((TextView) menu.getChildAt(i)).getText().toString());
        }
        return entries;
    }

    static void tap(BottomSheetMenu menu, String entry) {
        // An entry that is absent gives index -1, getChildAt returns null, and the tap fails with
        // a NullPointerException.
        menu.getChildAt(entries(menu).indexOf(entry)).performClick();
    }

    FeedItem stored(FeedItem item) {
        // Reading back from the database sees writes made off the UI thread, rather than the
        // adapter's own FeedItem object.
        return appContext.database.reloadFeedItems(List.of(item)).get(0);
    }

    String bottomBar() {
        return ((TextView) activity.findViewById(R.id.bottom_bar)).getText().toString();
    }

    @Test
    public void eachDisplayTypeListsItsItems() throws Exception {
        // Modules 1 and 2 each show 50 items when first opened, module 3 shows the three episodes,
        // and module 4 shows fourteen.
        assertEquals(50, items(open(1)).size());
        assertEquals(50, items(open(2)).size());
        assertEquals(List.of("Episode 3: Listener questions", "Episode 2: Interviews", "Episode 1: Getting started"),
                titles(open(3)));
        assertEquals(14, items(open(4)).size());
        FeedItem starred = appContext.database.searchFeedItems("bakery", 1, 0).get(0);
        // Module 5 lists starred items, so starring the one bakery result makes it the only entry.
        appContext.database.updateStar(starred.getFeedItemId(), true);
        assertEquals(List.of("New bakery opens downtown"), titles(open(5)));
        // The tracker ignores the fragment manager and renderers, so null is passed for both; the
        // empty title becomes empty request data.
        ExoDownLoadManger.getSingle().getExoDownloadTracker().download(null,
                items(open(3)).get(0).getFeedItemId().toString(), "", "http://127.0.0.1:8765/media/episode3.wav", "mp4", null);
        // The tracker's map fills from the manager's listener on another thread, hence the wait
        // before module 6, which lists downloaded items.
        waitUntil(() -> ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().size() == 1);
        assertEquals(List.of("Episode 3: Listener questions"), titles(open(6)));

        ((SearchView) list().searchMenuItem.getActionView()).setQuery("bakery", true);
        // Submitting the query replaces the list with a Search screen; waiting on its displayType
        // tells when that has happened.
        waitUntil(() -> list().displayType == app.feed.content.type.ModuleType.Search);
        assertEquals(List.of("New bakery opens downtown"), titles(loaded()));
    }

    @Test
    public void aPreviewListsTheItemsOfAnRssAtomOrRdfLinkAndNothingElse() throws Exception {
        // Each pair is a served file name and the item count the preview must show; missing.xml
        // expects none, and the empty view instead.
        String[][] links = {{"news.rss", "40"}, {"blog.atom", "8"}, {"digest.rdf", "6"}, {"missing.xml", "0"}};
        for (String[] link : links) {
            Intent intent = new Intent().putExtra("DisplayType", "Preview").putExtra("PreviewTitle", "Preview")
                    .putExtra("PreviewLink", "http://127.0.0.1:8765/feeds/" + link[0]);
            // Module 1 means no menu tap: the preview extras alone decide what the first screen
            // shows.
            FeedArticleListFragment preview = launch(intent, 1);
            // The file name is the assertion message, so a failure names the feed.
            assertEquals(link[0], Integer.parseInt(link[1]), items(preview).size());
            assertEquals(link[1].equals("0") ? View.VISIBLE : View.GONE, preview.emptyView.getVisibility());
        }
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilAShortOne() throws Exception {
        FeedArticleListFragment all = open(1);
        all.recyclerView.scrollToPosition(all.adapter.getItemCount() - 1);
        // Scrolling to the last row asks for the next page; endReached turns true once a page
        // comes back short.
        waitUntil(() -> all.endReached);
        // The first screen shows 50 items and the end 57, so the pages after the first added 7.
        assertEquals(57, items(all).size());
    }

    @Test
    public void pullToRefreshSyncsAndTheBroadcastReloads() throws Exception {
        FeedArticleListFragment all = open(1);
        FeedService.Item added = new FeedService.Item();
        added.id = "news-41";
        added.title = "Late edition";
        added.date = "2026-12-15T10:00:00Z";
        // The item is added to the served news feed, so the next sync finds it as new.
        StandInServer.feeds.feeds.get("/feeds/news.rss").items.add(added);
        all.onRefresh();
        waitUntil(() -> titles(all).contains("Late edition"));
        assertEquals("Late edition", titles(all).get(0));
        // The count goes from 57 to 58 unread with the added item.
        waitUntil(() -> bottomBar().equals("58 unread"));
    }

    @Test
    public void tappingAnItemOpensItsArticle() throws Exception {
        FeedArticleListFragment all = open(1);
        // The tap goes to adapter position 1, which opens that article through an ACTION_VIEW
        // intent carrying its link.
        waitUntil(() -> all.recyclerView.findViewHolderForAdapterPosition(1) != null);
        all.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(appContext).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:8765/articles/episode-3", intent.getDataString());
    }

    @Test
    public void theItemMenuTogglesDeletesWithUndoAndGoesToTheChannel() throws Exception {
        FeedArticleListFragment group = open(4);
        // Markets in brief has no Delete entry while Slow mornings does, so the menu offers Delete
        // per item.
        assertEquals(List.of("Star / unstar", "Mark read / unread", "Go to channel"), entries(longPress(group, "Markets in brief")));
        assertEquals(List.of("Star / unstar", "Mark read / unread", "Go to channel", "Delete"),
                entries(longPress(group, "Slow mornings")));
        FeedItem item = group.adapter.getItem(position(group, "Slow mornings"));
        tap(longPress(group, "Slow mornings"), "Star / unstar");
        // Each toggle is checked on the stored row, polled until the write lands.
        waitUntil(() -> stored(item).getIsStar());
        tap(longPress(group, "Slow mornings"), "Mark read / unread");
        waitUntil(() -> stored(item).getIsRead());

        tap(longPress(group, "Slow mornings"), "Delete");
        waitUntil(() -> !titles(group).contains("Slow mornings") && stored(item).getIsDeleted());
        // The snackbar's action undoes the delete, and the row comes back.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitUntil(() -> titles(group).contains("Slow mornings"));

        tap(longPress(group, "Slow mornings"), "Go to channel");
        waitUntil(() -> list() != group && list().adapter != null);
        // Going to the channel opens module 2 as a new list screen.
        assertEquals(Long.valueOf(2), list().moduleId);
    }

    @Test
    public void theItemMenuMarksPlayedAndDownloadsPausesResumesAndDeletes() throws Exception {
        FeedArticleListFragment media = open(3);
        String episode = "Episode 2: Interviews";
        FeedItem item = media.adapter.getItem(position(media, episode));
        // Before any download, the menu offers Download media plus a Not downloaded state line.
        assertEquals(List.of("Star / unstar", "Mark read / unread", "Mark played / unplayed", "Delete", "Download media",
                "Not downloaded"), entries(longPress(media, episode)));
        tap(longPress(media, episode), "Mark played / unplayed");
        // Marking played stores an enclosure position of 1000 and also marks the item read.
        waitUntil(() -> Integer.valueOf(1000).equals(stored(item).getEnclosureCurrentPosition()) && stored(item).getIsRead());

        // Slowing the server keeps the download in progress long enough for the pause to reach it;
        // the throttle is lifted before the resume so that it completes.
        StandInServer.throttleMillis = 500;
        tap(longPress(media, episode), "Download media");
        waitUntil(() -> download(item) != null && download(item).state == Download.STATE_DOWNLOADING);
        tap(longPress(media, episode), "Pause download");
        waitUntil(() -> download(item).state == Download.STATE_STOPPED);
        StandInServer.throttleMillis = 0;
        tap(longPress(media, episode), "Resume download");
        waitUntil(() -> download(item).state == Download.STATE_COMPLETED);
        // Once the download is complete, Download media and the state line give way to Delete
        // download.
        assertEquals(List.of("Star / unstar", "Mark read / unread", "Mark played / unplayed", "Delete", "Delete download"),
                entries(longPress(media, episode)));
        tap(longPress(media, episode), "Delete download");
        waitUntil(() -> download(item) == null);
    }

    @Test
    public void resumeStartsAFailedDownloadAgain() throws Exception {
        FeedArticleListFragment media = open(3);
        String episode = "Episode 2: Interviews";
        FeedItem item = media.adapter.getItem(position(media, episode));
        // With a minimum retry count of 0, the first error fails the download, so with the server
        // stopped STATE_FAILED comes at once.
        ExoDownLoadManger.getSingle().downloadManager.setMinRetryCount(0);
        StandInServer.stop();
        tap(longPress(media, episode), "Download media");
        waitUntil(() -> download(item) != null && download(item).state == Download.STATE_FAILED);
        StandInServer.start();
        // Resume re-adds the download's request, which queues the failed download again now that
        // the server is back.
        tap(longPress(media, episode), "Resume download");
        waitUntil(() -> download(item).state == Download.STATE_COMPLETED);
    }

    static Download download(FeedItem item) {
        // Downloads are looked up by the item's media URL; the result is null until the tracker
        // has heard of one.
        return ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
    }

    @Test
    public void markAllReadWithAndWithoutConfirming() throws Exception {
        FeedArticleListFragment news = open(2);
        // Confirming marks module 2's items read, leaving 3 unread, which both the database and
        // the bottom bar must show.
        tapMenuItem(activity, R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> appContext.database.getUnreadCount() == 3);
        waitUntil(() -> bottomBar().equals("3 unread"));

        // commit writes at once, so the setting is stored before module 3 opens; with it false,
        // mark all read acts without a dialog.
        appContext.preferences.prefs.edit().putBoolean("ConfirmMarkAllRead", false).commit();
        FeedArticleListFragment media = open(3);
        tapMenuItem(activity, R.id.menu_mark_all_read);
        waitUntil(() -> appContext.database.getUnreadCount() == 0);
    }

    @Test
    public void markAllReadInAFeedGroupMarksTheItemsOfItsFeeds() throws Exception {
        appContext.preferences.prefs.edit().putBoolean("ConfirmMarkAllRead", false).commit();
        FeedArticleListFragment reading = open(4);
        tapMenuItem(activity, R.id.menu_mark_all_read);
        waitUntil(() -> items(reading).stream().allMatch(item -> stored(item).getIsRead()));
        // Fourteen items marked read out of 57 leave 43 unread.
        waitUntil(() -> bottomBar().equals("43 unread"));
    }

    @Test
    public void markAllReadOnAllArticlesMarksTheLoadedItems() throws Exception {
        appContext.preferences.prefs.edit().putBoolean("ConfirmMarkAllRead", false).commit();
        List<FeedItem> loaded = items(open(1));
        tapMenuItem(activity, R.id.menu_mark_all_read);
        // Only the 50 loaded items are marked read, so 7 of the 57 stay unread.
        waitUntil(() -> bottomBar().equals("7 unread"));
        assertTrue(loaded.stream().allMatch(item -> stored(item).getIsRead()));
    }

    @Test
    public void deleteAllAndDeleteAllReadKeepStarredItemsAndUndo() throws Exception {
        FeedArticleListFragment media = open(3);
        List<FeedItem> items = items(media);
        appContext.database.updateStar(items.get(0).getFeedItemId(), true);
        appContext.database.updateRead(items.get(1), true);
        // With item 0 starred and item 1 read, delete all read removes item 1 only, leaving 2.
        tapMenuItem(activity, R.id.menu_deleteallread);
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitUntil(() -> items(media).size() == 2);

        tapMenuItem(activity, R.id.menu_delete_all);
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Delete all keeps the starred item; undo brings back the one it removed.
        waitUntil(() -> titles(media).equals(List.of("Episode 3: Listener questions")));
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitUntil(() -> items(media).size() == 2);
        // The bar must match the database's count, whatever that now is.
        waitUntil(() -> bottomBar().equals(appContext.database.getUnreadCount() + " unread"));
    }

    @Test
    public void readFilterSortOrdersAndLayouts() throws Exception {
        FeedArticleListFragment media = open(3);
        appContext.database.updateRead(items(media).get(0), true);
        tapMenuItem(activity, R.id.menu_hide_read);
        waitUntil(() -> items(media).size() == 2);
        tapMenuItem(activity, R.id.menu_show_read);
        waitUntil(() -> items(media).size() == 3);

        // The expected first title for entries 0, 1 and 2 of the sort dialog.
        String[] firstBySort = {"Episode 3: Listener questions", "Episode 1: Getting started", "Episode 1: Getting started"};
        for (int sort = 0; sort < 3; sort++) {
            tapMenuItem(activity, R.id.menu_sortby);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, sort, sort);
            String first = firstBySort[sort];
            waitUntil(() -> media.adapter != null && media.loadItemsTask == null && titles(media).get(0).equals(first));
        }

        // One span count per entry of SpeedDialogFragment.LAYOUTS, in the same order; the array
        // must be as long as LAYOUTS.
        int[] spans = {1, 1, 1, 1, 2, 3, 1, 2, 3, 3, 3, 2};
        for (int i = 0; i < SpeedDialogFragment.LAYOUTS.length; i++) {
            pickLayout(i);
            assertEquals(SpeedDialogFragment.LAYOUTS[i], media.module.getLayout());
            assertEquals(spans[i], ((GridLayoutManager) media.recyclerView.getLayoutManager()).getSpanCount());
            waitUntil(() -> media.recyclerView.findViewHolderForAdapterPosition(1) != null);
            // Whatever the layout, row 1 still shows Episode 1, so a layout switch keeps the last
            // sort.
            assertEquals("Episode 1: Getting started", ((TextView) media.recyclerView.findViewHolderForAdapterPosition(1)
                    .itemView.findViewById(R.id.feeditem_title)).getText().toString());
        }
    }

    void pickLayout(int index) throws Exception {
        tapMenuItem(activity, R.id.menu_layout);
        // The click waits until the latest dialog is the layout picker's AlertDialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
    }

    @Test
    public void thePickedLayoutIsKeptForTheModule() throws Exception {
        FeedArticleListFragment media = open(3);
        pickLayout(Arrays.asList(SpeedDialogFragment.LAYOUTS).indexOf("GRID"));
        // The refresh reloads the module, and the picked layout must survive both it and a
        // reopening of module 3.
        media.onRefresh();
        waitUntil(() -> media.loadItemsTask == null && appContext.getSyncState() == 0);
        assertEquals("GRID", media.module.getLayout());
        tapMenuItem(activity, 3);
        waitUntil(() -> list() != media && list().adapter != null && list().loadItemsTask == null);
        assertEquals("GRID", list().module.getLayout());
    }

    @Test
    public void afterALayoutSwitchTheNextPagesSkipNothing() throws Exception {
        FeedArticleListFragment news = open(2);
        pickLayout(0);
        news.recyclerView.scrollToPosition(news.adapter.getItemCount() - 1);
        waitUntil(() -> news.endReached);
        // After the layout switch, paging module 2 to its end must reach 54 items, with none
        // skipped.
        assertEquals(54, items(news).size());
    }

    @Test
    public void searchSavesTheQueryAndItsSuggestionSearchesAgain() throws Exception {
        open(2);
        ((SearchView) list().searchMenuItem.getActionView()).setQuery("cup", true);
        waitUntil(() -> list().displayType == app.feed.content.type.ModuleType.Search && list().adapter != null);
        assertEquals(List.of("Local team wins the cup"), titles(loaded()));

        // SearchRecentSuggestionsProvider takes the first selection argument as the prefix, so
        // "cu" matches the saved "cup".
        Cursor suggestions = appContext.getContentResolver().query(
                Uri.parse("content://com.free.fire.total.guide.suggestion.provider/search_suggest_query"),
                null, " ?", new String[]{"cu"}, null);
        assertTrue(suggestions.moveToFirst());
        FeedArticleListFragment results = list();
        results.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1,
                suggestions, new String[0], new int[0], 0));
        // Tapping the suggestion opens a new results screen whose searchTerm is the saved query.
        results.onSuggestionClick(0);
        waitUntil(() -> list() != results && list().adapter != null && list().loadItemsTask == null);
        assertEquals("cup", list().searchTerm);
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-port")
    public void rotationFollowsTheNewWidthAndKeepsTheFirstItemInView() throws Exception {
        FeedArticleListFragment news = open(2);
        // In portrait the grid has one span, and position 2 has view type -1.
        assertEquals(-1, news.adapter.getItemViewType(2));
        news.recyclerView.scrollToPosition(20);
        waitUntil(() -> ((GridLayoutManager) news.recyclerView.getLayoutManager()).findLastVisibleItemPosition() >= 20);
        FeedItem last = news.adapter.getItem(((GridLayoutManager) news.recyclerView.getLayoutManager()).findLastVisibleItemPosition());

        // Switching to a landscape 800dp width makes the grid take 2 spans, and the -1 view type
        // moves from position 2 to 3.
        RuntimeEnvironment.setQualifiers("w800dp-h400dp-land");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        waitUntil(() -> ((GridLayoutManager) news.recyclerView.getLayoutManager()).getSpanCount() == 2);
        assertEquals(-1, news.adapter.getItemViewType(3));
        assertEquals(1, news.adapter.getItemViewType(2));
        GridLayoutManager grid = (GridLayoutManager) news.recyclerView.getLayoutManager();
        // The item last seen before the rotation must still lie between the first and last visible
        // positions after it.
        waitUntil(() -> grid.findFirstVisibleItemPosition() <= news.adapter.getItems().indexOf(last)
                && news.adapter.getItems().indexOf(last) <= grid.findLastVisibleItemPosition());
    }

    @Test
    public void rowsShowTheDownloadProgressAndThePlayingItem() throws Exception {
        FeedArticleListFragment media = open(3);
        FeedItem item = media.adapter.getItem(1);
        // The throttle keeps the download slow enough for the Downloading text to be seen before
        // Downloaded.
        StandInServer.throttleMillis = 300;
        ExoDownLoadManger.getSingle().getExoDownloadTracker().download(null, item.getFeedItemId().toString(), "",
                item.getMediaUrl(), "mp4", null);
        waitUntil(() -> texts(media.recyclerView, R.id.feeditem_state).get(0).startsWith("Downloading"));
        waitUntil(() -> texts(media.recyclerView, R.id.feeditem_state).get(0).equals("Downloaded"));

        appContext.playingFeedItemId = item.getFeedItemId();
        // Setting playingFeedItemId adds the playing mark to the same row's state text.
        waitUntil(() -> texts(media.recyclerView, R.id.feeditem_state).get(0).equals("Downloaded · ▶ Playing"));
    }

    @Test
    public void theBarsFollowTheDragsTheInterstitialIsAskedForAndTheSheetReloads() throws Exception {
        int interstitials = Ads.interstitialRequests;
        FeedArticleListFragment all = open(1);
        // Opening the first screen must request at least one interstitial.
        assertTrue(Ads.interstitialRequests > interstitials);

        // Dragging the finger up from y 400 to 100 hides the bottom bar, and dragging back down
        // shows it.
        drag(all.recyclerView, 400, 100);
        assertFalse(activity.isBottomBarShown());
        drag(all.recyclerView, 100, 400);
        assertTrue(activity.isBottomBarShown());

        List<FeedItem> shown = all.adapter.getItems();
        BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet_frame)).setState(BottomSheetBehavior.STATE_HIDDEN);
        // Hiding the bottom sheet must reload the list into a new item list object, hence the
        // identity check.
        waitUntil(() -> all.adapter.getItems() != shown && all.loadItemsTask == null);
        assertNotSame(shown, all.adapter.getItems());
    }
}
