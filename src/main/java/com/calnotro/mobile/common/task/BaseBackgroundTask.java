/*
 * Adds a start method that launches the background task with its arguments.
 */
package com.calnotro.mobile.common.task;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

public abstract class BaseBackgroundTask<T, V, Q> extends BackgroundAsyncTask<T, V, Q>  {

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void start(T... content){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Thread pool so tasks run in parallel, not serially.
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, content);
		} else {
			execute(content);
		}
	}

}
