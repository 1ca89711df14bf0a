package app.forum.browse;

import static com.appyet.TestUtil.standInServer;
import static com.appyet.TestUtil.tapMenuItem;
import static com.appyet.TestUtil.texts;
import static com.appyet.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.free.fire.total.guide.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import app.core.util.DateUtils;
import standin.ForumService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ForumConversationTest {

    @Rule
    public final ExternalResource server = standInServer();

    /**
     * Used as the menu item id that opens messages; the new-conversation request code checked
     * below equals the same number.
     */
    static final long MESSAGES_MODULE = 8;
    MainActivity activity;
    ForumConversationBoxFragment box;

    ApplicationContext appContext() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    void signIn() throws Exception {
        // Signs in through the manager without any UI, so the box's first load already runs signed
        // in.
        assertTrue(appContext().forumManager.signIn(MESSAGES_MODULE, "alice", "wonderland").success);
    }

    void openMessages() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        tapMenuItem(activity, (int) MESSAGES_MODULE);
        waitUntil(() -> {
            box = (ForumConversationBoxFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
            // A non-null task in FINISHED state means the first page has been answered.
            return box != null && box.loadTask != null && box.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED;
        });
    }

    @Test
    public void signedInTheConversationsListAPageAtATime() throws Exception {
        signIn();
        openMessages();
        assertEquals(20, box.adapter.getCount());
        assertEquals("Meetup plans", texts(box.listView, R.id.conversationtitle).get(0));
        assertEquals("bob", texts(box.listView, R.id.conversationauthor).get(0));
        // An older conversation's time is shown with `formatDate` in the default zone; the one
        // just sent in the new-conversation test is shown with `formatTime`.
        assertEquals(DateUtils.formatDate(activity, Date.from(Instant.parse("2026-01-22T09:30:00Z")), TimeZone.getDefault()),
                texts(box.listView, R.id.conversationtime).get(0));

        // Selecting the last row scrolls to the footer, which asks for the next page. With 22
        // conversations the second page adds 2, clears `hasMore` and removes the footer.
        box.listView.setSelection(box.listView.getCount() - 1);
        waitUntil(() -> box.adapter.getCount() == 22 && box.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertFalse(box.hasMore);
        assertEquals(0, box.listView.getFooterViewsCount());
    }

    @Test
    public void aLaterPageThatFailsKeepsTheListAndAScrollAsksAgain() throws Exception {
        signIn();
        openMessages();
        // The signed-in service is kept so it can be set back after the restart below, letting the
        // retried page be answered from the same data.
        ForumService signedIn = StandInServer.forum;
        StandInServer.stop();
        box.listView.setSelection(box.listView.getCount() - 1);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failed page shows a toast but leaves the list in place rather than falling back to
        // the empty view.
        assertEquals(View.VISIBLE, box.listView.getVisibility());

        StandInServer.start();
        StandInServer.forum = signedIn;
        // Scrolling away and back to the end is what asks for the failed page again.
        box.listView.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        box.listView.setSelection(box.listView.getCount() - 1);
        waitUntil(() -> box.adapter.getCount() == 22);
    }

    @Test
    public void signedOutTheServersMessageAndTheEmptyViewShow() throws Exception {
        openMessages();
        assertEquals(View.VISIBLE, box.emptyView.getVisibility());
        // Signed out, the server's message is shown as the toast text and the empty view appears.
        assertEquals("Please sign in to see your conversations.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAConversationShowsIt() throws Exception {
        signIn();
        openMessages();
        // Position 1 is the first conversation; the dialog's title is the conversation title and
        // its message begins with the author and a newline.
        box.listView.performItemClick(null, 1, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Meetup plans", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("bob\n"));
    }

    @Test
    public void newConversationSignedOutOpensTheSignIn() throws Exception {
        openMessages();
        tapMenuItem(activity, R.id.menu_new_conversation);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Signed out, the new-conversation item opens the sign-in screen instead of the form.
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();

        ((EditText) signIn.findViewById(R.id.username)).setText("alice");
        ((EditText) signIn.findViewById(R.id.password)).setText("wrong");
        signIn.findViewById(R.id.sign_in).performClick();
        TextView message = signIn.findViewById(R.id.message);
        waitUntil(() -> message.getText().length() > 0);
        assertEquals("Wrong user name or password.", message.getText().toString());
        // A wrong password shows the server's message and keeps the screen open for another try.
        assertFalse(signIn.isFinishing());

        ((EditText) signIn.findViewById(R.id.password)).setText("wonderland");
        signIn.findViewById(R.id.sign_in).performClick();
        waitUntil(signIn::isFinishing);
        // A successful sign-in finishes the screen and is seen by the box's module info.
        assertTrue(box.moduleInfo.isLoggedIn());
    }

    @Test
    public void newConversationSignedInIsSentAndTheListReloads() throws Exception {
        signIn();
        openMessages();
        tapMenuItem(activity, R.id.menu_new_conversation);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8, started.requestCode);
        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent)
                .setup().get();

        ((EditText) form.findViewById(R.id.recipients)).setText("bob");
        // With only the recipients filled, sending stops at the `fill_all_fields` message without
        // a request.
        form.findViewById(R.id.send).performClick();
        assertEquals(form.getString(R.string.fill_all_fields), ((TextView) form.findViewById(R.id.message)).getText().toString());

        ((EditText) form.findViewById(R.id.subject)).setText("Hello Bob");
        ((EditText) form.findViewById(R.id.body)).setText("Shall we meet?");
        form.findViewById(R.id.send).performClick();
        waitUntil(form::isFinishing);
        // A sent conversation finishes the form with `RESULT_FIRST_USER`.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(form).getResultCode());

        // Robolectric does not route results, so the test delivers it to the activity. The box
        // must then reload from page 0, with the new conversation first and 20 rows.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_FIRST_USER, null);
        waitUntil(() -> texts(box.listView, R.id.conversationtitle).indexOf("Hello Bob") == 0);
        assertEquals(0, box.pageIndex);
        assertEquals(20, box.adapter.getCount());
        // The sent conversation is added after the 22 existing ones at index 22, and its
        // server-set time is shown with `formatTime`.
        Date sent = Date.from(Instant.parse(StandInServer.forum.conversations.get(22).last_time));
        assertEquals(DateUtils.formatTime(activity, sent, TimeZone.getDefault()), texts(box.listView, R.id.conversationtime).get(0));
    }

    @Test
    public void refreshReloadsFromTheFirstPage() throws Exception {
        signIn();
        openMessages();
        box.listView.setSelection(box.listView.getCount() - 1);
        waitUntil(() -> box.adapter.getCount() == 22);

        tapMenuItem(activity, R.id.menu_refresh);
        // Refresh drops the second page and goes back to page 0 with 20 rows; paging must still
        // work afterwards.
        waitUntil(() -> box.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED && box.adapter.getCount() == 20);
        assertEquals(0, box.pageIndex);

        box.listView.setSelection(box.listView.getCount() - 1);
        waitUntil(() -> box.adapter.getCount() == 22);
    }

    @Test
    public void aTapOnTheLoadingRowIsTakenByTheRow() throws Exception {
        signIn();
        openMessages();
        // The next page's request waits for the server until the tap is done.
        synchronized (StandInServer.forum) {
            box.listView.setSelection(box.listView.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            // Touches the middle of the footer with a down and an up 50 ms apart, then lets the
            // main looper run the click.
            float y = box.footerView.getTop() + box.footerView.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            box.listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
            box.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // The footer tap must not open a conversation dialog, and the held page still arrives once
        // the lock is released.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        waitUntil(() -> box.adapter.getCount() == 22);
    }
}
