package app.feed.ui;

import androidx.fragment.app.Fragment;

/** A fragment that shows article lists as its children and keeps the toolbar's title itself. */
public class ParentFragment extends Fragment {
}
