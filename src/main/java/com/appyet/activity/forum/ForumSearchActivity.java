/*
 * Shows forum search results by hosting a topic fragment in search mode, passing on the module id
 * and query from the intent and using the query as the screen title.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.free.fire.total.guide.R;

import app.core.common.model.DisplayMode;
import app.forum.browse.ForumTopicFragment;

/** The topics of the forum (extra ARG_MODULE_ID) that match the query (extra ARG_SEARCH_QUERY). */
public class ForumSearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_browse_root);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        // After recreation the fragment manager restores the fragment it already holds, so one is
        // built only on first creation.
        if (savedInstanceState == null) {
            Fragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            // Defaults to 0 when the extra is missing.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_browse_root_frame, fragment).commit();
        }
    }
}
