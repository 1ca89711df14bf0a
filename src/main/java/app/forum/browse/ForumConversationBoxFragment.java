/*
 * Shows a paged list of forum conversations for one module. A background task fetches page
 * pageIndex+1 of pageSize items through the forum manager and, on success, appends them to a
 * ConversationAdapter bound to the ListView. Scrolling to the last row starts another fetch while
 * hasMore is true, and a short page clears hasMore and removes the loading footer. The Refresh
 * menu item, or result code RESULT_FIRST_USER for request 8, clears the adapter, resets pageIndex
 * to -1, restores the footer and reloads from page 0. A tap stores the chosen conversation in the
 * shared forum session and passes its id to the host activity.
 */
package app.forum.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.free.fire.total.guide.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.core.api.ForumApi;
import app.core.common.BackgroundTask;
import app.core.common.IconTinter;
import app.core.data.model.Conversation;
import app.core.data.model.ConversationPage;
import app.core.data.forum.ForumData;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;

public class ForumConversationBoxFragment extends Fragment {

	/**
	 * Callback the host activity must implement; onAttach casts the activity to it.
	 */
	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId,String conversationNo);
	}

	public ApplicationContext appContext;
	public TextView emptyView;
	public ListView listView;
	public OnConversationSelectedListener listener;
	public ConversationAdapter adapter;
	public long moduleId;
	public ForumData moduleInfo;
	/**
	 * Index of the last page loaded successfully; -1 means none, so the first fetch asks for page
	 * 0.
	 */
	public int pageIndex = -1;
	/**
	 * Items requested per page; a returned page shorter than this marks the end of the list.
	 */
	public int pageSize = 20;
	/**
	 * Cleared once a short page arrives. While it is true, the loading footer stays attached and
	 * reaching the end of the list starts another fetch.
	 */
	public boolean hasMore = true;
	public View footerView;
	public LoadConversationsTask loadTask;
	/**
	 * Resolves the theme's actionBarSize attribute to pixels, returning -1 when the theme does not
	 * define it; used to size the blank list header so that rows start below the action bar.
	 */
	public int getActionBarHeight() {
		final TypedValue tv = new TypedValue();
		final int[] attrs = new int[] { R.attr.actionBarSize };
		final TypedArray ta = this.getActivity().obtainStyledAttributes(tv.data, attrs);
		final int actionBarHeight = ta.getDimensionPixelSize(0, -1);
		// The TypedArray is recycled after its single read so it goes back to the framework's
		// pool.
		ta.recycle();

		return actionBarHeight;
	}

	/**
	 * The ListView counts the blank header as position 0, so list position 1 maps to adapter item
	 * 0.
	 */
	public final void selectItem(int position) {
		Conversation conversationInfo = adapter.getItem(position - 1);
		// Stored in the shared forum session before the listener is notified, so the receiving
		// screen can read the whole Conversation and not just its id.
		appContext.forumSession.selectedConversation = conversationInfo;
		listener.onConversationSelected(moduleId,conversationInfo.id);
	}

	/**
	 * Fades the progress bar out and only sets it to GONE when the animation ends. It does nothing
	 * when the view no longer exists, and any failure is logged instead of thrown.
	 */
	public final void hideProgressBar() {
		try {
			if (getView() != null) {
				final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				fadeOut.setAnimationListener(new FadeOutListener(progressBar));
				progressBar.startAnimation(fadeOut);
			}

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Sets the progress bar to GONE once the fade finishes, so the bar stops taking layout space
	 * after the animation.
	 */
	public class FadeOutListener implements Animation.AnimationListener {

		public ProgressBar progressBar;

		public FadeOutListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(final Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(final Animation animation) {
		}

		@Override
		public void onAnimationStart(final Animation animation) {
		}

	}

	/**
	 * Shows the progress bar at once with no animation; a failure such as a missing view is logged
	 * instead of thrown.
	 */
	public final void showProgressBar() {
		try {
			ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Holds a row's child views in the row's tag so that recycled rows skip the findViewById
	 * lookups.
	 */
	public class ConversationViewHolder {

		public TextView authorView;
		public TextView timeView;
		public TextView titleView;
		public TextView contentView;
		public SimpleDraweeView avatarView;
	}

	/**
	 * Binds conversations to rows inflated from layoutResId, a dark or light card chosen by the
	 * caller. getView is overridden, so rows are not built from the resource passed to the
	 * superclass.
	 */
	public class ConversationAdapter extends ArrayAdapter<Conversation> {

		public LayoutInflater inflater;
		public ApplicationContext appContext;
		public List<Conversation> conversations;
		public int layoutResId;

		public ConversationAdapter(Context context, int resource, List<Conversation> objects, int layoutId) {
			super(context, resource, objects);
			appContext = (ApplicationContext) context.getApplicationContext();
			// getView reads items from this field by position and not through getItem.
			conversations = objects;
			layoutResId = layoutId;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ConversationViewHolder holder = null;

				// A new row is inflated and gets a fresh holder; a recycled row reuses the holder
				// stored in its tag.
				if (convertView == null) {
					convertView = inflater.inflate(layoutResId, null, false);
					holder = new ConversationViewHolder();
					holder.authorView = (TextView) convertView.findViewById(R.id.conversationauthor);
					holder.timeView = (TextView) convertView.findViewById(R.id.conversationtime);
					holder.titleView = (TextView) convertView.findViewById(R.id.conversationtitle);
					holder.contentView = (TextView) convertView.findViewById(R.id.shortcontent);
					holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
					convertView.setTag(holder);
				} else {
					holder = (ConversationViewHolder) convertView.getTag();
				}

				final Conversation conversationInfo = conversations.get(position);

				String avatar = null;
				String userName = null;

				// Author name and avatar come from the participants map, keyed by authorId. Each
				// entry is itself a map with optional icon_url and username keys.
				if (conversationInfo.participants != null) {
					if (conversationInfo.participants.containsKey(conversationInfo.authorId)) {
						HashMap<String, Object> map = (HashMap<String, Object>) conversationInfo.participants.get(conversationInfo.authorId);
						if (map.containsKey("icon_url"))
							avatar = (String) map.get("icon_url");

						// The username arrives as raw bytes and is turned into a String with the
						// platform default charset.
						if (map.containsKey("username"))
							userName = new String((byte[]) map.get("username"));
					}
				}

				// A non-empty avatar URL is loaded through Fresco; otherwise a default avatar that
				// matches the theme is shown.
				if (avatar != null && avatar.length() > 0) {
					Uri uri = Uri.parse(avatar);
					AbstractDraweeControllerBuilder ctrl = Fresco.newDraweeControllerBuilder().setUri(uri);
					ctrl.setAutoPlayAnimations(true);
					// Passing the row's current controller lets the builder reuse it when a
					// recycled row gets a new image.
					ctrl.setOldController(holder.avatarView.getController());
					holder.avatarView.setController(ctrl.build());
				} else {
					if (appContext.themeManager.isDarkTheme()) {
						holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
					} else {
						holder.avatarView.setImageResource(R.drawable.default_avatar_light);
					}
				}

				// Falls back to the raw authorId when the participants data gives no username.
				if(userName == null)
				{
					userName = conversationInfo.authorId;
				}

				holder.authorView.setText(userName);

				// Items from today show only a time and older items show a date, both in the
				// device time zone; a message from this morning shows its time, one from yesterday
				// its date.
				if (conversationInfo.time != null) {
					holder.timeView.setVisibility(View.VISIBLE);
					if (DateUtils.isSameDay(conversationInfo.time, new Date())) {
						holder.timeView.setText(DateUtils.formatTime(appContext, conversationInfo.time, TimeZone.getDefault()));
					} else {
						holder.timeView.setText(DateUtils.formatDate(appContext, conversationInfo.time, TimeZone.getDefault()));
					}
				} else {
					// With no time the field stays visible but is cleared, so a recycled row does
					// not keep the previous item's time.
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}

				// Text colours are set again on every bind from the current theme.
				if (appContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				// A null or empty title hides the title view; the other branch must make it
				// visible again because rows are recycled.
				if (conversationInfo.title != null && conversationInfo.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(conversationInfo.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}

			} catch (Exception e) {
				// A binding error is logged and the row is still returned, possibly only partly
				// filled.
				ErrorLogger.log(e);
			}
			return convertView;
		}
	}

	/**
	 * Fetches the next page off the UI thread and merges it into the list when done; each load
	 * creates a new instance.
	 */
	public class LoadConversationsTask extends BackgroundTask<Void, Void, ForumApi.Result<ConversationPage>> {

		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			showProgressBar();
		}

		@Override
		public ForumApi.Result<ConversationPage> doInBackground(Void... params) {
			try {
				// pageIndex only advances in onPostExecute after a successful page, so after a
				// failure the next request asks for the same page again.
				int next = pageIndex + 1;
				return appContext.forumManager.getConversations(moduleId,next, pageSize);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			// Null tells onPostExecute the request failed; the exception has already been logged.
			return null;
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public void onPostExecute(ForumApi.Result<ConversationPage> result) {
			// The fragment may have been detached while the request ran; getString and the views
			// need it to still be attached.
			if (!isAdded()) {
				return;
			}

			// Any missing part of the result counts as failure. The empty message appears only if
			// nothing is loaded yet, and the server's message, or the standard one, is shown as a
			// toast.
			if (result == null || result.success == false || result.data == null || result.data.conversations == null || result.data.conversations.size() < 0) {
				// Pages already loaded stay on screen, so a later scroll can ask for the page again.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				String message = null;
				if (result != null && result.message != null && result.message.length() > 0) {
					message = result.message;
				} else {
					message = getString(R.string.standard_error_message);
				}
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			} else {
				// Advanced only on success: after pages 0 and 1, pageIndex is 1 and the next fetch
				// asks for page 2.
				pageIndex++;

				// The first successful page creates the adapter around the returned list, with the
				// card layout picked by theme; later pages are appended to it.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);
					// Attaches the adapter again when the ListView has none.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// With pageSize 20, a page of 7 clears hasMore and removes the footer. A full page
				// of 20 keeps the footer and allows one more fetch, which may come back empty.
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}

				if (!hasMore) {
					listView.removeFooterView(footerView);
				}
				
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// On the first page, scroll to the first row below the blank header.
				if (pageIndex == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;
				hideProgressBar();

			}
			hideProgressBar();
		}
	}

	/**
	 * Checked before a scroll starts a load; set back to false after each successful page.
	 */
	public boolean loading = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final View view = getView();
		try {
			ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			// ARG_MODULE_ID picks the forum whose conversations are listed; its ForumData decides
			// the sign-in check in the menu.
			moduleId = getArguments().getLong("ARG_MODULE_ID");
			moduleInfo = appContext.forumManager.getForumData(moduleId);

			emptyView = (TextView) view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}
			
			listView = (ListView) view.findViewById(R.id.list);
			// Kept hidden until a load finishes and chooses between the list and the empty
			// message.
			listView.setVisibility(View.GONE); 
			//Top Header
			View header = new View(getActivity());
			// The header is the action bar height plus 2 dp, so the first row sits just below the
			// action bar.
			header.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DensityUtils.dpToPx(appContext, 2.0F)));
			header.setMinimumHeight(getActionBarHeight());
			// A clickable view handles its own taps, so a tap on the header does not reach
			// onItemClick, where position 0 would map to adapter index -1.
			header.setClickable(true);
			listView.addHeaderView(header);


			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Fires when the last row, the footer while hasMore holds, is on screen: first
					// 15 plus 5 visible equals a total of 20. A new task starts only when the
					// previous one has finished, so only one load runs at a time.
					if (hasMore && (visibleItemCount > 0) && (totalItemCount > 0) && ((firstVisibleItem + visibleItemCount) == totalItemCount)) {
						if (!loading) {
							if ((loadTask != null) && (loadTask.getStatus() == BackgroundTask.Status.FINISHED)) {
								loadTask = new LoadConversationsTask();
								loadTask.execute();
							}
						}
					}
				}
			});
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
					selectItem(position);
				}

			});

			// The footer shows a loading row at the end of the list while more pages may exist.
			if (hasMore) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				footerView = inflater.inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}

			// An existing task means this instance has already loaded data. A finished task's
			// results are shown again from the adapter with no new request; an unfinished task
			// updates the views when it completes.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
					if (adapter == null) {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					} else {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					}
				}
			} else {
				// No task yet, so this starts the load of page 0.
				loadTask = new LoadConversationsTask();
				loadTask.execute();
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 8 is the one the menu uses for the new-conversation screen;
		// RESULT_FIRST_USER with it reloads the list from page 0.
		if (requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER) {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}

			// Reset so that the reload's first fetch asks for page 0.
			pageIndex = -1;
			// The footer was removed when hasMore became false, so it is added back before paging
			// starts again.
			if (!hasMore) {
				hasMore = true;
				listView.addFooterView(footerView);
			}
			loadTask = new LoadConversationsTask();
			loadTask.execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Casting here makes a host without the callback fail when the fragment attaches,
			// before any tap.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registers this fragment to receive onCreateOptionsMenu and onOptionsItemSelected.
		setHasOptionsMenu(true);

		// Set here so that onActivityCreated and later callbacks can reach the forum and theme
		// managers.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
		try {
			MenuItem mi_refresh = menu.findItem(R.id.menu_refresh);
			MenuItem mi_new = menu.findItem(R.id.menu_new_conversation);
			// Icons are tinted white when the theme's action bar colour parses to white, and
			// grey600 otherwise.
			if (ColorUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				mi_refresh.setIcon(R.drawable.refresh);
				IconTinter.tint(appContext, mi_refresh, R.color.white);

				mi_new.setIcon(R.drawable.pencil_outline);
				IconTinter.tint(appContext, mi_new, R.color.white);
			} else {
				mi_refresh.setIcon(R.drawable.refresh);
				IconTinter.tint(appContext, mi_refresh, R.color.grey600);

				mi_new.setIcon(R.drawable.pencil_outline);
				IconTinter.tint(appContext, mi_new, R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.forum_conversation_box, null);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_new_conversation:
				// A user who is not signed in is sent to sign-in. A signed-in user gets the
				// new-conversation screen with request code 8, which onActivityResult checks.
				if (!moduleInfo.isLoggedIn()) {
					Intent newConversation = new Intent(appContext, ForumSignInActivity.class);
					newConversation.putExtra("ARG_MODULE_ID", moduleId);
					appContext.startActivity(newConversation);

				} else {
					Intent newConversation = new Intent(appContext, ForumNewConversationActivity.class);
					newConversation.putExtra("ARG_MODULE_ID", moduleId);
					getActivity().startActivityForResult(newConversation, 8);
				}
				// Start activity
				break;
			case R.id.menu_refresh:
				// Refresh is ignored while a load is still running, so two tasks never fetch and
				// append pages at the same time.
				if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
					if (adapter != null) {
						adapter.clear();
						adapter.notifyDataSetChanged();
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}
					pageIndex = -1;
					if (!hasMore) {
						hasMore = true;
						listView.addFooterView(footerView);
					}
					loadTask = new LoadConversationsTask();
					loadTask.execute();
				}
				break;
			default:

				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_refresh).setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

}
