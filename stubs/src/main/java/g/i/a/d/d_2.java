package g.i.a.d;

import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

/**
 * Stand-in for an outside bottom-sheet menu view that can't be had: a list of the menu resource's
 * items, less the hidden ids, that hands the tapped item to its listener. Written from its caller
 * (FeedArticleListFragment.showItemMenu), under the name that caller uses.
 */
public class d_2 extends LinearLayout {

    /** How the items are laid out; only a list here. */
    public enum c_2 {
        LIST
    }

    public interface d_3 {
        boolean onMenuItemClick(MenuItem menuItem);
    }

    public final d_3 listener;
    public final boolean dark;

    public d_2(Context context, c_2 type, CharSequence title, d_3 listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.dark = dark;
        if (title != null) {
            addView(row(title));
        }
    }

    /** Shows the items of the menu resource, less those whose ids are hidden. */
    public void g(int menuRes, List<Integer> hiddenIds) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new android.view.MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && !hiddenIds.contains(item.getItemId())) {
                TextView row = row(item.getTitle());
                row.setEnabled(item.isEnabled());
                row.setOnClickListener(v -> listener.onMenuItemClick(item));
                addView(row);
            }
        }
    }

    TextView row(CharSequence text) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextSize(16);
        row.setTextColor(dark ? Color.WHITE : Color.BLACK);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        return row;
    }
}
