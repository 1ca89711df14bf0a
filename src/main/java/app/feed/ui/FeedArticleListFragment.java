/*
 * Shows a pageable list of feed items for a module, feed group, query, search, downloads, all
 * items, or a preview link that is parsed on the spot; the choice comes from the fragment
 * arguments in onActivityCreated. LoadItemsTask fetches the first page, LoadMoreTask fetches later
 * pages when the scroll pager asks, and RefreshStatesTask re-reads item states after a pause. All
 * three hand their lists to FeedItemAdapter, which applyLayout builds together with a
 * GridLayoutManager whose column count depends on screen width and the module's layout string. The
 * lists begin with a null header entry and, unless the app is ad free, carry null placeholder
 * slots from addPlaceholderSlots. Per-item actions run as background tasks that share the
 * refreshDepth spinner counter, and a one-second runnable keeps visible rows in step with download
 * and playback state.
 */
package app.feed.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.free.fire.total.guide.R;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import app.feed.content.type.ModuleType;
import app.feed.content.type.ScreenType;
import app.feed.data.ThemeUtils;
import app.feed.model.FeedGroupModel;
import app.feed.parser.ParseResult;
import app.feed.parser.ParserAtom;
import app.feed.parser.ParserRdf;
import app.feed.parser.ParserRss;
import app.feed.receiver.ArticleActionListener;
import app.feed.receiver.RefreshReceiver;
import app.core.common.BackgroundTask;
import app.core.common.IconTinter;
import app.core.helper.TextFormatter;
import app.feed.ui.adapter.FeedItemAdapter;
import app.core.util.ColorUtils;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;
import app.feed.widget.FeedItemBottomSheetDialog;
import app.feed.widget.ScrollCallbacks;

import standin.BottomSheetMenu;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the search view, swipe refresh, scroll, article action and layout picker callbacks
 * itself, so each of those widgets reports straight back into this fragment. The host activity
 * must be a MainActivity that also implements ArticleListener, because onCreate and onAttach cast
 * to both.
 */
