/*
 * An empty class with no fields or methods.
 */
package com.calnotro.mobile.common.utils;

public class LogUtils {
}
