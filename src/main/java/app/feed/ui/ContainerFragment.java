package app.feed.ui;

import androidx.fragment.app.Fragment;

/** A fragment that holds an article list inside another screen, without the search bar. */
public class ContainerFragment extends Fragment {
}
