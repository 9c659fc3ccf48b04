/*
 * Declares the app's custom permission names as string constants grouped under a nested class.
 */
package com.calnotro.mobile;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.calnotro.mobile.permission.C2D_MESSAGE";
    public static final String JPUSH_MESSAGE="com.calnotro.mobile.permission.JPUSH_MESSAGE";
  }
}
