/*
 * Shows app-wide messages as Toasts built from custom layouts and the application context.
 * showToast, showNetworkError and showResponseError all lead to createToast, and showToast only
 * calls it while the app is running with a visible activity. showNotification leads to
 * createNotification with no such check. Both builders share the single static sToast, so each new
 * message cancels whichever toast or notification was shown before it.
 */
package com.calnotro.mobile.common.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotro.mobile.R;
import com.calnotro.mobile.app.UIApplication;
import com.calnotro.mobile.common.manager.ActivityStackManager;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;

public class ToastUtils {

    /**
     * Holds the last toast shown by either builder, so the next call can cancel it before showing
     * a new one.
     */
    private static Toast sToast = null;

    /**
     * 公共的Toast弹出
     */
    public static void showToast(String message) {
        // When activity stack is empty, we cannot show toast.
        ActivityStackManager activityStackManager = ActivityStackManager.getInstance();
        boolean runningApp = activityStackManager.isApplicationRunning();
        boolean hasVisibleActivity = activityStackManager.hasVisibleActivity();
        // Both conditions must hold; otherwise the message is dropped silently and is not queued.
        if (runningApp && hasVisibleActivity) {
            Context context = UIApplication.getInstance().getApplicationContext();
            if (null != context) {
                createToast(context, message, Toast.LENGTH_SHORT);
            }
        }
    }
    
    private static void createToast(final Context context, final String message, final int duration) {
        // A null or empty message is ignored, so nothing is cancelled or shown.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // Any exception from inflating the layout or from the system Toast is swallowed, and the
        // caller gets no signal.
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View toastLayout = inflater.inflate(R.layout.view_common_toast, null);
            TextView tvTitle = (TextView) toastLayout.findViewById(R.id.tv_title);
            TextView tvMsg = (TextView) toastLayout.findViewById(R.id.tv_message);

            // Spaces become no-break spaces (U+00A0), so the TextView does not break lines at
            // them.
            tvMsg.setText(message.replaceAll(" ", "\u00A0"));

            // Try to use customized toast.
            if (null != sToast) {
                sToast.cancel();
            }
            sToast = new Toast(context);
            sToast.setDuration(duration);
            sToast.setView(toastLayout);
            // FILL gravity makes the toast view cover the whole screen.
            sToast.setGravity(Gravity.FILL, 0, 0);
            sToast.show();
        } catch (Exception e) {
            // Exception of system toast.
        }
    }

    /**
     * 公共的通知显示
     */
    public static void showNotification(String message) {
        // Unlike showToast, there is no activity-stack check, so this proceeds even when no
        // activity is visible.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Context context = UIApplication.getInstance().getApplicationContext();
        if (null != context) {
            createNotification(context, message, Toast.LENGTH_SHORT);
        }
    }

    private static void createNotification(final Context context, final String message, final int duration) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View toastLayout = inflater.inflate(R.layout.view_common_notification, null);
            TextView tvTitle = (TextView) toastLayout.findViewById(R.id.tv_title);
            TextView tvMsg = (TextView) toastLayout.findViewById(R.id.tv_message);

            tvMsg.setText(message.replaceAll(" ", "\u00A0"));

            // Try to use customized toast.
            if (null != sToast) {
                sToast.cancel();
            }
            sToast = new Toast(context);
            sToast.setDuration(duration);
            sToast.setView(toastLayout);
            // Pinned to the top edge and stretched across the width, unlike the full-screen toast.
            sToast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
            sToast.show();
        } catch (Exception e) {
            // Exception of system toast.
        }
    }

    /**
     * 网络异常的时候弹出此方法
     */
    public static void showNetworkError(String error) {
        showToast(error);
    }

    /**
     * tcp 协议返回的错误代码 调用这个方法
     */
    public static void showResponseError(BaseTcpResponse res) {
        // Prefers the readable opcode_text and falls back to the raw opcode when it is empty; if
        // both are empty, createToast shows nothing. res must be non-null.
        String errmsg = res.opcode_text;

        if (TextUtils.isEmpty(errmsg)) {
            errmsg = res.opcode;
        }
        showToast(errmsg);
    }

    public static void showDebug(String message) {
    }
    
}
