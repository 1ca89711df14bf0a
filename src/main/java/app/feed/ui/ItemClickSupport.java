/*
 * Gives a RecyclerView row click and long-click callbacks without each adapter setting its own.
 * One instance a list is stored in the view's tag. Rows get listeners as they attach, and these
 * call whatever listener is set when the click happens.
 */
package app.feed.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.free.fire.total.guide.R;

/** Click and long-click listeners for a RecyclerView's rows, told the row's adapter position. */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    public final RecyclerView recyclerView;
    public OnItemClickListener onItemClickListener;
    public OnItemLongClickListener onItemLongClickListener;

    public ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag lets addTo find this instance again instead of adding a second attach listener.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Set on every attach, since recycled rows come back through this.
                view.setOnClickListener(v -> {
                    if (onItemClickListener != null) {
                        // The position is looked up at click time, not at attach, so it follows
                        // later adapter changes.
                        onItemClickListener.onItemClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v);
                    }
                });
                // With no long-click listener this returns false, so the long click is not
                // consumed.
                view.setOnLongClickListener(v -> onItemLongClickListener != null && onItemLongClickListener
                        .onItemLongClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /** The list's click support, made on first use. */
    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        ItemClickSupport support = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        // Reuses the stored instance, so repeated calls share one set of listeners.
        return support != null ? support : new ItemClickSupport(recyclerView);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        // Returns this so the two setters can be chained after addTo.
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }
}
