package app.forum.browse;

import static com.appyet.TestUtil.standInServer;
import static com.appyet.TestUtil.drag;
import static com.appyet.TestUtil.tapMenuItem;
import static com.appyet.TestUtil.texts;
import static com.appyet.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.free.fire.total.guide.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.ForumService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ForumBrowseTest {

    @Rule
    public final ExternalResource server = standInServer();

    /**
     * Module ids are cast to int and tapped as options menu item ids, so each must match the menu
     * item that opens its module.
     */
    static final long FORUM_MODULE = 7;
    static final long MESSAGES_MODULE = 8;
    MainActivity activity;

    /** Opens the Forum module from the options menu and waits for the level to load. */
    ForumBrowseFragment openForum() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        tapMenuItem(activity, (int) FORUM_MODULE);
        // Passing null means any loaded level is accepted, which suits the first level after
        // opening.
        return waitForLevel(null);
    }

    /**
     * Polls until the fragment in `forum_browse_root_frame` is a ForumBrowseFragment other than
     * `previous`, has a view, and has its progress gone. Passing the level that was showing keeps
     * the wait from returning that old fragment while the new one is still being swapped in.
     */
    ForumBrowseFragment waitForLevel(ForumBrowseFragment previous) throws Exception {
        // A one-slot array lets the lambda hand back the fragment it found, since a captured local
        // must be effectively final.
        ForumBrowseFragment[] level = new ForumBrowseFragment[1];
        waitUntil(() -> {
            Fragment root = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
            Fragment f = root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
            level[0] = f instanceof ForumBrowseFragment ? (ForumBrowseFragment) f : null;
            return level[0] != null && level[0] != previous && level[0].getView() != null
                    && level[0].getView().findViewById(R.id.progress).getVisibility() == View.GONE;
        });
        return level[0];
    }

    List<String> rows(ForumBrowseFragment level) {
        return texts(level.listView, R.id.title);
    }

    void tap(ForumBrowseFragment level, String name) {
        int position = rows(level).indexOf(name);
        assertTrue(name, position >= 0);
        // The click position is one past the index in `rows`, so the list counts one row before
        // the first title; tapping "Community" at index 1 clicks position 2.
        level.listView.performItemClick(null, position + 1, 0);
    }

    @Test
    public void rootListsTheForumsUnderTheRoot() throws Exception {
        assertEquals(List.of("Announcements", "Community", "Help and support", "Project site"), rows(openForum()));
        assertEquals("Forum", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void rootFallsBackToTheChildrenOfTheFirstForumWithoutParentInTheList() throws Exception {
        // Turns every "-1" parent into "0", so no forum carries the root marker and the fallback
        // path must still produce the same four root forums.
        for (ForumService.Forum f : StandInServer.forum.forums) {
            f.parent_id = f.parent_id.equals("-1") ? "0" : f.parent_id;
        }
        assertEquals(List.of("Announcements", "Community", "Help and support", "Project site"), rows(openForum()));
    }

    @Test
    public void subForumsOpenAsANewLevelAndBackReturns() throws Exception {
        ForumBrowseFragment root = openForum();
        tap(root, "Help and support");
        ForumBrowseFragment help = waitForLevel(root);
        // A forum with both sub-forums and topics lists itself first as the self row, followed by
        // its sub-forums.
        assertEquals(List.of("Help and support", "Getting started"), rows(help));
        assertEquals("Help and support", activity.getSupportActionBar().getTitle().toString());

        // Back must recreate the root level with all four rows and restore the "Forum" title.
        activity.onBackPressed();
        ForumBrowseFragment back = waitForLevel(help);
        assertEquals(4, rows(back).size());
        assertEquals("Forum", activity.getSupportActionBar().getTitle().toString());

        tap(back, "Community");
        // Community lists only its sub-forum, with no self row ahead of it.
        assertEquals(List.of("General chat"), rows(waitForLevel(back)));
    }

    @Test
    public void aForumWithoutSubForumsOrTheSelfRowOpensItsTopics() throws Exception {
        ForumBrowseFragment root = openForum();
        tap(root, "Announcements");
        // Announcements has no sub-forums, so the tap goes straight to its topic list instead of a
        // new level.
        assertEquals(List.of("Welcome to the forum", "Rules of the forum"), waitForTopics());

        activity.onBackPressed();
        tap(waitForLevel(null), "Help and support");
        // Tapping the self row of the "Help and support" level opens that forum's own topics.
        tap(waitForLevel(root), "Help and support");
        assertEquals(List.of("How do I sign in?"), waitForTopics());
    }

    @Test
    public void theTopicListNamesItsForumAndBackNamesTheLevelAgain() throws Exception {
        ForumBrowseFragment root = openForum();
        tap(root, "Help and support");
        ForumBrowseFragment help = waitForLevel(root);
        tap(help, "Getting started");
        waitForTopics();
        assertEquals("Getting started", activity.getSupportActionBar().getTitle().toString());

        activity.onBackPressed();
        waitForLevel(null);
        assertEquals("Help and support", activity.getSupportActionBar().getTitle().toString());
    }

    /**
     * Finds the topic fragment by tag in the content frame's child manager and waits until its
     * `topics` field has been filled before reading the row titles.
     */
    List<String> waitForTopics() throws Exception {
        ForumTopicFragment[] topics = new ForumTopicFragment[1];
        waitUntil(() -> {
            Fragment root = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
            Fragment f = root.getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
            // Casting a null fragment is harmless; the check below handles the not-yet-added case.
            topics[0] = (ForumTopicFragment) f;
            return f != null && topics[0].topics != null;
        });
        return texts(topics[0].listView, R.id.title);
    }

    @Test
    public void aLinkForumOpensInTheBrowser() throws Exception {
        tap(openForum(), "Project site");
        // A link forum opens no level; it fires an ACTION_VIEW intent with the forum's address
        // instead.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:8765/site", intent.getDataString());
    }

    @Test
    public void refreshFetchesTheTreeAgain() throws Exception {
        ForumBrowseFragment root = openForum();
        // Parent "-1" places the added forum at the root, so it must appear once the tree is
        // fetched again.
        ForumService.Forum added = new ForumService.Forum();
        added.forum_id = "7";
        added.forum_name = "Off topic";
        added.parent_id = "-1";
        StandInServer.forum.forums.add(added);

        tapMenuItem(activity, R.id.menu_refresh);
        waitUntil(() -> rows(root).contains("Off topic"));

        StandInServer.forum.forums.remove(added);
        // Calling `onRefresh` directly must reload the tree as the menu item does, dropping the
        // removed forum.
        root.onRefresh();
        waitUntil(() -> !rows(root).contains("Off topic"));
        assertEquals(4, rows(root).size());
    }

    @Test
    public void searchShowsWhenGuestsMaySearchAndOpensTheMatchingTopics() throws Exception {
        // With guest search off and no sign-in, the search item stays hidden; the refresh below
        // must read the flag again before the item shows.
        StandInServer.forum.config.put("guest_search", false);
        ForumBrowseFragment root = openForum();
        assertFalse(root.searchMenuItem.isVisible());

        StandInServer.forum.config.put("guest_search", true);
        tapMenuItem(activity, R.id.menu_refresh);
        waitUntil(() -> root.searchMenuItem.isVisible());
        MenuItem search = root.searchMenuItem;
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("forum", true);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        ForumSearchActivity searchActivity = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        ForumTopicFragment results = (ForumTopicFragment) searchActivity.getSupportFragmentManager()
                .findFragmentById(R.id.forum_browse_root_frame);
        waitUntil(() -> results.topics != null);
        assertEquals(List.of("Welcome to the forum", "Rules of the forum"), texts(results.listView, R.id.title));
    }

    @Test
    public void aSignInThroughMessagesHoldsForTheForumAndShowsItsSearch() throws Exception {
        StandInServer.forum.config.put("guest_search", false);
        ApplicationContext appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Signing in through the messages module must also count for the forum module, which makes
        // search visible even though guest search is off.
        assertTrue(appContext.forumManager.signIn(MESSAGES_MODULE, "alice", "wonderland").success);
        ForumBrowseFragment root = openForum();
        assertTrue(root.forumData.isLoggedIn());
        assertTrue(root.searchMenuItem.isVisible());
    }

    @Test
    public void draggingUpHidesTheBarsAndDraggingDownShowsThem() throws Exception {
        ForumBrowseFragment root = openForum();
        // Dragging from y 400 to 100 moves the finger upward, which must hide both the toolbar and
        // the bottom bar; the reverse drag shows them again.
        drag(root.listView, 400, 100);
        assertFalse(activity.isToolbarVisible());
        assertFalse(activity.isBottomBarShown());
        drag(root.listView, 100, 400);
        assertTrue(activity.isToolbarVisible());
        assertTrue(activity.isBottomBarShown());
    }

    @Test
    public void aLoadThatFailsAfterTheAppIsLeftIsDropped() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ForumBrowseFragment[] level = new ForumBrowseFragment[1];
        // The forum's first request waits for the server until the user has left.
        synchronized (StandInServer.forum) {
            tapMenuItem(activity, (int) FORUM_MODULE);
            waitUntil(() -> {
                Fragment root = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
                level[0] = (ForumBrowseFragment) root.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
                // A non-null `loadTask` means the request is already in flight when the activity
                // is torn down.
                return level[0] != null && level[0].loadTask != null;
            });
            controller.pause().stop().destroy();
            StandInServer.stop();
        }
        // Once the lock is released the pending request fails. The task must finish, and the
        // fragment must already be detached, without the failure reaching any UI.
        waitUntil(() -> level[0].loadTask.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(level[0].getActivity());
    }

    @Test
    public void withTheServerStoppedTheEmptyViewAndTheErrorShow() throws Exception {
        // Stopping the server first makes the initial load fail, which must show the empty view
        // and the standard error toast.
        StandInServer.stop();
        ForumBrowseFragment root = openForum();
        assertEquals(View.VISIBLE, root.emptyView.getVisibility());
        assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }
}
