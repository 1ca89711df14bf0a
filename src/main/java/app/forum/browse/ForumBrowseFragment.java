/*
 * Shows one level of a module's forum tree, either the root or the children of a chosen forum, as
 * a tappable list under an overlaid toolbar. onActivityCreated reads the module and optional forum
 * id from the arguments and starts LoadTopicsTask, which fills the module's forum data through
 * appContext.forumManager off the main thread. On completion the task builds topicList from the
 * forums whose parentId matches forumId and binds a ForumTopicAdapter. A tap either opens the
 * item's URL or pushes a nested ForumBrowseFragment or a ForumTopicFragment into the parent
 * fragment's child manager. Menu refresh and swipe refresh clear the cached data and rerun the
 * task, and a submitted search opens ForumSearchActivity.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.free.fire.total.guide.R;

import app.core.common.model.DisplayMode;
import app.core.data.forum.ForumData;
import app.core.data.forum.ForumTopic;
import app.core.util.ColorUtils;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;
import app.core.common.BackgroundTask;
import app.core.common.IconTinter;
import app.core.helper.TextFormatter;

import java.util.ArrayList;
import java.util.List;

public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Set in onCreate by casting the application context, so the app's Application object must be
     * an ApplicationContext; almost every other method reads managers and theme settings from it.
     */
    public ApplicationContext appContext;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Bound to the thread that constructs the fragment; onRefresh uses it to stop the swipe
     * spinner after a fixed delay.
     */
    public final Handler handler = new Handler();
    public TextView emptyView;
    public MainActivity mainActivity;
    public ObservableListView listView;
    public long moduleId;
    public Module module;
    public ForumData forumData;
    /**
     * Kept for the life of the fragment instance, not its view, so onActivityCreated can tell a
     * first start (null) from a view rebuilt after returning from the back stack.
     */
    public LoadTopicsTask loadTask;
    /**
     * One list instance is reused: onPostExecute clears and refills it, and the adapter holds the
     * same reference.
     */
    public List<ForumTopic> topicList;
    public ForumTopicAdapter adapter;
    public SearchView searchView;
    public MenuItem searchMenuItem = null;
    /**
     * Adapter position of the last tapped row, already shifted past the header spacer.
     */
    public int selectedPosition;
    /**
     * "-1" marks the root level; onPostExecute may replace it with a real parent id when the root
     * has no direct children.
     */
    public String forumId = "-1";
    /**
     * Null at the root; otherwise the forum whose children are listed, and it is shown as the
     * first row unless it is subOnly.
     */
    public ForumTopic selectedForum = null;
    /**
     * Empty spacer row that keeps the first real row below the toolbar.
     */
    public View headerView;

    /**
     * Empty marker interface; onAttach only checks that the host activity implements it.
     */
    public interface ForumBrowseCallbacks {
    }

    /**
     * Title text is the selected forum's name, or the module name at the root, passed through
     * TextFormatter and coloured with the contrast colour of the theme's action bar background so
     * it stays readable.
     */
    public void updateTitle() {
        try {
            SpannableString spannableString;
            if (selectedForum == null) {
                spannableString = new SpannableString(TextFormatter.format(appContext, module.getName()));
            } else {
                spannableString = new SpannableString(TextFormatter.format(appContext, selectedForum.name));
            }
            spannableString.setSpan(
                    new ForegroundColorSpan(ColorUtils.contrastColor(
                            Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor))), 0,
                    spannableString.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(spannableString);
        } catch (Exception ex) {
            // Exceptions whose message is null are dropped without being logged.
            if (ex.getMessage() != null)
                ErrorLogger.log(ex);
        }
    }

    /**
     * Called from onCreateOptionsMenu once searchView has been taken from the menu item;
     * registering this fragment as listener is what routes a submitted query to onQueryTextSubmit.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            // Without a SearchManager the view still works through the listeners below, only
            // without the host activity's searchable configuration.
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Runs from LoadTopicsTask.onPreExecute; if the view is already gone, the resulting exception
     * is caught and logged.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Resolves the theme's actionBarSize attribute from the host activity in pixels, returning -1
     * when no dimension is found. Used both for the header spacer and for the swipe spinner
     * offset.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] attrs = {R.attr.actionBarSize};
        final TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);
        final int res = ta.getDimensionPixelSize(0, -1);
        // TypedArray instances are pooled by the framework and must be recycled after reading.
        ta.recycle();
        return res;
    }

    /**
     * Fades the progress bar out; the bar is only set to GONE when the animation ends, through
     * HideProgressListener.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                final Animation fadeOutAnimation = AnimationUtils.loadAnimation(this.getActivity(),
                        R.anim.fade_out_fast);
                fadeOutAnimation.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The cast result is not kept: it only verifies the host type, turning a wrong host into an
     * immediate ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            ForumBrowseCallbacks callbacks = (ForumBrowseCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
        // mainActivity is needed later by the scroll callbacks to hide and show the toolbar.
        mainActivity = (MainActivity) getActivity();
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.forum_browse, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        // Either the list or the empty text can start a pull-to-refresh, so refresh still works
        // when nothing is listed.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);
        final int swipeRefreshStart = getResources()
                .getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        final int swipeRefreshEnd = getResources()
                .getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // Extra offset below the action bar plus 50 dp. For example, a 112 px action bar at
        // density 2 adds 112 + 100 = 212 px to both the start and end margins of the spinner.
        final int actionSize = getActionBarHeight() + DensityUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, swipeRefreshStart + actionSize, swipeRefreshEnd + actionSize);

        // The layout background follows the dark or light theme.
        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle bundle = getArguments();
            // getLong returns 0 when the key is absent; a missing arguments bundle throws and is
            // logged by the catch below.
            moduleId = bundle.getLong("ModuleId");

            module = appContext.database.getModule(moduleId);
            forumData = appContext.forumManager.getForumData(moduleId);
            // The presence of ForumId decides the level: with it the screen lists that forum's
            // children, without it the root ("-1").
            if (bundle.containsKey("ForumId")) {
                forumId = bundle.getString("ForumId");
                selectedForum = appContext.forumManager.getForum(moduleId, forumId);
            } else {
                forumId = "-1";
                selectedForum = null;
            }
            View view = getView();

            listView = (ObservableListView) view.findViewById(R.id.list);
            headerView = new View(getActivity());
            // Spacer height is the action bar plus 54 dp so the first row starts below the
            // overlaid toolbar; its minimum height is the action bar alone.
            headerView.setLayoutParams(
                    new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            getActionBarHeight() + DensityUtils.dpToPx(appContext, 54)));
            headerView.setMinimumHeight(getActionBarHeight());
            // A clickable view handles its own touches, so taps on the spacer are consumed there
            // instead of reaching the item listener, whose position arithmetic assumes row 0 is
            // never passed.
            headerView.setClickable(true);
            listView.addHeaderView(headerView);

            // Both the list and the empty text start hidden; the load result or the rebind below
            // decides which one appears.
            listView.setVisibility(View.GONE);
            listView.setScrollViewCallbacks(this);

            emptyView = (TextView) view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Shift by one to skip the list header
                    selectedPosition = position - 1;
                    openItem(selectedPosition);
                }
            });

            // An existing task means the view was rebuilt for a fragment that had already loaded
            // (for example after back navigation), so the finished adapter is rebound instead of
            // loading again. If that task is still running, nothing is done here and onPostExecute
            // binds when it completes.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // With no adapter, the list stays hidden and the empty text is shown.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First view creation for this instance: the load starts here.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

            setUserVisibleHint(true);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflated before the try, so the menu exists even if the configuration below fails.
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);

            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search mode 1 shows the item, but the login check below sets visibility in both of
            // its branches and so decides the final state.
            if (appContext.searchConfig.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            // Searching is offered only when guests may search or the user is logged in, and only
            // then is the SearchView wired. This method runs again after each successful load
            // through invalidateOptionsMenu.
            if (!forumData.isGuestSearchAllowed() && !forumData.isLoggedIn()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);

                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
            }

            // Icons are tinted white when the action bar's contrast colour is white, otherwise
            // grey600, matching the title colour logic in updateTitle.
            if (ColorUtils.parseContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshMenuItem, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshMenuItem, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /* Opens the link or the forum at the given list position */
    public final void openItem(int position) {
        // Position must already exclude the header row; the lookup sits outside the try, so an
        // out-of-range position throws to the caller.
        ForumTopic forumTopic = adapter.getItem(position);
        try {
            // A non-empty, valid URL makes the row an external link; every other row is treated as
            // a forum id and passed on together with the id of the forum this screen shows.
            if (forumTopic.url != null && forumTopic.url.length() > 0 && URLUtil.isValidUrl(forumTopic.url)) {
                appContext.openUrl(forumTopic.url);
            } else {
                openForum(this.moduleId, forumTopic.id, forumId);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Chooses the next screen for a forum id. A forum that is not subOnly and has no children
     * opens its topics. The entry for the forum this screen already shows (ids equal) also opens
     * its topics. Everything else opens another browse level. Example: inside forum "7", tapping
     * the "7" row opens topics, while tapping child "9" that has children opens a browse of "9".
     */
    public void openForum(Long moduleId, String forumId, String selectedForumId) {
        ForumData forumData = appContext.forumManager.getForumData(moduleId);
        ForumTopic forum = appContext.forumManager.getForum(moduleId, forumId);
        // Ids unknown to the forum manager are ignored without navigating.
        if (forum == null)
            return;
        FragmentTransaction transaction;
        Fragment fr;
        Bundle bundle;

        boolean subforum = false;
        // The child scan is skipped for subOnly forums, since they go to a browse level unless
        // they are the selected one.
        if (!forum.subOnly) {
            for (ForumTopic sub : forumData.forums) {
                if (sub.parentId.equals(forumId)) {
                    subforum = true;
                    break;
                }
            }
        }

        if ((!forum.subOnly && !subforum) || TextUtils.equals(selectedForumId, forumId)) {
            fr = new ForumTopicFragment();
            bundle = new Bundle();
            bundle.putString("ARG_FORUM_ID", forumId);
            bundle.putLong("ARG_MODULE_ID", moduleId);
            bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            fr.setArguments(bundle);

            // Navigation goes through the parent fragment's child manager, so this fragment must
            // be hosted inside a parent fragment that owns forum_browse_root_frame.
            transaction = getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame, fr, "ForumTopicFragment");
            // Added to the back stack so Back returns to this instance, which then rebinds its
            // finished adapter in onActivityCreated without reloading.
            transaction.addToBackStack("ForumTopicFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        } else {
            fr = new ForumBrowseFragment();
            bundle = new Bundle();
            bundle.putString("ForumId", forumId);
            bundle.putLong("ModuleId", moduleId);
            fr.setArguments(bundle);

            transaction = getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame, fr, "ForumBrowseFragment");
            transaction.addToBackStack("ForumBrowseFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }
    }

    /**
     * Row view lookups stored in the row's tag so recycled rows skip findViewById.
     */
    public class ViewHolder {
        public TextView titleView;
        public ImageView iconView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_refresh: {
                // Clears the manager's cached data and forums, then nulls the local list so
                // doInBackground sees it empty and fetches again. A reload starts only when no
                // task exists or the last one has finished.
                appContext.forumManager.clearForumData(moduleId);
                appContext.forumManager.clearForums(moduleId);

                forumData.forums = null;
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }
            }
        }
        // Refresh is not reported as consumed; the method returns whatever the superclass returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            // The title is reapplied on every resume because the action bar is shared with other
            // screens.
            updateTitle();
            // The activity's app_bar_search text view acts as a search entry that expands the
            // menu's search item when tapped; it is shown only in search mode 2.
            TextView searchTextView = (TextView) getActivity().findViewById(R.id.app_bar_search);
            searchTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.searchConfig.getSearchMode() == 2) {
                searchTextView.setVisibility(View.VISIBLE);
            } else {
                searchTextView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Inner class, so it reads and writes this fragment's fields directly; onPostExecute touches
     * views and must run on the main thread.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        public LoadTopicsTask() {
        }

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Fetching happens only when the held forum list is null or empty, so a fragment
                // whose module data is already loaded skips the network. onPostExecute reads the
                // result from the forumData object this fragment already holds.
                if (forumData.forums == null || forumData.forums.size() == 0) {
                    // initiate forumData
                    appContext.forumManager.loadForumData(moduleId);
                    // initiate forums
                    if (forumData.config == null) {
                        if (!appContext.forumManager.isInitialized()) {
                            String categoryUrl = appContext.forumApi.getCategoryUrl(forumData);
                            String forumUrl = appContext.forumApi.getForumUrl(forumData);
                            appContext.forumManager.initialize(categoryUrl, forumUrl);
                        }
                        appContext.forumManager.loadConfig(moduleId);
                    }
                    appContext.forumManager.loadForums(moduleId);
                }
            } catch (Exception ex) {
                // Any failure is logged and reported as false, which onPostExecute turns into the
                // empty view and an error toast.
                ErrorLogger.log(ex);
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The result can arrive after the fragment is detached, when getString and getActivity
            // are no longer usable. A fragment on the back stack is still attached and binds here.
            if (getActivity() == null) {
                return;
            }
            // A null or false result shows the empty text and the standard error toast.
            if (result == null || !result) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            } else {
                try {

                    // The list is cleared rather than replaced so the old adapter's reference
                    // stays valid until the new adapter is bound.
                    if (topicList == null) {
                        topicList = new ArrayList<ForumTopic>();
                    } else {
                        topicList.clear();
                    }
                    // The selected forum leads the list so its own topics can be opened; openForum
                    // recognises this row because its id equals forumId.
                    if (selectedForum != null && !selectedForum.subOnly)
                        topicList.add(selectedForum);
                    for (ForumTopic topic : forumData.forums) {
                        if (topic.parentId.equals(forumId)) {
                            topicList.add(topic);
                        }
                    }
                    // At the root, fall back to the children of the first forum whose parent is not in the list
                    if (forumId.equals("-1") && forumData.forums.size() > 0 && topicList.size() == 0) {
                        // For each forum, looks for another forum whose id equals its parentId;
                        // the first forum without one is taken to be at the top, and its parentId
                        // becomes forumId. Example: if every top forum has parentId "0" and no
                        // forum has id "0", forumId becomes "0" and all of them are listed.
                        // forumId stays changed for later taps and refreshes.
                        for (ForumTopic c : forumData.forums) {
                            boolean exist = false;
                            for (ForumTopic f : forumData.forums) {
                                if (c.parentId.equals(f.id)) {
                                    exist = true;
                                    break;
                                }
                            }
                            if (!exist) {
                                forumId = c.parentId;
                                for (ForumTopic topic : forumData.forums) {
                                    if (topic.parentId.equals(forumId)) {
                                        topicList.add(topic);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // The second argument only feeds ArrayAdapter's constructor; rows are built
                    // from the fourth, forum_browse_item, in getView.
                    adapter = new ForumTopicAdapter(appContext, R.layout.forum_browse, topicList,
                            R.layout.forum_browse_item);

                    listView.setAdapter(adapter);
                    // The search item depends on the config that this load may just have fetched.
                    getActivity().invalidateOptionsMenu();

                    // Choosing between list and empty text by item count covers a successful load
                    // that yields no rows.
                    if (adapter == null || adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }

                } catch (Exception ex) {
                    // Errors while building the list get the same empty view and toast as a failed
                    // load.
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG)
                            .show();
                }
            }
            // Runs after both success and failure; only the detached early return skips it.
            fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Rows are read from the same topics list passed to ArrayAdapter, and highlighting reads this
     * fragment's forumData, so the adapter is tied to the fragment that built it.
     */
    public class ForumTopicAdapter extends ArrayAdapter<ForumTopic> {
        public List<ForumTopic> topics;
        public int layoutRes;
        public LayoutInflater inflater;
        public ApplicationContext appContext;

        public ForumTopicAdapter(Context context, int textViewResourceId, List<ForumTopic> objects, int resource) {
            super(context, textViewResourceId, objects);

            appContext = (ApplicationContext) context.getApplicationContext();
            this.topics = objects;
            this.layoutRes = resource;
            // The inflater comes from the application context, so rows are inflated with the
            // application's theme rather than the activity's.
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            try {
                // A null convertView gets a new row and holder; a recycled row reuses the holder
                // stored in its tag.
                if (convertView == null) {
                    convertView = inflater.inflate(layoutRes, null, false);
                    holder = new ViewHolder();
                    holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                    holder.titleView = (TextView) convertView.findViewById(R.id.title);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final ForumTopic topic = topics.get(position);

                holder.titleView.setText(topic.name);

                if (appContext.themeManager.isDarkTheme()) {
                    // Rows are dimmed to the footer colour only when highlighting is enabled, the
                    // user is logged in and the forum has no new posts; otherwise the title colour
                    // is used. The icon always gets the same colour as the text.
                    if (forumData.isHighlightEnabled() && forumData.isLoggedIn() && !topic.hasNewPosts) {
                        holder.titleView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.iconView.setColorFilter(
                                appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.titleView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_dark_title));
                        holder.iconView.setColorFilter(
                                appContext.getResources().getColor(R.color.theme_dark_title));
                    }
                } else {
                    if (forumData.isHighlightEnabled() && forumData.isLoggedIn() && !topic.hasNewPosts) {
                        holder.titleView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.iconView.setColorFilter(
                                appContext.getResources().getColor(R.color.theme_light_footer));
                    } else {
                        holder.titleView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_light_title));
                        holder.iconView.setColorFilter(
                                appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            } catch (Exception exp) {
                // On failure the row is returned as it stands, without updated text or colours.
                ErrorLogger.log(exp);
            }
            return convertView;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Launched from the application context with the module id and query; the forum search
        // itself runs in ForumSearchActivity.
        Intent i = new Intent(appContext, ForumSearchActivity.class);
        i.putExtra("ARG_MODULE_ID", moduleId);
        i.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(i);
        // Collapsing the expanded search item after launch leaves the action bar in its normal
        // state on return.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        // Returning true tells SearchView the query was handled, so it does not start its own
        // search intent.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // False keeps SearchView's default handling while typing.
        return false;
    }

    @Override
    public boolean onClose() {
        // False lets SearchView clear and iconify itself as it normally does.
        return false;
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped after 1000 ms regardless of the load; the progress bar
        // shown by the task indicates the real loading.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        try {
            appContext.forumManager.clearForumData(moduleId);
            appContext.forumManager.clearForums(moduleId);

            forumData.forums = null;
            // Unlike menu refresh, a reload starts here only when an earlier task exists and has
            // finished; the caches are cleared in either case.
            if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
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
        // Scrolling up hides the toolbar and scrolling down shows it. The visibility check avoids
        // repeated calls, and barController is notified only on an actual change.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                appContext.barController.onBarHidden();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                appContext.barController.onBarShown();
            }
        }
    }

    /**
     * The fade animation alone does not change the bar's visibility; setting GONE at its end
     * removes the bar from layout until showProgress makes it visible again.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationStart(Animation arg0) {
        }
    }

}
