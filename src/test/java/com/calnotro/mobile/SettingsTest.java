/*
 * Tests the settings rows other than the account row: the alarm switches, sending feedback with a
 * gallery picture, the version row with the login-time update prompt, and the social links. Each
 * test starts the server and forgets the test user. tearDown removes the message listener and the
 * login extras that appVersion adds, because that server state outlives a single test. Native
 * graphics mode lets Bitmap actually encode the PNG that the feedback test picks. relogin
 * reconnects so that login-time data is applied again, settings() finds the feedback handler among
 * the server areas, and galleryCell polls the popup windows for a picture.
 */
package com.calnotro.mobile;

import static com.calnotro.mobile.AppHarness.settleUntil;
import static com.calnotro.mobile.AppHarness.string;
import static com.calnotro.mobile.SettingsSupport.me;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.message.MessageManager;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.nets.tcp.message.SS_SEND_FEEDBACK_ACK;
import com.calnotro.mobile.stub.device.DeviceMediaProvider;
import com.calnotro.mobile.stub.server.Areas;
import com.calnotro.mobile.stub.server.HandlerArea;
import com.calnotro.mobile.stub.server.ServerState;
import com.calnotro.mobile.stub.server.SettingsHandlers;
import com.calnotro.mobile.ui.SettingsAlarmActivity;
import com.calnotro.mobile.ui.SettingsFeedbackActivity;
import com.calnotro.mobile.ui.view.ImageGalleryView;
import com.calnotro.mobile.ui.view.SettingsView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Alarm switches, feedback with a picture, the app version, the social rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * Server state for the current test, set again in each setUp.
     */
    private ServerState mState;

    @Before
    public void setUp() throws Exception {
        mState = StubServerSupport.start().state;
        SettingsSupport.forgetUser(mState);
    }

    @After
    public void tearDown() {
        // Removing the listener by its class key here also covers a feedback test that failed
        // before its own removal call.
        MessageManager.getInstance().removeListener(SettingsTest.class);
        // appVersion puts these entries into the login extras; if left in place they would reach
        // later logins and open update prompts there.
        mState.loginExtra.remove("client_version");
        mState.loginExtra.remove("client_appstore_link");
    }

    /** The switches show the server's config; turning one off asks first, turning one on does not. */
    @Test
    public void alarmSwitches() throws Exception {
        MainActivity main = AppHarness.launchLoggedIn().get();
        // Set after login and before the alarm screen opens, so the screen reads sound as off from
        // the server config while push stays on.
        me(mState).configList.put("push_sound_off", 1);
        Activity alarm = SettingsSupport.openRow(main, R.id.rl_alarm);
        assertTrue(alarm instanceof SettingsAlarmActivity);
        View push = alarm.findViewById(R.id.btn_push);
        View sound = alarm.findViewById(R.id.btn_sound);
        // Waiting for the sound switch to turn off is the wait for the server config to reach the
        // screen.
        assertTrue(settleUntil(() -> !sound.isSelected()));
        assertTrue(push.isSelected());
        // The app's local flag also follows the server config.
        assertFalse(UserManager.getInstance().useAlarmSound());

        // Off: asks; No keeps it on, Yes turns it off on the server.
        push.performClick();
        // Turning push off shows a confirmation dialog with this message.
        assertEquals(string(R.string.setting_alarm_text), SettingsSupport.dialogMessage());
        SettingsSupport.tapDialog(R.id.btn_no);
        assertTrue(push.isSelected());
        push.performClick();
        SettingsSupport.tapDialog(R.id.btn_yes);
        // The push switch is stored under chat_push_off in the server config, where 1 means off,
        // and it is written only after Yes.
        assertTrue(settleUntil(() -> me(mState).configList.optInt("chat_push_off") == 1));
        assertFalse(push.isSelected());

        // On: no question.
        int dialogs = ShadowDialog.getShownDialogs().size();
        sound.performClick();
        // Turning sound on writes push_sound_off as 0 on the server and sets the app's flag, and
        // both are awaited together.
        assertTrue(settleUntil(() -> me(mState).configList.optInt("push_sound_off") == 0
                && UserManager.getInstance().useAlarmSound()));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(sound.isSelected());
    }

    /** Feedback text and a picture from the gallery; the picture goes to the picture server first. */
    @Test
    public void feedbackWithPicture() throws Exception {
        // Adds the encoded PNG to the device media, so the gallery has exactly this picture to
        // show.
        DeviceMediaProvider.install().add(picture().getAbsolutePath());
        MainActivity main = AppHarness.launchLoggedIn().get();
        // The handler's feedback list persists across tests, so its current size is the baseline
        // that the later checks count from.
        SettingsHandlers settings = settings();
        int sent = settings.feedbacks.size();
        Activity feedback = SettingsSupport.openRow(main, R.id.rl_feedback);
        assertTrue(feedback instanceof SettingsFeedbackActivity);

        // An empty (blank) feedback is refused.
        EditText message = (EditText) feedback.findViewById(R.id.edt_message);
        message.setText("   ");
        feedback.findViewById(R.id.btn_header_right).performClick();
        AppHarness.settle(300);
        assertEquals(string(R.string.setting_feedback_error1), AppHarness.toastText());
        // A blank message is refused and also cleared from the field, and nothing reaches the
        // server.
        assertEquals("", message.getText().toString());
        assertEquals(sent, settings.feedbacks.size());

        // The thanks goes to the feedback screen alone (SS_SEND_FEEDBACK_ACK is its expected reply), not to everyone.
        List<Object> broadcast = new ArrayList<Object>();
        // Records every network response broadcast while feedback is sent; the class key lets it
        // be removed later.
        MessageManager.getInstance().addListener(SettingsTest.class, data -> {
            if (data.type == MessageType.NETWORK_RESPONSE) {
                broadcast.add(data.data);
            }
        });
        message.setText("The chats tab is great.");
        feedback.findViewById(R.id.btn_input_gallery).performClick();
        // galleryCell waits up to 40 rounds of 50 ms, about 2 seconds, for the popup's grid to
        // fill, and returns null if it never does.
        View cell = galleryCell(feedback);
        assertNotNull(cell);
        cell.performClick();
        AppHarness.settle(300);
        feedback.findViewById(R.id.btn_header_right).performClick();
        // The screen finishes only after the send completes, and the thanks toast is shown then.
        assertTrue(settleUntil(feedback::isFinishing));
        assertEquals(string(R.string.setting_feedback_toast), AppHarness.toastText());
        // The listener is removed before checking, so responses from later steps are not recorded.
        MessageManager.getInstance().removeListener(SettingsTest.class);
        for (Object response : broadcast) {
            assertFalse(response instanceof SS_SEND_FEEDBACK_ACK);
        }

        assertEquals(sent + 1, settings.feedbacks.size());
        // Index sent is the first record added after the baseline, which is this test's feedback.
        JSONObject sentFeedback = settings.feedbacks.get(sent);
        assertEquals(AppHarness.MID, sentFeedback.getString("sender_mid"));
        assertEquals("Android", sentFeedback.getJSONObject("system").getString("os"));
        JSONObject text = sentFeedback.getJSONObject("text");
        assertEquals("The chats tab is great.", text.getString("text"));
        JSONArray images = text.getJSONArray("images");
        assertEquals(1, images.length());
        // An http address in place of a device path shows the picture was uploaded before the
        // feedback was sent.
        assertTrue(images.getJSONObject(0).getString("image").startsWith("http://"));
    }

    /** Current version → toast; a newer version at login prompts once a day; the row offers the update. */
    @Test
    public void appVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = AppHarness.launchLoggedIn().get();
        SettingsView settings = SettingsSupport.settingsPage(main);
        settings.findViewById(R.id.rl_version).performClick();
        // With no version data in the login extras, the row only shows a toast.
        assertEquals(string(R.string.setting_version_toast), AppHarness.toastText());

        String store = "market://details?id=com.calnotro.mobile";
        // latest carries the optional prompt and least the forced one; the checks below expect
        // only the optional prompt to appear.
        mState.loginExtra.put("client_version", new JSONObject()
                .put("latest", new JSONObject().put("android", "1.1.0").put("popup_text", "Version 1.1.0 is out."))
                .put("least", new JSONObject().put("android", "1.0.0").put("popup_text", "Please update.")));
        mState.loginExtra.put("client_appstore_link", new JSONObject().put("android", store));
        relogin();
        // relogin applies the new extras, and the optional update prompt opens with the latest
        // popup text.
        assertEquals("Version 1.1.0 is out.", SettingsSupport.dialogMessage());
        SettingsSupport.tapDialog(R.id.btn_no);
        int dialogs = ShadowDialog.getShownDialogs().size();
        relogin();
        // A second login straight after dismissing the prompt opens no new dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // A least version with a part above 255 is still below 1.0.0: no forced update.
        mState.loginExtra.getJSONObject("client_version").getJSONObject("least").put("android", "0.300.0");
        relogin();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // The row still offers the update after the daily prompt was dismissed; Yes starts an
        // ACTION_VIEW of the store link.
        settings.findViewById(R.id.rl_version).performClick();
        assertEquals("Version 1.1.0 is out.", SettingsSupport.dialogMessage());
        SettingsSupport.tapDialog(R.id.btn_yes);
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(store, update.getDataString());
    }

    /** Facebook and twitter open the app when it is installed, else the web page; weibo's row is hidden. */
    @Test
    public void socialRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = AppHarness.launchLoggedIn().get();
        SettingsView settings = SettingsSupport.settingsPage(main);
        assertEquals(View.GONE, settings.findViewById(R.id.rl_weibo).getVisibility());

        // With neither app installed, each row starts a view of its web URL.
        settings.findViewById(R.id.rl_facebook).performClick();
        assertEquals(string(R.string.facebook_web_url), shadowOf(app).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.rl_twitter).performClick();
        assertEquals(string(R.string.twitter_web_url), shadowOf(app).getNextStartedActivity().getDataString());

        // installApp registers launcher activities so the packages can be found, and the same rows
        // then open the app URLs instead.
        SettingsSupport.installApp(string(R.string.facebook_app_package));
        SettingsSupport.installApp(string(R.string.twitter_app_package));
        settings.findViewById(R.id.rl_facebook).performClick();
        Intent facebook = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals(string(R.string.facebook_app_url), facebook.getDataString());
        settings.findViewById(R.id.rl_twitter).performClick();
        assertEquals(string(R.string.twitter_app_url), shadowOf(app).getNextStartedActivity().getDataString());
    }

    // ---- helpers ----

    /** The connection drops and the app logs in again, as after a network change. */
    private static void relogin() throws Exception {
        // Dropping the connection and logging in again reapplies the login extras; the settle lets
        // the login reply's handlers run, including any update prompt.
        StubServerSupport.disconnect();
        assertTrue(StubServerSupport.login());
        AppHarness.settle(500);
    }

    /**
     * Returns the SettingsHandlers area whose feedback list the test reads, or fails with a plain
     * AssertionError if none is registered.
     */
    private static SettingsHandlers settings() {
        for (HandlerArea area : Areas.ALL) {
            if (area instanceof SettingsHandlers) {
                return (SettingsHandlers) area;
            }
        }
        throw new AssertionError("no SettingsHandlers");
    }

    /** A picture on the device, as the camera leaves one. */
    private static File picture() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "feedback.png");
        // A 64 by 48 solid blue bitmap is encoded as PNG into the app cache, so a real image file
        // exists on disk.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The first picture cell of the gallery popup's image page that the feedback screen shows. */
    private static View galleryCell(Activity feedback) throws Exception {
        // Each round settles 50 ms and then scans every window view, because the gallery popup and
        // its images appear asynchronously.
        for (int i = 0; i < 40; i++) {
            AppHarness.settle(50);
            for (View root : SettingsSupport.windowViews(feedback)) {
                View page = root.findViewWithTag(ImageGalleryView.class.getSimpleName());
                // A root without the gallery page, or a grid still empty, is skipped until a later
                // round.
                ViewGroup grid = page == null ? null : (ViewGroup) page.findViewById(R.id.gridview);
                if (grid != null && grid.getChildCount() > 0) {
                    return grid.getChildAt(0);
                }
            }
        }
        return null;
    }
}
