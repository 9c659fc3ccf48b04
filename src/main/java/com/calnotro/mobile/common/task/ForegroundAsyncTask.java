package com.calnotro.mobile.common.task;

import android.os.AsyncTask;

/**
 * Base of BaseForegroundTask. AsyncTask gives the work thread, the main-thread callbacks,
 * cancelling and the executors.
 */
public abstract class ForegroundAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
