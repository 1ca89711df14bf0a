/*
 * Robolectric tests of the main activity at launch and on back. Launching is expected to leave
 * eight modules in the database in a fixed order, list their names in the options menu under
 * MainActivity.MODULE_MENU_GROUP, and title the action bar with the first one. Choosing another
 * module and pressing back must bring the first title back.
 */
package com.appyet.activity;

import static com.appyet.TestUtil.tapMenuItem;
import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.free.fire.total.guide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchMakesModulesFromMetadataAndListsThemInTheMenu() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();

        List<String> rows = new ArrayList<>();
        // Each row joins guid, type and name, so one assertion checks all three fields and the
        // order in which the database returns the modules.
        for (Module m : appContext.database.getModules()) {
            rows.add(m.getGuid() + " " + m.getType() + " " + m.getName());
        }
        assertEquals(List.of("module-all All All articles", "module-news Feed News", "module-podcast Media Podcasts",
                "module-reading FeedGroup Reading", "module-starred FeedQuery Starred",
                "module-downloads Download Downloads", "module-forum Forum Forum",
                "module-messages ForumConversation Messages"), rows);

        Menu menu = shadowOf(activity).getOptionsMenu();
        List<String> modules = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Only items in the module group are collected, so any other entry in the options menu
            // stays out of the list; the titles must match the module names above, in the same
            // order.
            if (menu.getItem(i).getGroupId() == MainActivity.MODULE_MENU_GROUP) {
                modules.add(menu.getItem(i).getTitle().toString());
            }
        }
        assertEquals(List.of("All articles", "News", "Podcasts", "Reading", "Starred", "Downloads", "Forum", "Messages"),
                modules);
        assertEquals("All articles", activity.getSupportActionBar().getTitle().toString());
        // This class has no server rule and runs no sync, and the test expects the bottom bar to
        // read 0 unread.
        assertEquals("0 unread", ((TextView) activity.findViewById(R.id.bottom_bar)).getText().toString());
    }

    @Test
    public void backGivesTheModuleItReturnsToItsTitleAgain() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Item id 2 is expected to open News, the second module; idle() runs whatever the tap
        // queued on the main looper before the title is read.
        tapMenuItem(activity, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("News", activity.getSupportActionBar().getTitle().toString());
        // Back must return to All articles and set its title again, rather than leave News
        // showing.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("All articles", activity.getSupportActionBar().getTitle().toString());
    }
}
