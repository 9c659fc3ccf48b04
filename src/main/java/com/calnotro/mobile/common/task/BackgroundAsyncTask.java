package com.calnotro.mobile.common.task;

import android.os.AsyncTask;

/**
 * Base of BaseBackgroundTask. AsyncTask gives the work thread, the main-thread callbacks,
 * progress, cancelling and the executors.
 */
public abstract class BackgroundAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
