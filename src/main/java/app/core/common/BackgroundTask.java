package app.core.common;

import android.os.AsyncTask;

/**
 * The work the screens do off the main thread: the platform's AsyncTask contract (execute,
 * getStatus, Status), under one name for the whole app.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
