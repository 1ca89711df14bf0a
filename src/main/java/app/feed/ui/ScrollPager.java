package app.feed.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Endless scrolling: asks for the next page when the list comes near its end. */
public abstract class ScrollPager extends RecyclerView.OnScrollListener {

    /** How many positions before the end the next page is asked for. */
    public static final int THRESHOLD = 5;

    public final GridLayoutManager layoutManager;
    public int page;
    public int previousTotal;
    public boolean loading = true;

    public ScrollPager(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        if (!loading && layoutManager.findLastVisibleItemPosition() + THRESHOLD >= total) {
            page++;
            loading = true;
            onLoadMore(page);
        }
    }

    /** Starts over, as for a new list. */
    public void reset() {
        page = 0;
        previousTotal = 0;
        loading = true;
    }
}
