package app.forum.browse;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.free.fire.total.guide.R;

import java.util.List;

import app.core.common.BackgroundTask;
import app.core.common.model.DisplayMode;
import app.core.data.forum.ForumData;
import app.core.data.forum.ForumTopic;
import app.core.helper.TextFormatter;
import app.core.util.ErrorLogger;

/**
 * Lists a forum's topics (DisplayMode.Browse, argument ARG_FORUM_ID) or the topics that match a
 * search (DisplayMode.Search, argument ARG_SEARCH_QUERY), as the forum server sends them.
 */
public class ForumTopicFragment extends Fragment {

    public ApplicationContext appContext;
    public ListView listView;
    public TextView emptyView;
    public List<ForumTopic> topics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        view.findViewById(R.id.swipe_container).setEnabled(false);
        view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        Bundle args = getArguments();
        DisplayMode mode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
        if (mode == DisplayMode.Browse) {
            // Below the host's toolbar, which overlays the content.
            TypedArray ta = getActivity().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
            listView.setPadding(0, ta.getDimensionPixelSize(0, 0), 0, 0);
            ta.recycle();
            ((MainActivity) getActivity()).setToolbarTitle(TextFormatter.format(appContext,
                    appContext.forumManager.getForum(args.getLong("ARG_MODULE_ID"), args.getString("ARG_FORUM_ID")).name));
        }
        new LoadTopicsTask(args.getLong("ARG_MODULE_ID"), mode, args.getString("ARG_FORUM_ID"),
                args.getString("ARG_SEARCH_QUERY")).execute();
    }

    public class LoadTopicsTask extends BackgroundTask<Void, Void, List<ForumTopic>> {
        public final long moduleId;
        public final DisplayMode mode;
        public final String forumId;
        public final String query;

        public LoadTopicsTask(long moduleId, DisplayMode mode, String forumId, String query) {
            this.moduleId = moduleId;
            this.mode = mode;
            this.forumId = forumId;
            this.query = query;
        }

        @Override
        protected List<ForumTopic> doInBackground(Void... params) {
            try {
                ForumData forumData = appContext.forumManager.getForumData(moduleId);
                appContext.forumManager.loadForumData(moduleId);
                String url = appContext.forumApi.getForumUrl(forumData);
                if (mode == DisplayMode.Search) {
                    return appContext.forumApi.searchTopics(url, query);
                }
                return appContext.forumApi.getTopics(url, forumId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<ForumTopic> result) {
            if (!isAdded()) {
                return;
            }
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
            topics = result;
            if (result == null) {
                Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            } else {
                listView.setAdapter(new ArrayAdapter<>(appContext, R.layout.forum_browse_item, R.id.title, result));
            }
            emptyView.setVisibility(result == null || result.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
