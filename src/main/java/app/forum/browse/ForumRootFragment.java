/*
 * Hosts the forum browser for one module. onCreateView reads ModuleId from the arguments.
 * onActivityCreated posts a task that, if the fragment is still attached and no browse fragment
 * exists yet, puts a retained ForumBrowseFragment with the same id into forum_browse_root_frame.
 * onResume registers this fragment with the main activity through a FragmentHandler.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.free.fire.total.guide.R;

import app.core.handler.FragmentHandler;
import app.core.util.ErrorLogger;

public class ForumRootFragment extends Fragment {

	public long moduleId;

	public ForumRootFragment() {
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			Handler handler = new Handler();
			// Posted with zero delay, so the transaction runs after the current lifecycle call
			// returns; by then the fragment may be detached, hence the isAdded check.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isAdded()) {
						return;
					}

					// The tag check stops a second browse fragment from being added when the child
					// manager already holds one.
					if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") != null) {
						return;
					}

					Fragment fragment = new ForumBrowseFragment();
					Bundle args = new Bundle();
					args.putLong("ModuleId", moduleId);
					fragment.setArguments(args);
					fragment.setRetainInstance(true);

					FragmentTransaction ft = getChildFragmentManager().beginTransaction();
					ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();
				}
			}, 0);

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ApplicationContext applicationContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read here, before onActivityCreated posts the task that passes the id on.
		moduleId = getArguments().getLong("ModuleId");
		View root_view = inflater.inflate(R.layout.forum_browse_root, container, false);
		return root_view;
	}

	@Override
	public void onResume() {
		super.onResume();
		try
		{
			setMenuVisibility(true);
			MainActivity activity = (MainActivity)getActivity();
			// Casting assumes the host is a MainActivity; any other host makes the cast fail, and
			// that exception is only logged.
			activity.setFragmentHandler(new FragmentHandler(activity, this));
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
