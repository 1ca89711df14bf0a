package app.core.handler;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/** Lets the host's Back go through a fragment that keeps its own child back stack. */
public class FragmentHandler {

    public final Fragment fragment;

    public FragmentHandler(Activity activity, Fragment fragment) {
        this.fragment = fragment;
    }

    /** Pops the fragment's child back stack; false when the fragment is gone or has nothing to pop. */
    public boolean onBackPressed() {
        if (!fragment.isAdded()) {
            return false;
        }
        FragmentManager manager = fragment.getChildFragmentManager();
        if (manager.getBackStackEntryCount() == 0) {
            return false;
        }
        manager.popBackStack();
        return true;
    }
}
