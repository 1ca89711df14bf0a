package standin;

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
 * (FeedArticleListFragment.showItemMenu).
 */
public class BottomSheetMenu extends LinearLayout {

    /** How the items are laid out; only a list here. */
    public enum Type {
        LIST
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem menuItem);
    }

    public final OnMenuItemClickListener listener;
    public final boolean dark;

    public BottomSheetMenu(Context context, Type type, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.dark = dark;
        if (title != null) {
            addView(row(title));
        }
    }

    /** Shows the items of the menu resource, less those whose ids are hidden. */
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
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
