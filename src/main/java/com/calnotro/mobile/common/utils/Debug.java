/*
 * Both logging methods have empty bodies, so calls do nothing.
 */
package com.calnotro.mobile.common.utils;

public class Debug {

	public static void d(String tag, String log) {
	}

	public static void e(String tag, String log) {
	}
}
