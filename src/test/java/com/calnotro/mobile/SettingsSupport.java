package com.calnotro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.calnotro.mobile.stub.server.ServerState;
import com.calnotro.mobile.stub.server.User;
import com.calnotro.mobile.ui.view.SettingsView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/**
 * Steps shared by the settings, share, push and network tests: the settings page and its
 * rows, the common dialog's buttons and the test user on the stand-in server.
 */
class SettingsSupport {

    /** Forgets the test user on the server (the servers live as long as the sandbox), so the next login makes it anew. */
    static void forgetUser(ServerState state) {
        synchronized (state) {
            User user = state.usersByMid.remove(AppHarness.MID);
            if (user != null && user.ipn != null) {
                state.usersByIpn.remove(user.ipn);
            }
        }
    }

    /** The test user as the server knows it (after a login). */
    static User me(ServerState state) {
        return state.usersByMid.get(AppHarness.MID);
    }

    /** Another user of the service, made on the server. */
    static User otherUser(ServerState state, String nickName) {
        synchronized (state) {
            User user = new User();
            user.mid = state.newId();
            user.ipn = "1555" + user.mid.substring(user.mid.length() - 7);
            user.nickName = nickName;
            state.addUser(user);
            return user;
        }
    }

    /** Shows the settings page with its menu tab, as the user does. */
    static SettingsView settingsPage(MainActivity main) throws Exception {
        main.findViewById(R.id.rl_menu_settings).performClick();
        AppHarness.settle(300);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        return (SettingsView) pager.findViewWithTag("main_view_4");
    }

    /** Taps a row of the settings page and builds the screen it opens. */
    static Activity openRow(MainActivity main, int rowId) throws Exception {
        settingsPage(main).findViewById(rowId).performClick();
        return AppHarness.next(main);
    }

    /** Taps a button (R.id.btn_yes / btn_no) of the dialog shown last. */
    static void tapDialog(int buttonId) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        AppHarness.settle(200);
    }

    /** The message of the dialog shown last, or null when none is showing. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(R.id.txt_message)).getText().toString();
    }

    /** The views added to the window manager (popup windows, the network popup), on top of the activities. */
    static List<View> windowViews(Activity activity) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        return windowManager.getViews();
    }

    /** Makes an app with a launcher screen installed, as getLaunchIntentForPackage looks for it. */
    static void installApp(String packageName) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
    }
}
