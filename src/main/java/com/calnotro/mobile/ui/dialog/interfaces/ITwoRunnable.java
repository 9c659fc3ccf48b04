/*
 * Callback interface whose single run method takes two values, of types T1 and T2.
 */
package com.calnotro.mobile.ui.dialog.interfaces;

public interface ITwoRunnable<T1, T2> {
	void run(T1 arg1, T2 arg2);
}
