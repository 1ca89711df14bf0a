/*
 * A broadcast receiver that passes each intent it gets to the listener it was built with.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the refresh broadcast (appContext.refreshAction) on to its listener. */
public class RefreshReceiver extends BroadcastReceiver {

    public final ArticleActionListener listener;

    public RefreshReceiver(ArticleActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent goes to the listener unchanged; the receiver adds no work of its own.
        listener.onRefreshBroadcast(intent);
    }
}
