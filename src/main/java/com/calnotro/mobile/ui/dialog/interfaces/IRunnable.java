/*
 * Callback interface whose single run method takes one value of type T.
 */
package com.calnotro.mobile.ui.dialog.interfaces;

public interface IRunnable<T> {
	void run(T obj);
}