public class FeedArticleListFragment extends Fragment implements
        ArticleActionListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        SearchView.OnSuggestionListener, SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks, ScrollCallbacks, SpeedDialogFragment.Listener {

    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");

    public ApplicationContext appContext;
    public MainActivity mainActivity;
    public ArticleListener articleListener;
    public AppBarLayout appBarLayout;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;

    public ObservableRecyclerView recyclerView;
    public TextView emptyView;
    public MultiSwipeRefreshLayout swipeRefresh;
    public FeedItemAdapter adapter;

    /**
     * Key of the module being shown. It is set from the arguments whenever DisplayType is present
     * (getLong yields 0 if ModuleId is absent), so it stays null only when no display type was
     * passed. LoadItemsTask uses it to pick module out of modulesById.
     */
    public Long moduleId = null;
    public Module module;
    public MenuItem searchMenuItem = null;
    public RefreshReceiver refreshReceiver;
    public TextView titleView;
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, Module> modulesById;
    public SearchView searchView;
    /**
     * Counts pending spinner requests from startRefreshing. The spinner is shown only if this is
     * still above zero 500 ms after a request, and stopRefreshing resets it to zero outright
     * rather than decrementing.
     */
    public int refreshDepth = 0;
    public LoadItemsTask loadItemsTask;
    public RefreshStatesTask refreshStatesTask;
    public LoadMoreTask loadMoreTask = null;
    /**
     * Orientation the current layout was built for; -1 until onActivityCreated reads it.
     * onConfigurationChanged and onResume compare it with the live configuration to decide whether
     * the grid must be rebuilt.
     */
    public int orientation = -1;
    /**
     * Feed item id to scroll back to after the layout is rebuilt; set in onConfigurationChanged,
     * consumed and always cleared by scrollToFeedItem.
     */
    public Long pendingScrollItemId;
    /**
     * Scroll state of the last layout manager, captured in onPause, onSaveInstanceState,
     * onViewStateRestored, onResume and onConfigurationChanged. applyLayout restores it into the
     * next GridLayoutManager it creates and then nulls it, so it is applied once.
     */
    public Parcelable savedLayoutState;
    public ModuleType displayType;
    public String searchTerm;
    public boolean hideTabStrip = true;
    public ScrollPager scrollListener;
    /**
     * Number of pages loaded after the first. LoadItemsTask resets it to 0 and LoadMoreTask
     * increments it before computing its query offset.
     */
    public int pageIndex = 0;
    /**
     * Becomes true once a later page returns fewer than 50 items or none; while true, LoadMoreTask
     * runs no query. onCreate and every LoadItemsTask set it back to false.
     */
    public boolean endReached = true;
    public int itemCount;
    /**
     * Size of the first page: 50, or the adapter's current item count when that exceeds 50, so
     * that a reload fetches at least as many rows as were on screen. Later pages are fixed at 50.
     */
    public long itemsPerPage;
    public String previewLink;
    public List<String> previewImages;
    public String previewTitle;
    /**
     * Set in onPause and cleared in onResume after refreshItemStates is started, so item states
     * are re-read only when returning from a pause.
     */
    public boolean paused = false;
    /**
     * Runs the one-second syncRunnable loop. onPause removes every callback and message on it, so
     * anything posted here does not survive a pause.
     */
    public Handler delayHandler = new Handler();
    /**
     * Set in onCreate from DensityUtils.dpToPx for 0 dp; addPlaceholderSlots and applyLayout add
     * twice this value to their fixed dp width thresholds.
     */
    public int baseWidth;


    /**
     * Used only by onRefresh to hide the pull-to-refresh spinner one second later; it is not
     * cleared in onPause, unlike delayHandler.
     */
    public final Handler handler = new Handler();

    public FeedArticleListFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both casts hold for the fragment's lifetime; they fail if the fragment is hosted by any
        // activity other than MainActivity running under ApplicationContext.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        // Paging starts at the first page with more pages expected; pendingScrollItemId is cleared
        // so no stale scroll target is applied to a fresh layout.
        pageIndex = 0;
        endReached = false;
        pendingScrollItemId = null;

        // Without this, the framework would never call onCreateOptionsMenu or onPrepareOptionsMenu
        // for this fragment, and the search item, sort and layout options would not exist.
        setHasOptionsMenu(true);

        // Preferences are loaded here, before any later code reads the hide-read flag, sort order
        // or default layout from them.
        appContext.preferences.load();
        int itemWidthDp = 130;
        if (appContext.getResources().getBoolean(R.bool.is_tablet)) {
            itemWidthDp = itemWidthDp + 20;
        }
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemWidthDp, appContext.getResources().getDisplayMetrics());
        baseWidth = DensityUtils.dpToPx(appContext, 0.0F);
        DensityUtils.dpToPx(appContext, 2.0F);
    }

    /**
     * The Fragment's UI is just a long list; nothing special
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root view gets no layout params from the
        // container.
        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * Need to wait for activity creation to initialize the list etc
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            final View view = getView();
            // The app bar, tab strip and tab frame belong to the activity's layout, so they are
            // looked up on the activity rather than on this fragment's view.
            appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appBarLayout);
            // Find the tabs
            tabLayout = (TabLayout) getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = (RelativeLayout) getActivity().findViewById(R.id.home_tab_frame);
            emptyView = (TextView) view.findViewById(R.id.empty);
            // Empty-list text follows the theme: dark footer colour in dark themes, light footer
            // colour otherwise.
            if (appContext.themeManager.isDarkTheme())
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            else
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            // Find the list
            recyclerView = (ObservableRecyclerView) view.findViewById(R.id.feeditem_recycler);
            // The shared recycled view pool comes from the application context, so row views may
            // be reused across every list that is given the same pool.
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);
            // Find the SwipeRefreshLayout
            swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            // Set up the refresh listener
            swipeRefresh.setOnRefreshListener(this);
            // The spinner cycles through these four colours while refreshing.
            swipeRefresh.setColorSchemeResources(
                    android.R.color.holo_red_light,
                    android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light);
            // Set which views can invoke pull to refresh
            swipeRefresh.setSwipeableChildren(
                    R.id.feeditem_recycler,
                    R.id.feeditem_empty_container,
                    R.id.empty);
            // Fetch/parse arguments and show appropriate data, or a preview
            Bundle args = this.getArguments();
            // Maps the DisplayType argument to a ModuleType. "Feed" is treated exactly like
            // "Module", and a name that matches none of the cases leaves displayType unchanged
            // (null on first creation). A missing DisplayType means the All view.
            if (args != null && args.containsKey("DisplayType")) {
                String displayTypeName = args.getString("DisplayType");
                // Set the module key
                moduleId = args.getLong("ModuleId");
                // Set the display type
                if (displayTypeName.equals("Module")) {
                    displayType = ModuleType.Module;
                } else if (displayTypeName.equals("Search")) {
                    displayType = ModuleType.Search;
                    // Set search term
                    searchTerm = args.getString("SearchTerm");
                } else if (displayTypeName.equals("FeedQuery")) {
                    displayType = ModuleType.FeedQuery;
                } else if (displayTypeName.equals("Feed")) {
                    displayType = ModuleType.Module;
                } else if (displayTypeName.equals("FeedGroup")) {
                    displayType = ModuleType.FeedGroup;
                } else if (displayTypeName.equals("Preview")) {
                    displayType = ModuleType.Preview;
                    // Preview mode keeps the link, title and image list here; LoadItemsTask parses
                    // previewLink and uses the first image as the preview feed's image.
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");
                } else if (displayTypeName.equals("Download")) {
                    displayType = ModuleType.Download;
                } else if (displayTypeName.equals("Media")) {
                    displayType = ModuleType.Media;
                }
            } else {
                // No arguments
                displayType = ModuleType.All;
            }
            // Apply hideTabStrip
            if (args != null && args.containsKey("HideTabStrip")) {
                this.hideTabStrip = args.getBoolean("HideTabStrip");
            }
            else {
                this.hideTabStrip = true;
            }

            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }
            // When nested inside a ParentFragment the toolbar is left alone; the same check guards
            // updateTitle in the task post-execute steps.
            if (!(getParentFragment() instanceof ParentFragment)) {
                mainActivity.refreshToolbar();
            }

            // Restores the scroll and fling pause flags written by onSaveInstanceState; the
            // defaults are false for scroll and true for fling.
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }
            appContext.tracker.trackView("FeedArticleList");

            // Determine orientation at startup
            orientation = getActivity().getResources().getConfiguration().orientation;
            // Show the items
            if (adapter == null) {
                // With no adapter yet, the first page is loaded in the background; otherwise the
                // retained adapter (search fragments are created with setRetainInstance) is reused
                // without touching the database.
                loadItems();
            } else {
                // With createAdapter false, applyLayout only sets the background and, if the
                // recycler has no layout manager, builds one around the existing adapter.
                applyLayout(false, null, false, false);
                // This path treats zero items as empty, whereas the load tasks treat a count of
                // one (just the header entry) as empty.
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            // Clearing the flag here stops the following onResume from also starting
            // RefreshStatesTask for a view that was just built.
            paused = false;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Wait for context to initialize the article listener
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement ArticleListener fails here at attach time instead of
            // later when an item is tapped.
            articleListener = (ArticleListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * On switch from portrait to landscape, uses different layout
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        try {
            // Re-applies the activity theme after the configuration change, before the list is
            // re-laid out.
            ThemeUtils.apply(getActivity());
            if (recyclerView.getLayoutManager() != null && adapter != null) {
                // Preserve scroll position when orientation changes
                int pos = (((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                FeedItem item = adapter.getItem(pos);
                if (item != null)
                    pendingScrollItemId = item.getFeedItemId();
            }
            // Only a real rotation rebuilds the grid; other configuration changes keep the current
            // layout manager.
            if (newConfiguration.orientation != orientation) {
                orientation = newConfiguration.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null)
                    savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
                // Removing the layout manager makes the next applyLayout call create a new one
                // with the column count for the new width.
                recyclerView.setLayoutManager(null);
                // Rebuild the placeholder slots for the new column count
                if (adapter != null && adapter.getItems() != null && !appContext.isAdFree) {
                    // resetSlots removes every null, including the header entry, and reinserts
                    // slots for the new column count; the header is then put back at index 0.
                    addPlaceholderSlots(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }
            }
            // scrollToItem is true so the rebuilt layout scrolls back to pendingScrollItemId.
            applyLayout(false, null, true, false);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves both pause flags and the layout manager's scroll state under LIST_STATE_KEY, which
        // onViewStateRestored reads back.
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", savedLayoutState);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // The restored state is kept until applyLayout next builds a layout manager.
            savedLayoutState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this fragment as current in the activity and reactivates the adapter that onPause
        // deactivated.
        mainActivity.setCurrentFragment(this);
        if (adapter != null) {
            adapter.setActive(true);
        }
        // Reminds the user that read items are hidden each time the list comes back while that
        // preference is on.
        if (appContext.preferences.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }
        setMenuVisibility(true);
        appBarLayout.setExpanded(true);
        if (mainActivity.isOverlayShown()) {
            mainActivity.hideOverlay(null, false);
        }
        // The activity's search title bar; when tapped it expands the search action view from
        // onCreateOptionsMenu, so it depends on that menu having been created.
        titleView = (TextView) getActivity().findViewById(R.id.app_bar_search);
        if (!(getParentFragment() instanceof ContainerFragment) && displayType != ModuleType.Preview) {
            if (titleView != null) {
                // Tapping the search bar opens the search view
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchMenuItem.expandActionView();
                    }
                });
                // Search mode 2 uses this title bar as the search entry point; in every other mode
                // it is hidden, and mode 1 instead shows the search menu item.
                if (appContext.searchConfig.getSearchMode() == 2) {
                    titleView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setVisibility(View.GONE);
                }
            }
        } else {
            // Inside a ContainerFragment or in preview mode the title bar is always hidden.
            titleView.setVisibility(View.GONE);
        }
        // A new receiver is registered on each resume; onPause unregisters it, so the two calls
        // must stay paired.
        registerRefreshReceiver();
        appContext.screenTracker.setScreen(ScreenType.FeedArticleView);
        // If the device rotated while paused, the layout is re-applied and the new orientation
        // recorded.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            applyLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }
        updateTitle();
        // After a pause, item states are re-read from the database so changes saved meanwhile
        // appear.
        if (paused) {
            refreshItemStates();
            paused = false;
        }
        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity()
                .findViewById(R.id.bottom_sheet_frame))).addBottomSheetCallback(bottomSheetCallback);
        // Starts the one-second sync loop; syncVisibleItemStates reposts itself and onPause stops
        // it.
        delayHandler.postDelayed(syncRunnable, 1000);
        int startMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int endMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int toolbarOffset = getToolbarOffset();
        // Offsets the pull-to-refresh spinner below the toolbar using getToolbarOffset. For
        // example, in portrait without a parent fragment it starts at the start margin plus 56 dp.
        swipeRefresh.setProgressViewOffset(false, startMargin + toolbarOffset, toolbarOffset + endMargin);
        if (!appContext.isAdFree) {
            mainActivity.showInterstitial();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            // Deactivates the adapter while paused; onResume turns it back on.
            adapter.setActive(false);
        }
        unregisterRefreshReceiver();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            // Collapsing here keeps an expanded search view from staying open when the fragment
            // returns.
            searchMenuItem.collapseActionView();
        }
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        // Tells onResume to run refreshItemStates.
        paused = true;
        // Passing null removes every pending callback, which ends the sync loop.
        delayHandler.removeCallbacksAndMessages(null);
        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity()
                .findViewById(R.id.bottom_sheet_frame))).removeBottomSheetCallback(bottomSheetCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                // Detaching the adapter releases the recycler's hold on the adapter when the
                // fragment is destroyed.
                recyclerView.setAdapter(null);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onLowMemory() {
        appContext.clearCache();
        super.onLowMemory();
    }

    @Override
    public void onRefreshBroadcast(Intent intent) {
        try {
            // Refresh broadcasts reload the list only while the fragment is visible; hidden
            // fragments ignore them.
            if (isVisible()) {
                loadItems();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Unsubscribe button was pressed from article list
     */
    public final void confirmUnsubscribe() {
        try {
            // Asks for confirmation; only the confirm button starts UnsubscribeTask, which pops
            // this fragment off the back stack when done.
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new UnsubscribeTask().execute();
                    sweetAlertDialog.dismiss();
                }
            }).setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sd) {
                    sd.dismiss();
                }
            });
            pDialog.show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is forced off after one second regardless of whether the reload or sync has
        // finished.
        this.handler.postDelayed(new Runnable() {
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        // The list reloads from the database at once, while the network sync below runs
        // separately.
        this.loadItems();
        if (displayType != ModuleType.Preview) {
            // Feed modules sync only themselves. All other views start a full sync when the sync
            // state is 0; otherwise they only show the toast, because a sync is already under way.
            if (module != null && module.getType().equals("Feed")) {
                syncFeedModule();
            } else {
                if (appContext.getSyncState() == 0) {
                    Toast.makeText(this.appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncManager.syncAll(true);
                } else {
                    Toast.makeText(this.appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling up hides the bottom bar and mini player, and scrolling down shows them again;
        // each is toggled only if it is not already in the target state.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isBottomBarShown()) {
                mainActivity.hideBottomBar(null);
                appContext.mediaManager.hideMiniPlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isBottomBarShown()) {
                mainActivity.showBottomBar(null);
                appContext.mediaManager.showMiniPlayer();
            }
        }
    }

    /**
     * Respond to a menu item selected event from within the options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each entry opens a dialog, flips a preference and reloads, or starts a task. Show-read
        // and hide-read write the preference before loadItems so the query sees the new value.
        switch (item.getItemId()) {
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case R.id.menu_show_read:
                // Option hide read unread
                appContext.preferences.setHideRead(false);
                loadItems();
                break;
            case R.id.menu_hide_read:
                // Option hide read unread
                appContext.preferences.setHideRead(true);
                loadItems();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            case R.id.menu_sortby:
                // Sort by option
                showSortDialog();
                break;
            case R.id.menu_layout:
                // Layout option
                showSpeedDialog();
                break;
            default:
                break;
        }

        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflate the receiver's context menu from a layout resource
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        try {
            // Get position of context menu
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // selectPosition returns its input unchanged, so pos equals the adapter position.
            int pos = selectPosition(info.position);
            // Get the item
            FeedItem item = getFeedItem(pos);
            if (item == null) {
                return;
            }
            if (item.getTitle() != null) {
                // Set title
                menu.setHeaderTitle(item.getTitle());
            }
            // Get metadata feed
            MetadataModuleFeed metadataFeed = appContext.feedQueryRepository.metadataFeeds.get(item.getFeed().getFeedId());
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);
            MenuItem deleteItem = menu.findItem(R.id.feeditem_context_menu_delete);
            // Hide delete if not allowed in metadata
            if (metadataFeed != null) {
                // Delete is offered unless metadata exists for the item's feed and forbids it.
                deleteItem.setVisible(metadataFeed.IsAllowDelete);
            } else {
                deleteItem.setVisible(true);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Respond to a context menu item selected event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each handled entry returns true. An unknown entry, or an exception that is logged, falls
        // through to the superclass.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int pos = selectPosition(info.position);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStarAsync(pos);
                return true;
            }
            else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleReadAsync(pos);
                return true;
            }
            else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayedAsync(pos);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(pos);
                return true;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Prepare the Screen's options menu to be displayed.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem showReadItem = menu.findItem(R.id.menu_show_read);
        final MenuItem hideReadItem = menu.findItem(R.id.menu_hide_read);
        final MenuItem unsubscribeItem = menu.findItem(R.id.menu_unsubscribe);
        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        final MenuItem markAllReadItem = menu.findItem(R.id.menu_mark_all_read);
        final MenuItem deleteAllItem = menu.findItem(R.id.menu_delete_all);
        final MenuItem deleteAllReadItem = menu.findItem(R.id.menu_deleteallread);
        final MenuItem sortItem = menu.findItem(R.id.menu_sortby);
        final MenuItem layoutItem = menu.findItem(R.id.menu_layout);
        // Preview lists hide every option except the layout entry, which this branch never
        // touches.
        if (displayType == ModuleType.Preview) {
            // Hide, show read
            showReadItem.setVisible(false);
            hideReadItem.setVisible(false);
            // Hide search
            searchItem.setVisible(false);
            // Hide mark all read
            markAllReadItem.setVisible(false);
            // Hide delete all
            deleteAllItem.setVisible(false);
            // Hide delete all read
            deleteAllReadItem.setVisible(false);
            // Hide sort
            sortItem.setVisible(false);
            // Hide unsubscribe
            unsubscribeItem.setVisible(false);
        } else {
            showReadItem.setEnabled(true);
            hideReadItem.setEnabled(true);
            // Only the opposite of the current state is offered: with read items hidden the user
            // sees "show read", and otherwise "hide read".
            if (appContext.preferences.isHideRead()) {
                showReadItem.setVisible(true);
                hideReadItem.setVisible(false);
            } else {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(true);
            }
            // App-wide metadata can remove both read toggles and the bulk delete options,
            // overriding the preference choice above.
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(false);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                // Hide delete all
                deleteAllItem.setVisible(false);
                // Hide delete all read
                deleteAllReadItem.setVisible(false);
            }
            // Hide unsubscribe
            unsubscribeItem.setVisible(false);
            // Show layout option
            layoutItem.setVisible(moduleId != null);
            // Hide layout option if not allow switch layout
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                // Runs after the moduleId check, so metadata that disallows switching layouts
                // always wins.
                layoutItem.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflate the receiver's options menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate a menu to be displayed in the toolbar
        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            // Save search menu item for expand and collapse
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search mode 1 shows the menu item; other modes leave it as the menu resource defines
            // it.
            if (appContext.searchConfig.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            // Get search view
            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();
            // The magnifier icon is tinted white when the theme's action bar colour parses to
            // white, and grey600 for any other colour.
            if (ColorUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onSearchCollapsed() {
        return false;
    }

    /**
     * Opens a search result list for the submitted query
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        // Save this in recent searches
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        // Stores the query in the recent suggestions provider named after the package, so the
        // search view can offer it again.
        suggestions.saveRecentQuery(s, null);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Each search opens a new instance of this fragment in Search mode, carrying the current
        // moduleId when there is one.
        Fragment fragment = new FeedArticleListFragment();
        Bundle data = new Bundle();
        data.putString("DisplayType", "Search");
        if (moduleId != null) {
            data.putLong("ModuleId", moduleId);
        }
        data.putString("SearchTerm", s);
        data.putBoolean("HideTabStrip", true);
        fragment.setArguments(data);
        // Retained instances keep their adapter across recreation, which onActivityCreated detects
        // and reuses.
        fragment.setRetainInstance(true);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        ft.addToBackStack(null);
        // Allows the commit even after state was saved, trading possible loss of the transaction
        // for not throwing.
        ft.commitAllowingStateLoss();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Stub method
     */
    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    @Override
    public void onArticleAction() {
        mainActivity.handleArticleAction();
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // Puts the suggestion into the query box and submits it, which runs onQueryTextSubmit and
        // opens a search list.
        String text = getSuggestionText(position);
        searchView.setQuery(text, true);
        return true;
    }

    public final String getSuggestionText(int position) {
        // Reads the suggestion's display text from the cursor row at the given position.
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        String suggestion = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
        return suggestion;
    }

    public final void toggleReadAsync(int position) {
        try {
            new ReadToggleTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void togglePlayedAsync(int position) {
        try {
            new PlayedToggleTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void openChannelAsync(int position) {
        new OpenChannelTask(position).execute();
    }

    public void downloadMedia(int position) {
        // Starts a download only when the tracker has none for this media URL; an existing
        // download is left as it is.
        final FeedItem item = getFeedItem(position);
        if (item == null) {
            return;
        }
        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download mDownload = downloadTracker.getDownload(item.getMediaUrl());
        if (mDownload == null) {
            // The download id is the feed item id as a string, which getDownloadIdList later
            // parses back into a Long to query downloaded items.
            downloadTracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            // Show message
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6000);
            appContext.themeManager.applyTheme(snackbar);
            snackbar.show();
            mainActivity.showInterstitial();
        }
    }

    public void deleteItem(int position) {
        FeedItem item = getFeedItem(position);
        if (item == null) {
            return;
        }
        // The flag is set before the task starts, so a second call for the same item does nothing.
        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);
            new DeleteItemTask(item, true).execute();
        }
    }

    /**
     * Hands the adapter's whole list, including null header and slot entries, to the host together
     * with the tapped position, the module context and the paging state (pageIndex, endReached).
     */
    public final void openFeedItem(int position) {
        // Open select fragment
        articleListener.openArticles(adapter.getItems(), module, displayType, searchTerm, pageIndex, endReached, position, moduleId);
    }

    public final void unregisterRefreshReceiver() {
        // Must only follow registerRefreshReceiver; onResume and onPause keep the two paired.
        getActivity().unregisterReceiver(refreshReceiver);
    }

    public final void toggleStarAsync(int position) {
        try {
            new StarToggleTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Returns the position unchanged; callers pass adapter positions straight through it.
     */
    public final int selectPosition(int position) {
        return position;
    }

    /**
     * Loop body: each run syncs visible rows, and syncVisibleItemStates posts this runnable again.
     */
    public final Runnable syncRunnable = new Runnable() {
        @Override public void run() {
            FeedArticleListFragment.this.syncVisibleItemStates();
        }
    };

    /**
     * Closing or collapsing the activity's bottom sheet reloads the list, since work done in that
     * sheet may have changed items.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    loadItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    loadItems();
                }
            }
            catch(Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {}
    };

    public final void syncVisibleItemStates() {
        try {
            // Compares each visible item's cached download and playback fields with live state and
            // notifies only rows that changed, so the adapter is not redrawn wholesale every
            // second.
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            GridLayoutManager gridLayoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            if (gridLayoutManager == null)
                return;
            // Only on-screen positions are checked; rows outside this range pick up changes when
            // next bound.
            int first = gridLayoutManager.findFirstVisibleItemPosition();
            int last = gridLayoutManager.findLastVisibleItemPosition();
            for(int i = first; i <= last; i++) {
                FeedItem item = adapter.getItem(i);
                // Header and slot entries are null and are skipped, as are items without a
                // non-negative id.
                if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0) {
                    continue;
                }

                if (item.getEnclosureLink() != null && downloadTracker != null) {
                    Download download = downloadTracker.getDownload(item.getMediaUrl());
                    if (download != null) {
                        // A row is updated when either the tracker state or the percent downloaded
                        // differs from the cached values.
                        if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded())
                        {
                            item.DownloadState = download.state;
                            item.PercentDownloaded = download.getPercentDownloaded();
                            adapter.notifyItemChanged(i, item);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                    } else {
                        // Download is not there
                        if (item.DownloadState != -2 && item.DownloadState != -1)
                        {
                            // When no download exists, the row is set to -1 unless it is already
                            // -1 or -2, which avoids repeated notifications.
                            item.DownloadState = -1;
                            adapter.notifyItemChanged(i, item);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                    }
                }
                // Notifies when the item's isPlaying flag disagrees with whether its id matches
                // the app's playingFeedItemId, in either direction.
                if ((!item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)) || (item.isPlaying && !item.getFeedItemId().equals(appContext.playingFeedItemId))) {
                    adapter.notifyItemChanged(i, item);
                    ErrorLogger.debug("mAdapter: " + i);
                }
                // For the item that is playing, a change in play state also refreshes its row.
                if (item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId) && item.playState != appContext.playState) {
                    adapter.notifyItemChanged(i, item);
                    ErrorLogger.debug("mAdapter: " + i);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Reposting sits outside the try block, so an exception in one pass does not end the loop;
        // it stops once the view is gone or onPause clears the handler.
        if (getView() != null)
            delayHandler.postDelayed(syncRunnable, 1000);
    }

    public final void syncFeedModule() {
        // Syncs only the current module, used by onRefresh for feed modules.
        appContext.syncManager.syncModule(moduleId, true);
    }

    public final FeedItem getFeedItem(int pos)
    {
        return adapter.getItem(pos);
    }

    /**
     * Returns the toolbar height in pixels for the current orientation, plus extra height when
     * nested in a parent fragment: 48 or 94 dp in landscape, 56 or 102 dp in portrait.
     */
    public int getToolbarOffset() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DensityUtils.dpToPx(appContext, 94.0F);
            }
            return DensityUtils.dpToPx(appContext, 48.0F);
        }
        if (getParentFragment() != null) {
            return DensityUtils.dpToPx(appContext, 102.0F);
        }
        return DensityUtils.dpToPx(appContext, 56.0F);
    }

    /**
     * Flips an item's played state by moving its saved playback position and keeps the read flag
     * in step; the database is written only for fields that change.
     */
    public class PlayedToggleTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public PlayedToggleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Show the refresh
            startRefreshing();
            try {
                // Get item
                item = getFeedItem(this.position);
                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                // Played means a positive duration equal to the saved position; such an item goes
                // back to position 0 and unread. Otherwise: with a known non-zero duration, the
                // position jumps to the end and the item becomes read (duration 300, position 120
                // gives 300, read). Without a duration, a position above 0 resets to 0 and unread,
                // and a position of 0 or null becomes 1 and read.
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    // Turn to unplayed
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.database.updateRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.database.updateEnclosurePosition(item.getFeedItemId(), 0);
                } else {
                    // Turn to played
                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.updateRead(item, true);
                        }
                    } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                        item.setEnclosureCurrentPosition(0);
                        if (item.getIsRead()) {
                            item.setIsRead(false);
                            appContext.database.updateRead(item, false);
                        }
                    } else {
                        item.setEnclosureCurrentPosition(1);
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.updateRead(item, true);
                        }
                    }
                    appContext.database.updateEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // A fragment detached meanwhile skips the UI update; the database change has already
            // been written.
            if (!isAdded()) {
                return;
            }
            // Hide the refresh
            stopRefreshing();
            // Only this item's row is redrawn, and the activity's unread badge is recomputed.
            adapter.refreshItem(item);
            mainActivity.refreshUnreadCount();
        }
    }

    /**
     * Flips the read flag of one item in memory and in the database, then redraws its row and the
     * unread count.
     */
    public class ReadToggleTask extends BackgroundTask<Void, Void, Void> {
        public int pos;
        public FeedItem item;

        public ReadToggleTask(int position) {
            this.pos = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Show the refresh
            startRefreshing();
            try {
                // Get item
                item = getFeedItem(pos);
                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.database.updateRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.database.updateRead(item, true);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            // Hide the refresh
            stopRefreshing();
            adapter.refreshItem(item);
            mainActivity.refreshUnreadCount();
        }
    }

    /**
     * Flips the star flag; starring can also mark the item unread when that preference is on.
     */
    public class StarToggleTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int pos;

        public StarToggleTask(int position) {
            this.pos = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Show the refresh
            startRefreshing();
            try {
                // Get item
                item = getFeedItem(pos);
                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                // Covers the case where onPreExecute found no item at the position.
                if (item == null) {
                    return null;
                }
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.database.updateStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.database.updateStar(item.getFeedItemId(), true);
                    // Optionally mark starred items as unread
                    if (appContext.preferences.isMarkUnreadOnStar()) {
                        // Starring with the preference on writes the read change as well, so the
                        // item shows as unread.
                        item.setIsRead(false);
                        appContext.database.updateRead(item, false);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            // Hide the refresh
            stopRefreshing();
            adapter.refreshItem(item);
        }
    }

    /**
     * Each request raises the counter; the spinner appears only if the counter is still positive
     * 500 ms later, so quick tasks never show it.
     */
    public final void startRefreshing() {
        refreshDepth++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshDepth > 0)
                    swipeRefresh.setRefreshing(true);
            }
        }, 500);
    }

    /**
     * Zeroes the counter outright, so the first task to finish cancels any pending spinner from
     * other tasks, and hides a visible spinner after 500 ms.
     */
    public final void stopRefreshing() {
        refreshDepth = 0;
        swipeRefresh.postDelayed(() -> {
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
        }, 500);
    }

    /**
     * Configures the search view before wiring it, including searchable info for this activity's
     * component, and sends query, close and suggestion events back to this fragment.
     */
    public final void setupSearchView() {
        this.searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        this.searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        this.searchView.setIconifiedByDefault(true);
        this.searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        // When the search service is unavailable, the view works without searchable info.
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            this.searchView.setSearchableInfo(info);
        }
        this.searchView.setOnQueryTextListener(this);
        this.searchView.setOnCloseListener(this);
        this.searchView.setOnSuggestionListener(this);
    }

    /**
     * Builds a new pager bound to the current layout manager on every call, then replaces all
     * scroll listeners with it, so call it only after the layout manager is set.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new ScrollPager((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // Starts a page load only if none exists or the last one is pending or
                        // finished, so scrolling cannot run two LoadMoreTasks at once.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.Status.PENDING || loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            }
            else {
                scrollListener = new ScrollPager((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.Status.PENDING || loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            }
        }
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Inserts empty slots into the list at regular intervals, matching the current column count
     */
    public final void addPlaceholderSlots(List<FeedItem> items, boolean resetSlots, boolean appending) {
        // Resetting strips every null, header included, so callers must add the header back
        // afterwards.
        if (resetSlots) {
            final Iterator<FeedItem> iterator = items.iterator();
            while (iterator.hasNext())
                if (iterator.next() == null)
                    iterator.remove();
        }
        // skip is the number of real items between slots; span counts below set where the first
        // slot goes.
        int skip = 10;
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        // Screen width in dp, e.g. 1080 px at density 3.0 gives 360 dp.
        float dpWidth = outMetrics.widthPixels / density;
        int columns = 1;
        int spans;
        if (getActivity() != null) {
            // Widths of at least baseWidth*2 + 660 dp use two columns; the second test, at
            // baseWidth*2 + 980 dp, gives the same result.
            if (dpWidth >= baseWidth*2+640+20) {
                spans = 2;
                columns = 2;
            } else {
                spans = 1;
            }
            if (dpWidth >= baseWidth*2+960+20) {
                spans = 2;
                columns = 2;
            }
        } else {
            spans = 1;
        }
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                // An empty layout is replaced by the default layout preference and written onto
                // the module, so applyLayout sees the same value.
                module.setLayout(appContext.preferences.getDefaultLayout());
            }
            // Grid layouts triple the columns: on one column, spans = 3 and skip = 15. TILE
            // instead doubles the columns, so spans = 2 and skip = 10.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                spans = columns * 3;
                skip = spans * 5;
                // Tiles use fewer columns
                if (module.getLayout().equals("TILE")) {
                    columns = columns * 2;
                    skip = columns * 5;
                    spans = columns;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                // X2 and X3 card variants multiply the columns by 2 or 3 and set skip to five
                // times that; plain cards keep skip = 10. spans then equals the column count.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columns = columns * 2;
                        skip = columns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columns = columns * 3;
                        skip = columns * 5;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columns = columns * 2;
                        skip = columns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columns = columns * 3;
                        skip = columns * 5;
                    }
                }
                spans = columns;
            }
        }

        if (appending && !resetSlots) {
            // Continues the spacing from the list already shown. With 25 entries in the adapter,
            // spans 1 and skip 10: (25 - 1 - 2) % 11 = 0, so a new page of 50 gets slots at 10,
            // 21, 32, 43 and 54.
            int insertionOffset = (adapter.getItems().size() - spans - 2) % (skip + 1);
            if (items != null) {
                for (int i = skip - insertionOffset; i <= items.size(); i += (skip + 1))
                    items.add(i, null);
            }
        }
        else
        {
            if (items != null) {
                // Fresh lists get the first slot at index spans and then one every skip + 1
                // entries. With spans 1, skip 10 and 25 items, slots land at 1, 12 and 23, and the
                // header added afterwards shifts them to 2, 13 and 24.
                for (int i = spans; i <= items.size(); i += (skip + 1))
                    items.add(i, null);
            }
        }
    }

    /**
     * Chooses the row layout, column count and background from the module's layout string, with
     * any unknown value or a null module falling through to the default list. createAdapter builds
     * a new adapter from items; a new layout manager is made only when none exists or forceReset
     * is true, and only then are scrolling, decorations, clicks and the scroll target set up.
     */
    public final void applyLayout(boolean createAdapter, List<FeedItem> items, boolean scrollToItem, boolean forceReset) {

        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        // Wide screens use two columns
        int span = 1;
        if (getActivity() != null) {
            // span is 1, or 2 on screens at least baseWidth*2 + 660 dp wide; the same thresholds
            // as addPlaceholderSlots keep slots aligned with rows.
            if (dpWidth >= baseWidth*2+640+20) span = 2;
            if (dpWidth >= baseWidth*2+960+20) span = 2;
        }

        if (module != null) {
            // Writes the default layout onto the module when none is set, so every branch below
            // compares a non-empty string.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                // GRID and GRID_COMPACT use three columns per span and TILE two, so a phone with
                // span 1 shows 3 or 2 columns, and span 2 shows 6 or 4.
                int gridSpan = span * 3;
                int layoutId;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    layoutId = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    gridSpan = span * 2;
                    layoutId = R.layout.feeditem_tile_item_classic_simple;
                } else {
                    layoutId = R.layout.feeditem_grid_item_classic_simple;
                }
                if (createAdapter) {
                    // The last argument is one more than the grid column count, for example 4 for
                    // a three-column grid.
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, layoutId, -1, DensityUtils.dpToPx(appContext, 6.0F), true, false, module.getLayout(), mainActivity.getAdapterOptions(), gridSpan + 1);
                    adapter.setHasStableIds(false);
                }
                // An existing layout manager is kept unless forceReset is set, which preserves
                // scrolling when only the adapter changes.
                if (recyclerView.getLayoutManager() == null || forceReset) {
                    GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, gridSpan);
                    int finalSpan = gridSpan;
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;
                            // Full-width view types take the whole row
                            switch(adapter.getItemViewType(position)) {
                                case 0:
                                case -1:
                                case -2:
                                    return finalSpan;
                                default:
                                    return 1;
                            }
                        }
                    });
                    // Scroll state is restored before the manager is attached, then cleared so it
                    // is not restored twice.
                    if (savedLayoutState != null) {
                        mLayoutManager.onRestoreInstanceState(savedLayoutState);
                        savedLayoutState = null;
                    }

                    recyclerView.setLayoutManager(mLayoutManager);

                    // Must come after setLayoutManager, because the pager reads the recycler's
                    // layout manager.
                    setupScrollListener();

                    removeItemDecorations();

                    getToolbarOffset();

                    setupItemClickListeners();

                    // Grids scroll to gridSpan positions before the target and lists to the target
                    // itself, so the remembered item stays in view after a rotation.
                    if (scrollToItem)
                        scrollToFeedItem(gridSpan);
                }
                return;
            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }
                if (createAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, (module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich), R.layout.feeditem_list_item_classic_rich_3thumb, DensityUtils.dpToPx(appContext, 4.0F), false, true, module.getLayout(), mainActivity.getAdapterOptions(), span + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceReset) {
                    GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, span);
                    int finalSpan = span;
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;
                            switch (adapter.getItemViewType(position)) {
                                case 0:
                                case -1:
                                case -2:
                                    return finalSpan;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (savedLayoutState != null) {
                        mLayoutManager.onRestoreInstanceState(savedLayoutState);
                        savedLayoutState = null;
                    }
                    recyclerView.setLayoutManager(mLayoutManager);

                    setupScrollListener();

                    removeItemDecorations();

                    getToolbarOffset();

                    setupItemClickListeners();

                    if (scrollToItem)
                        scrollToFeedItem(0);
                }
                return;
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                // Card column counts follow the variant: span, span * 2 for X2 and span * 3 for
                // X3, each with its own row layout.
                int cardSpan;
                int layoutId;
                int layoutId3thumb;
                // Use different layout for the X2 and X3 variants
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        cardSpan = span * 2;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layoutId3thumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        cardSpan = span * 3;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        layoutId3thumb = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        cardSpan = span;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layoutId3thumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        cardSpan = span * 2;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                        layoutId3thumb = R.layout.feeditem_list_item_classic_mg_card_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        cardSpan = span * 3;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        layoutId3thumb = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    } else {
                        cardSpan = span;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                        layoutId3thumb = R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                }

                if (createAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, layoutId, layoutId3thumb, DensityUtils.dpToPx(appContext, 4.0F), false, false, module.getLayout(), mainActivity.getAdapterOptions(), cardSpan + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceReset) {
                    GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, cardSpan);
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;
                            switch (adapter.getItemViewType(position)) {
                                case 0:
                                case -1:
                                case -2:
                                    return cardSpan;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (savedLayoutState != null) {
                        mLayoutManager.onRestoreInstanceState(savedLayoutState);
                        savedLayoutState = null;
                    }

                    recyclerView.setLayoutManager(mLayoutManager);

                    setupScrollListener();

                    removeItemDecorations();

                    getToolbarOffset();

                    setupItemClickListeners();

                    if (scrollToItem)
                        scrollToFeedItem(1);
                }
                return;
            } else if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (createAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DensityUtils.dpToPx(appContext, 4.0F), false, false, module.getLayout(), mainActivity.getAdapterOptions(), span+1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceReset) {
                    GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, span);

                    int finalSpan = span;
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;
                            switch (adapter.getItemViewType(position)) {
                                case 0:
                                case -1:
                                case -2:
                                    return finalSpan;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (savedLayoutState != null) {
                        mLayoutManager.onRestoreInstanceState(savedLayoutState);
                        savedLayoutState = null;
                    }

                    recyclerView.setLayoutManager(mLayoutManager);

                    setupScrollListener();

                    removeItemDecorations();

                    getToolbarOffset();

                    setupItemClickListeners();

                    if (scrollToItem)
                        scrollToFeedItem(1);
                }
                return;
            }
        }
        // Fallback for a null module or an unrecognised layout: the default list rows with the
        // base span.
        if (appContext.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }
        if (createAdapter) {
            // Without a module, the adapter is told the layout is LIST.
            adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DensityUtils.dpToPx(appContext, 4.0F), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getAdapterOptions(), span+1);
            adapter.setHasStableIds(false);
        }
        if (recyclerView.getLayoutManager() == null || forceReset) {
            GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, span);

            int finalSpan = span;
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter == null)
                        return 1;
                    switch (adapter.getItemViewType(position)) {
                        case 0:
                        case -1:
                        case -2:
                            return finalSpan;
                        default:
                            return 1;
                    }
                }
            });

            if (savedLayoutState != null) {
                mLayoutManager.onRestoreInstanceState(savedLayoutState);
                savedLayoutState = null;
            }
            recyclerView.setLayoutManager(mLayoutManager);

            setupScrollListener();

            removeItemDecorations();

            getToolbarOffset();

            setupItemClickListeners();

            if (scrollToItem)
                scrollToFeedItem(1);
        }
    }

    /**
     * A tap opens the item through the host activity, and a long press shows its bottom-sheet menu
     * and consumes the event.
     */
    public final void setupItemClickListeners() {
        // Open the item on single click
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(
                (recyclerView, position, v) -> {
                    openFeedItem(position);
                }
        );

        // Display that item's options on long click
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(
                (recyclerView, position, v) -> {
                    showItemMenu(position);
                    return true;
                }
        );
    }



    /**
     * Removes decorations one at a time from index 0 until none remain, so a rebuilt layout starts
     * without leftover spacing.
     */
    public final void removeItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Scans every adapter position for the remembered id and scrolls span positions before each
     * match; the id is cleared in finally, so a failed or missed scroll is not retried.
     */
    public final void scrollToFeedItem(int span) {
        try {
            if (pendingScrollItemId != null) {
                if (adapter != null) {
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        FeedItem item = adapter.getItem(i);
                        if (item != null && item.getFeedItemId().equals(pendingScrollItemId)) {
                            recyclerView.getLayoutManager().scrollToPosition(i - span);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            pendingScrollItemId = null;
        }
    }

    /**
     * Builds a bottom-sheet menu for one item, hiding entries by metadata, module type and the
     * item's download state; there is no menu in preview mode or without a module.
     */
    public final void showItemMenu(int position) {
        if (module == null) {
            return;
        }
        if (displayType == ModuleType.Preview) {
            return;
        }
        selectPosition(position);
        FeedItem item = getFeedItem(position);
        if (item == null) {
            return;
        }
        final MetadataModuleFeed metadataFeed = appContext.feedQueryRepository.metadataFeeds.get(item.getFeed().getFeedId());
        // Get Effective Theme
        int bottomSheetDialogTheme = (appContext.themeManager.isDarkTheme())? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
        final FeedItemBottomSheetDialog dialog = new FeedItemBottomSheetDialog(getActivity(), bottomSheetDialogTheme);
        // Every choice first dismisses the dialog. The download delete, resume and pause entries
        // act on the media download and then redraw the row.
        BottomSheetMenu mBottomSheetMenu = new BottomSheetMenu(getActivity(), BottomSheetMenu.Type.LIST, null, new BottomSheetMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (dialog.isShowing())
                    dialog.dismiss();
                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStarAsync(position);
                    return true;
                }
                else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleReadAsync(position);
                    return true;
                }
                else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openChannelAsync(position);
                    return true;
                }
                else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayedAsync(position);
                }
                else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                    return true;
                }
                else if (menuItem.getItemId() == R.id.menu_media_download) {
                    downloadMedia(position);
                    return true;
                }
                else if (menuItem.getItemId() == R.id.menu_delete) {
                    appContext.mediaManager.deleteDownload(item);
                    adapter.refreshItem(item);
                    return true;
                }
                else if (menuItem.getItemId() == R.id.menu_resume) {
                    appContext.mediaManager.resumeDownload(item);
                    adapter.refreshItem(item);
                    return true;
                }
                else if (menuItem.getItemId() == R.id.menu_pause) {
                    appContext.mediaManager.pauseDownload(item);
                    adapter.refreshItem(item);
                }
                return true;
            }
        }, appContext.themeManager.isDarkTheme());
        List<Integer> hiddenIds = new ArrayList<>();
        // Delete is hidden only when feed metadata exists and either the feed or the app-wide
        // setting forbids it.
        if (metadataFeed != null && (metadataFeed.IsAllowDelete == false || appContext.metadata.MetadataSetting.IsAllowDelete == false)) {
            hiddenIds.add(R.id.feeditem_context_menu_delete);
        }
        // Only aggregated modules offer going to the item's channel
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            hiddenIds.add(R.id.feeditem_context_menu_goto_channel);
        }
        if (item.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                // An item with an enclosure gets no menu at all when the download manager is not
                // available.
                return;
            }
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download mDownload = downloadTracker.getDownload(item.getMediaUrl());
            // Without a download only "download" remains. Once one exists, resume is hidden while
            // downloading, pause while failed, stopped or queued, and both once completed.
            if (mDownload == null) {
                hiddenIds.add(R.id.menu_resume);
                hiddenIds.add(R.id.menu_pause);
                hiddenIds.add(R.id.menu_delete);
            } else {
                hiddenIds.add(R.id.menu_media_download);
                if (mDownload.state == Download.STATE_DOWNLOADING) {
                    hiddenIds.add(R.id.menu_resume);
                }
                if (mDownload.state == Download.STATE_FAILED || mDownload.state == Download.STATE_STOPPED || mDownload.state == Download.STATE_QUEUED) {
                    hiddenIds.add(R.id.menu_pause);
                }

                if (mDownload.state == Download.STATE_COMPLETED) {
                    hiddenIds.add(R.id.menu_resume);
                    hiddenIds.add(R.id.menu_pause);
                }
            }
        } else {
            // Items without an enclosure lose every media entry and the played toggle.
            hiddenIds.add(R.id.menu_resume);
            hiddenIds.add(R.id.menu_pause);
            hiddenIds.add(R.id.menu_delete);
            hiddenIds.add(R.id.menu_media_download);
            hiddenIds.add(R.id.feeditem_context_menu_toggle_played);
        }

        // menu_download is hidden when a download already exists or the item has no enclosure.
        if (item.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download mDownload = downloadTracker.getDownload(item.getMediaUrl());
            if (mDownload != null) {
                hiddenIds.add(R.id.menu_download);
            }
        }
        else
        {
            hiddenIds.add(R.id.menu_download);
        }

        // The app-wide setting can remove all download actions regardless of state.
        if (appContext.metadata.MetadataSetting.IsAllowPodcastDownload == false) {
            hiddenIds.add(R.id.menu_resume);
            hiddenIds.add(R.id.menu_pause);
            hiddenIds.add(R.id.menu_delete);
            hiddenIds.add(R.id.menu_media_download);
        }

        mBottomSheetMenu.inflateMenu(R.menu.feeditem_context_menu, hiddenIds);

        if (appContext.themeManager.isDarkTheme()) {
            mBottomSheetMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            mBottomSheetMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // Opens fully expanded and skips the collapsed state, so the whole menu shows at once.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.setContentView(mBottomSheetMenu);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    public void onLayoutSelected(String layout) {
        // Stores the chosen layout on the module, then recomputes placeholder slots for it and
        // restores the header entry.
        module.setLayout(layout);
        List<FeedItem> items = adapter.getItems();
        if (!appContext.isAdFree) {
            addPlaceholderSlots(items, true, false);
            items.add(0, null);
        }
        // Detaching both adapter and layout manager, then forcing applyLayout with createAdapter,
        // builds a new adapter and grid for the new layout.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        applyLayout(true, items, false, true);
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public void loadItems() {
        try {
            // Starts a load only when no task exists or the last finished; calls while one runs
            // are dropped, not queued.
            if (loadItemsTask == null || loadItemsTask.getStatus() == BackgroundTask.Status.FINISHED) {
                loadItemsTask = new LoadItemsTask();
                loadItemsTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void refreshItemStates() {
        try {
            // Same guard as loadItems: at most one state refresh runs at a time.
            if (refreshStatesTask == null || refreshStatesTask.getStatus() == BackgroundTask.Status.FINISHED) {
                refreshStatesTask = new RefreshStatesTask();
                refreshStatesTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void updateTitle() {
        // Update channel title
        try {
            // The toolbar title is chosen in order: search term, then preview title, then the
            // formatted module name; nothing changes when the title view is absent.
            if (titleView != null) {
                // Set to search term
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                }
                // If preview, set to preview title
                else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                }
                // Otherwise, set to module title
                else if (module != null) {
                    String moduleTitle = TextFormatter.format(appContext, module.getName());
                    mainActivity.setToolbarTitle(moduleTitle);
                }
            }
        } catch (Exception e) {
            // Exceptions without a message are dropped without logging.
            if (e.getMessage() != null)
                ErrorLogger.log(e);
        }
    }

    public final void registerRefreshReceiver() {
        // Listens for the app's refresh action; the receiver calls onRefreshBroadcast.
        refreshReceiver = new RefreshReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.refreshAction);
        getActivity().registerReceiver(refreshReceiver, filter);
    }

    public final void showSortDialog() {
        try {
            CharSequence[] sortByOptions = getResources().getTextArray(R.array.sortarticleby_entries);
            // The checked entry is the stored sort order, as an index into the sort entries array.
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(getActivity()).setSingleChoiceItems(sortByOptions, appContext.preferences.getSortOrder(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int selected) {
                    appContext.preferences.setSortOrder(selected);
                    // Dropping and detaching the adapter makes the reload go through applyLayout,
                    // so a fresh adapter is built with the newly sorted items.
                    adapter = null;
                    recyclerView.setAdapter(null);
                    loadItems();
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void confirmDeleteAll(final boolean readOnly) {
        try {
            // Show confirm dialog
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // Starts DeleteAllTask with no list, so it collects matching items itself;
                    // readOnly limits it to read items.
                    new DeleteAllTask(null, true, readOnly).execute();
                    sweetAlertDialog.dismiss();
                }
            }).setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sd) {
                    sd.dismiss();
                }
            });
            pDialog.show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new MarkAllReadTask().execute();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            // Confirmation is shown only when that preference is on; otherwise the task starts at
            // once.
            if (appContext.preferences.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message).setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void showSpeedDialog() {
        SpeedDialogFragment fragment = SpeedDialogFragment.newInstance();
        // The dialog gets this fragment as listener, so a chosen layout comes back through
        // onLayoutSelected.
        fragment.moduleId = moduleId;
        fragment.module = module;
        fragment.listener = this;
        fragment.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        fragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });
    }

    /**
     * Interface that must be implemented by the parent Activity.
     */
    public interface ArticleListener {
        /**
         * Receives the full list with null entries, the tapped position and the fragment's paging
         * state.
         */
        void openArticles(List<FeedItem> items, Module module, ModuleType displayType, String searchTerm, int pageIndex, boolean endReached, int position, Long moduleId);
    }

    /**
     * Loads the first page for the current display type, rebuilds the module, feed and metadata
     * lookups, inserts placeholder slots and the header entry, and then either feeds the existing
     * adapter or builds a new one.
     */
    public class LoadItemsTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            // Show the refresh
            startRefreshing();
            // Reset here so a reload starts from the first page and the scroll pager forgets
            // earlier page triggers.
            pageIndex = 0;
            endReached = false;
            if (scrollListener != null)
                scrollListener.reset();
            // E.g. an adapter showing 120 entries makes this load fetch 120 rows; with 50 or fewer
            // entries it fetches 50.
            if (adapter != null && adapter.getItemCount() > 50) {
                itemsPerPage = adapter.getItemCount();
            }
            else
            {
                itemsPerPage = 50;
            }
        }

        @Override
        public Void doInBackground(final Void... params) {
            try {
                List<Module> modules = appContext.database.getModules();
                // Get modules
                if (modulesById == null) {
                    modulesById = new Hashtable<Long, Module>();
                }
                if (modules != null) {
                    // Entries are added or overwritten but never removed, unless the database
                    // returns no module list.
                    for (Module m : modules) {
                        modulesById.put(m.getModuleId(), m);
                    }
                } else {
                    modulesById.clear();
                }
                if (moduleId != null) {
                    // The module object is refreshed from the database on every load, so layout or
                    // name changes appear.
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                List<Feed> feeds = appContext.database.getFeeds();
                appContext.feedQueryRepository.feedList = feeds;

                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }

                // Cleared and refilled on each load so it maps only current feeds to their
                // metadata.
                if (appContext.feedQueryRepository.metadataFeeds == null) {
                    appContext.feedQueryRepository.metadataFeeds = new Hashtable<>();
                } else {
                    appContext.feedQueryRepository.metadataFeeds.clear();
                }

                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);

                        // Add those keys that contain metadata
                        for (MetadataModuleFeed metadataFeed : appContext.metadata.MetadataModuleFeeds) {
                            // Metadata is matched to a feed by Guid, and the first match wins.
                            if (metadataFeed.Guid.equals(feed.getGuid())) {
                                appContext.feedQueryRepository.metadataFeeds.put(feed.getFeedId(), metadataFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                // Publishes this fragment's feed map on the shared repository, where the preview
                // branch adds its own feed.
                appContext.feedQueryRepository.feeds = feedsById;
                long previewItemId = 0L;
                switch (displayType) {
                    case Media:
                    case Module:
                        // With pageIndex reset to 0, each query asks for itemsPerPage rows from
                        // offset 0.
                        items = appContext.database.getModuleFeedItems(moduleId, (pageIndex+1)*itemsPerPage, 0L);
                        break;
                    case FeedGroup: {
                        // Feed groups keep their member feeds as JSON on the module; a group
                        // without feeds leaves items null, which becomes an empty list below.
                        FeedGroupModel feedGroupModel = new Gson().fromJson(module.getJsonData(), FeedGroupModel.class);
                        if (feedGroupModel != null && feedGroupModel.feeds != null && feedGroupModel.feeds.size() > 0) {
                            items = appContext.database.getFeedGroupItems(feedGroupModel, (pageIndex+1)*itemsPerPage, 0L);
                        }
                        break;
                    }
                    case All:
                        items = appContext.database.getAllFeedItems(itemsPerPage*(pageIndex+1), 0L);
                        break;
                    case Search:
                        items = appContext.database.searchFeedItems(searchTerm, (pageIndex+1)*itemsPerPage, 0L);
                        break;
                    case FeedQuery:
                        items = appContext.feedQueryRepository.query(module, (pageIndex+1)*itemsPerPage, 0L);
                        break;
                    case Download:
                        // Downloads list the non-deleted enclosure items whose ids appear among
                        // the tracker's download ids.
                        items = appContext.database.getFeedItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIdList(), (pageIndex+1)*itemsPerPage, 0L);
                        break;
                    case Preview: {
                        // Parse the preview link as RSS, then Atom, then RDF
                        Feed feed = new Feed();
                        // Tries RSS first, then Atom, then RDF, each only if the previous one
                        // failed or returned nothing, and tags the feed type of the parser that
                        // succeeded.
                        feed.setLink(previewLink);
                        try {
                            ParseResult result = new ParserRss(appContext).parse(feed);
                            if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }
                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                result = new ParserAtom(appContext).parse(feed);
                                if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                result = new ParserRdf(appContext).parse(feed);
                                if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }
                            // A failed, empty or unchanged parse returns at once, before the
                            // empty-list and header handling below, leaving items as they are.
                            if (result == null || result.getStatus() == ParseResult.Status.Failed || result.getFeed() == null || result.getFeed().getFeedItems() == null) {
                                return null;
                            }
                            else if (result.getStatus() == ParseResult.Status.NoChange) {
                                return null;
                            }
                            items = result.getFeed().getFeedItems();
                            module = new Module();
                            Feed previewFeed = new Feed();
                            // The preview feed uses id -1 and its items get ids 0, 1, 2 in order,
                            // so they can be looked up without touching stored feeds.
                            previewFeed.setFeedId(-1L);
                            previewFeed.setLink(previewLink);
                            previewFeed.setTitle(previewTitle);
                            if (previewImages != null && previewImages.size() > 0)
                                previewFeed.setImageLink(previewImages.get(0));
                            appContext.feedQueryRepository.feeds.put(previewFeed.getFeedId(), previewFeed);
                            for (FeedItem item : items) {
                                item.setFeed(previewFeed);
                                item.setFeedItemId(previewItemId);
                                appContext.syncManager.prepareItem(previewFeed, item);
                                previewItemId += 1L;
                            }
                            // Items are prepared one by one against the preview feed and then
                            // processed together.
                            appContext.syncManager.processItems(items, false);
                        }
                        catch(Exception ex) {
                            ErrorLogger.log(ex);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // A null result becomes an empty list, so the header entry can still be added and
                // an empty list shows as just the header.
                if (items == null) {
                    items = new ArrayList<>();
                }
                // Set item count
                itemCount = items.size();
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Clears the flag on every loaded item before display.
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }
                if (!appContext.isAdFree)
                {
                    // Slots are inserted before the header, so the header shifts every slot down
                    // by one position.
                    addPlaceholderSlots(items, false, false);
                }
                items.add(0, null);
            }
            catch(Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                // Hide the refresh
                stopRefreshing();
                // Update title
                if (!(getParentFragment() instanceof ParentFragment)) {
                    updateTitle();
                }
                // An attached adapter just takes the new list; otherwise applyLayout creates the
                // adapter and, if needed, the grid.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(items);
                } else {
                    applyLayout(true, items, false, false);
                }
                // A count of one means only the header entry, so the empty view is shown instead
                // of the list.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            // Cleared after post-execute so loadItems can start a new task even if this one was
            // never marked finished.
            loadItemsTask = null;
        }

    }

    /**
     * Fetches the next 50 items after those already loaded, inserts slots continuing the existing
     * spacing, and appends them to the adapter.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(final Void... params) {
            try {
                // Incremented before the offset is computed. With itemsPerPage 50, the first call
                // reads 50 rows from offset 50, the second from 100, and so on.
                pageIndex++;
                if (adapter != null && !endReached) {
                    switch (displayType) {
                        case Media:
                        case Module:
                            items = appContext.database.getModuleFeedItems(moduleId, 50L, itemsPerPage + (pageIndex - 1) * 50L);
                            break;
                        case FeedGroup: {
                            FeedGroupModel feedGroupModel = new Gson().fromJson(module.getJsonData(), FeedGroupModel.class);
                            if (feedGroupModel != null && feedGroupModel.feeds != null && feedGroupModel.feeds.size() > 0) {
                                items = appContext.database.getFeedGroupItems(feedGroupModel, 50L, itemsPerPage + (pageIndex - 1) * 50L);
                            }
                            break;
                        }
                        case All:
                            items = appContext.database.getAllFeedItems(50L, itemsPerPage + (pageIndex - 1) * 50L);
                            break;
                        case Search:
                            items = appContext.database.searchFeedItems(searchTerm, 50L, itemsPerPage + (pageIndex - 1) * 50L);
                            break;
                        case FeedQuery:
                            items = appContext.feedQueryRepository.query(module, 50L, itemsPerPage + (pageIndex - 1) * 50L);
                            break;
                        case Download:
                            items = appContext.database.getFeedItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIdList(), 50L, itemsPerPage + (pageIndex - 1) * 50L);
                            break;
                        default:
                            break;
                    }
                }
                if (!appContext.isAdFree)
                {
                    // appending mode uses the adapter's current size to keep slot spacing
                    // consistent across pages.
                    addPlaceholderSlots(items, false, true);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                // Fewer than 50 new items, or none, marks the end, and later calls query nothing.
                if (items != null && items.size() != 0) {
                    // Load more
                    adapter.addItems(items);
                    itemCount = adapter.getItemCount();
                    if (items.size() < 50) {
                        endReached = true;
                    }
                }
                else {
                    endReached = true;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

    }

    /**
     * Reloads the items already shown, copies changed fields onto the displayed objects in place,
     * and notifies the adapter only when something differed.
     */
    public class RefreshStatesTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            startRefreshing();
        }

        @Override
        public Void doInBackground(final Void... params) {

            try {
                // Reloads the adapter's current list and indexes the results by id for matching.
                items = appContext.database.reloadFeedItems(adapter.getItems());
                itemsById = new Hashtable<>();
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0) {
                        continue;
                    }
                    FeedItem latest = itemsById.get(item.getFeedItemId());
                    // Only items whose reloaded copy compares unequal take on its values; header,
                    // slot and negative-id entries are skipped.
                    if (latest != null && !latest.compare(item, appContext)) {
                        item.applyChange(latest);
                        changed = true;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                // Hide the refresh
                stopRefreshing();
                // Update title
                if (!(getParentFragment() instanceof ParentFragment)) {
                    updateTitle();
                }
                // Redraws the whole list only when at least one item changed.
                if (adapter != null && recyclerView.getAdapter() != null && changed == true) {
                    adapter.notifyDataSetChanged();
                }
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // Re-applies the layout without a new adapter, which builds a layout manager only
                // if none exists.
                applyLayout(false, null, false, false);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            refreshStatesTask = null;
        }

    }

    /**
     * Marks everything in the current view as read, choosing between a module-wide update, a
     * metadata query, or the loaded items, then reloads.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Show the refresh
            startRefreshing();
        }

        @Override
        public Void doInBackground(final Void... params) {
            try {
                // Feed, Media and FeedGroup modules are marked read in one database call by module
                // id.
                if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
                    appContext.database.markModuleRead(moduleId);
                }
                else if (module != null && module.getType().equals("FeedQuery")) {
                    List<MetadataModuleFeedSql> metadataModuleSqls = appContext.metadata.MetadataModuleFeedSqls;
                    for (MetadataModuleFeedSql moduleFeedSql : metadataModuleSqls) {
                        List<MetadataModule> metadataModules = appContext.metadata.MetadataModules;
                        for (MetadataModule m : metadataModules) {
                            // A FeedQuery module uses the first metadata SQL whose ModuleId
                            // matches a metadata module with the same Guid, and returns after
                            // running it.
                            if (m.Id == moduleFeedSql.ModuleId && m.Guid.equals(module.getGuid())) {
                                appContext.database.markReadByQuery(moduleFeedSql.Query);
                                return null;
                            }
                        }
                    }
                }
                else {
                    // Any other view, including All, Search and Download, marks only the items
                    // currently loaded in the adapter.
                    List<FeedItem> items =  adapter.getItems();
                    appContext.database.markFeedItemsRead(items);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            // Reloads so that hidden-read filtering and read styling take effect.
            loadItems();
            // Hide the refresh
            stopRefreshing();
            // Refresh the unread count
            mainActivity.refreshUnreadCount();
        }

    }

    /**
     * Deletes one item unless its feed's metadata forbids deletion. In undoable mode the row is
     * removed at once and an Undo snackbar is offered; otherwise the list reloads after a short
     * delay.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {

        public final boolean undoable;
        public FeedItem item;

        public DeleteItemTask(FeedItem item, boolean undoable) {
            this.item = item;
            this.undoable = undoable;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Show the refresh
            startRefreshing();
        }

        @Override
        public Void doInBackground(final Void... params) {
            try {
                // Check if this feed allows delete in metadata
                MetadataModuleFeed metadataFeed = appContext.feedQueryRepository.metadataFeeds.get(item.getFeed().getFeedId());
                // Feeds without metadata allow deletion; the undoable flag is passed straight to
                // the database call.
                if (metadataFeed == null || metadataFeed.IsAllowDelete) {
                    appContext.database.deleteFeedItem(item, undoable);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            // Removes the row without a reload and offers Undo for 6000 ms.
            if (undoable) {
                adapter.removeItem(item);

                List<FeedItem> items =  adapter.getItems();
                if (appContext.feedQueryRepository != null && items != null) {
                    items.remove(item);
                }

                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.applyTheme(snackbar);
                // Undo reruns this task for the same item with undoable false.
                snackbar.setAction(R.string.undo, view -> new DeleteItemTask(item, false).execute());
                snackbar.show();
                mainActivity.showInterstitial();
            } else {
                // The non-undoable path reloads the whole list after 500 ms instead of removing a
                // single row.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        loadItems();
                    }
                }, 500);
            }
            // Hide the refresh
            stopRefreshing();
            // Refresh the unread count
            mainActivity.refreshUnreadCount();

        }

    }

    /**
     * Deletes many items in one database call. Without a list it collects every matching item for
     * the current view; with a list it deletes exactly those items.
     */
    public class DeleteAllTask extends BackgroundTask<Void, Void, Void> {

        public boolean readOnly;
        public final boolean showUndo;
        public List<FeedItem> items;
        public int affected = 0;
        public boolean useList;
        public List<FeedItem> loadedItems;

        /**
         * A null list means collect items in doInBackground; a given list is used as is and skips
         * collection.
         */
        public DeleteAllTask(List<FeedItem> items, boolean showUndo, boolean readOnly) {
            this.showUndo = showUndo;
            if (items == null) {
                this.items = new ArrayList<>();
                this.readOnly = readOnly;
                this.useList = false;
            } else {
                this.items = items;
                this.readOnly = readOnly;
                this.useList = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                // Show the refresh
                startRefreshing();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(final Void... params) {
            try {
                // Collect the items to delete
                if (useList == false) {
                    // Collects up to 50000 items from offset 0 for the display type, so a single
                    // pass covers far more than the loaded pages.
                    switch (displayType) {
                        case Media:
                        case Module:
                            loadedItems = appContext.database.getModuleFeedItems(moduleId, 50000L, 0L);
                            break;
                        case FeedGroup: {
                            FeedGroupModel feedGroupModel = new Gson().fromJson(module.getJsonData(), FeedGroupModel.class);
                            if (feedGroupModel != null && feedGroupModel.feeds != null && feedGroupModel.feeds.size() > 0) {
                                loadedItems = appContext.database.getFeedGroupItems(feedGroupModel, 50000L, 0L);
                            }
                            break;
                        }
                        case All:
                            loadedItems = appContext.database.getAllFeedItems(50000L, 0L);
                            break;
                        case Search:
                            loadedItems = appContext.database.searchFeedItems(searchTerm, 50000L, 0L);
                            break;
                        case FeedQuery:
                            loadedItems = appContext.feedQueryRepository.query(module, 50000L, 0L);
                            break;
                        case Download:
                            loadedItems = appContext.database.getFeedItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIdList(), 50000L, 0L);
                            break;
                        default:
                            break;
                    }

                    // Skips unread items when readOnly is set, starred items always, and items
                    // whose feed metadata forbids deletion.
                    for (FeedItem item : loadedItems) {
                        if (readOnly && item.getIsRead() == false)
                            continue;
                        // Ignore those that are starred
                        if (item.getIsStar())
                            continue;
                        // Check whether the feed is allowed metadata delete
                        MetadataModuleFeed metadataFeed = appContext.feedQueryRepository.metadataFeeds.get(item.getFeed().getFeedId());
                        if (metadataFeed != null && !metadataFeed.IsAllowDelete)
                            continue;
                        items.add(item);
                    }
                }
                // Delete them all
                if (items != null) {
                    // affected is the count returned by the database and is shown in the snackbar.
                    affected = appContext.database.deleteFeedItems(items, showUndo);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                // With undo, the list reloads and a snackbar shows the count with an Undo action
                // for 6000 ms; the undo pass itself only reloads and refreshes counts.
                if (showUndo) {
                    loadItems();

                    // Hide the refresh
                    stopRefreshing();
                    // Refresh the unread count
                    mainActivity.refreshUnreadCount();

                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), affected + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.applyTheme(snackbar);
                    // Undo reruns the task with the same collected list and showUndo false, so it
                    // collects nothing and shows no second snackbar.
                    snackbar.setAction(R.string.undo, view -> new DeleteAllTask(items, false, readOnly).execute());
                    snackbar.show();
                    mainActivity.showInterstitial();
                } else {
                    loadItems();
                    mainActivity.refreshUnreadCount();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

    }

    /**
     * Unsubscribes the current module, runs the database cleanup, and closes this fragment by
     * popping the back stack.
     */
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

        public UnsubscribeTask() {
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(final Void... params) {
            appContext.database.unsubscribeModule(moduleId, false);
            appContext.database.cleanUp();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public void onPostExecute(Void result) {
            // A detached fragment skips the pop; the unsubscribe has already been written.
            if (!isAdded()) {
                return;
            }
            // Close the fragment
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Finds the module that owns a tapped item's feed and asks the activity to open it.
     */
    public class OpenChannelTask extends BackgroundTask<Void, Void, Void> {
        public final int position;

        /**
         * Holds the target module and hides the fragment's own module field inside this task.
         */
        public Module module;

        public OpenChannelTask(final int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Show the refresh
            try {
                startRefreshing();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                FeedItem feedItem = adapter.getItem(position);
                if (feedItem == null || feedItem.getFeed() == null) {
                    return null;
                }
                // Get the channel
                Feed feed = feedsById.get(feedItem.getFeed().getFeedId());
                // Items whose feed is not in feedsById, or that have no feed, open nothing.
                if (feed == null) {
                    return null;
                }
                module = appContext.database.getModule(feed.getModuleId());
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (!isAdded()) {
                    return;
                }
                if (module != null) {
                    // Opens only when a module was found; otherwise the task ends quietly.
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Collects the ids of all tracked downloads, skipping entries without a download or a request.
     * Each id is parsed with Long.valueOf, so an id that is not a number throws
     * NumberFormatException to the caller.
     */
    public final List<Long> getDownloadIdList() {
        List<Long> downloadIds = new ArrayList<>();
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        for (Map.Entry<Uri, Download> entry : downloadTracker.getDownloads().entrySet()) {
            Download download = entry.getValue();
            if (download == null) {
                continue;
            }
            DownloadRequest request = download.request;
            if (request == null) {
                continue;
            }
            // Request ids were created from feed item ids in downloadMedia, which is why they
            // convert back to Long.
            downloadIds.add(Long.valueOf(request.id));
        }
        return downloadIds;
    }
}
