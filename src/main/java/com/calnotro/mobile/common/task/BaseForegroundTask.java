/*
 * Adds a start method that launches the foreground task with its arguments.
 */
package com.calnotro.mobile.common.task;

import android.annotation.TargetApi;
import android.os.Build;

public abstract class BaseForegroundTask<T, V, Q> extends ForegroundAsyncTask<T, V, Q>  {

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void start(T... content){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Runs on the shared pool rather than serially.
			executeOnExecutor(THREAD_POOL_EXECUTOR, content);
		} else {
			execute(content);
		}
	}

}
