/*
 * Drives registration, country choice, SMS code entry, multi-device confirmation, passcode lock
 * and the privacy page through the app's real screens. A test moves from screen to screen by
 * waiting for the app to start the next activity, then building that activity from the started
 * intent with open. settleUntil runs the main looper for up to 30 s until a condition holds.
 * Keyboard digits go in through the passcode view's InputConnection, and incoming SMS are built as
 * raw GSM PDUs. Toasts are reset before each check, so toastText sees only the message under test.
 */
package com.calnotro.mobile;

import static com.calnotro.mobile.AppHarness.text;
import static com.calnotro.mobile.AppHarness.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.nets.NetworkManager;
import com.calnotro.mobile.stub.server.ServerState;
import com.calnotro.mobile.stub.server.User;
import com.calnotro.mobile.ui.CommonLockScreenActivity;
import com.calnotro.mobile.ui.RegisterCompleteActivity;
import com.calnotro.mobile.ui.RegisterPhoneActivity;
import com.calnotro.mobile.ui.RegisterPhoneAuthActivity;
import com.calnotro.mobile.ui.RegisterPhoneCountryActivity;
import com.calnotro.mobile.ui.RegisterPhoneMultiAuthActivity;
import com.calnotro.mobile.ui.RegisterPrivacyActivity;
import com.calnotro.mobile.ui.RegisterStartActivity;
import com.calnotro.mobile.ui.SettingsLockActivity;
import com.calnotro.mobile.ui.SettingsMultiActivity;
import com.calnotro.mobile.ui.custom.InputConnectionView;
import com.calnotro.mobile.ui.data.CountryItemData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Registration and device jobs, through the app's screens against the stand-in server.
 * The servers live as long as the sandbox, so every test uses its own phone number.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest {

    /** A new user registers a number and lands on MainActivity, logged in. */
    @Test
    public void registerNumberToMain() throws Exception {
        // The server state is kept so the user created by registration can be checked.
        ServerState server = StubServerSupport.start().state;
        AppHarness.launch();
        RegisterStartActivity intro = open(RegisterStartActivity.class);
        intro.findViewById(R.id.btn_start).performClick();

        RegisterPhoneActivity phone = open(RegisterPhoneActivity.class);
        // The number screen starts with country code +1.
        assertEquals("+1", text(phone, R.id.txt_country_code));
        ((EditText) phone.findViewById(R.id.edt_phone_number)).setText("2025550101");
        phone.findViewById(R.id.btn_next).performClick();

        RegisterPhoneAuthActivity auth = open(RegisterPhoneAuthActivity.class);
        // The code field arrives already filled with six characters, so auth can be pressed
        // without typing.
        assertEquals(6, text(auth, R.id.edt_auth_code).length());
        auth.findViewById(R.id.btn_auth).performClick();

        RegisterCompleteActivity complete = open(RegisterCompleteActivity.class);
        // The server keys users by country code followed by the number: 1 and 2025550101 give
        // 12025550101.
        User user = server.usersByIpn.get("12025550101");
        assertNotNull(user);
        UserManager me = UserManager.getInstance();
        assertTrue(me.isRegistered());
        assertEquals(user.mid, me.getMid());
        // Registration also loads the category list into the local database; the wait ends once it
        // is not null.
        assertTrue(settleUntil(() -> DatabaseManager.getInstance().getSystemDAO().getCategoryList() != null));
        // The new user's profile is expected to hold "male" and 17.
        assertEquals("male", user.sex);
        assertEquals(17, user.age);
        complete.findViewById(R.id.btn_done).performClick();

        // Done starts MainActivity flagged isRegisterCompleted, and the test builds main from that
        // intent with window focus.
        Intent intent = nextStarted(MainActivity.class);
        assertTrue(intent.getBooleanExtra("isRegisterCompleted", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true).get();
        // Main is ready once the pager has an adapter and the network state is LOGIN. The server
        // must then hold a session for the user.
        assertTrue(settleUntil(() -> main.findViewById(R.id.pager) != null
                && ((ViewPager) main.findViewById(R.id.pager)).getAdapter() != null
                && NetworkManager.getInstance().getState() == NetworkManager.State.LOGIN));
        assertTrue(server.sessionsOf(user.mid).size() > 0);
    }

    /** The country list from R.array.CountryCodes, searched, gives the number's prefix; with isBoard, the advice country. */
    @Test
    public void pickCountry() throws Exception {
        RegisterPhoneActivity phone = Robolectric.buildActivity(RegisterPhoneActivity.class).setup().get();
        phone.findViewById(R.id.rl_country).performClick();
        Intent pick = nextStarted(RegisterPhoneCountryActivity.class);
        // The picker is started with the current country, US.
        assertEquals("US", pick.getStringExtra("countryCode"));

        RegisterPhoneCountryActivity countries = Robolectric.buildActivity(RegisterPhoneCountryActivity.class, pick).setup().get();
        ListView list = countries.findViewById(R.id.lst_country);
        assertTrue(list.getCount() > 200);
        ((EditText) countries.findViewById(R.id.edt_search)).setText("korea");
        // Searching "korea" narrows the list to two entries. Their order is not assumed, so the
        // index of KR is found first.
        assertTrue(settleUntil(() -> list.getCount() == 2));
        int south = "KR".equals(((CountryItemData) list.getItemAtPosition(0)).code) ? 0 : 1;
        assertEquals("KR", ((CountryItemData) list.getItemAtPosition(south)).code);
        list.performItemClick(null, south, south);
        // Picking an entry finishes the picker. Its result intent is then fed to the number
        // screen, which must show +82.
        assertTrue(countries.isFinishing());

        shadowOf(phone).receiveResult(pick, Activity.RESULT_OK, shadowOf(countries).getResultIntent());
        assertEquals("+82", text(phone, R.id.txt_country_code));

        // With isBoard set, picking Japan stores JP as the advice profile country in UserManager;
        // no result intent is read here.
        Intent board = new Intent(RuntimeEnvironment.getApplication(), RegisterPhoneCountryActivity.class)
                .putExtra("isBoard", true).putExtra("countryCode", "US");
        RegisterPhoneCountryActivity boardCountries = Robolectric.buildActivity(RegisterPhoneCountryActivity.class, board).setup().get();
        ListView boardList = boardCountries.findViewById(R.id.lst_country);
        ((EditText) boardCountries.findViewById(R.id.edt_search)).setText("japan");
        assertTrue(settleUntil(() -> boardList.getCount() == 1));
        boardList.performItemClick(null, 0, 0);
        assertEquals("JP", UserManager.getInstance().getAdviceProfileCountry());
    }

    /** An incoming SMS (a real SMS_RECEIVED broadcast with a PDU) fills the code in, and it verifies. */
    @Test
    public void smsFillsTheCode() throws Exception {
        StubServerSupport.start();
        RegisterPhoneAuthActivity auth = requestCode("2025550102");
        // The debug_sms extra on the code screen's intent carries the code the server sent.
        String sent = auth.getIntent().getStringExtra("debug_sms");
        EditText code = auth.findViewById(R.id.edt_auth_code);
        code.setText("");
        // With the field cleared the auth button is disabled, so the code has to come from the
        // SMS.
        assertFalse(auth.findViewById(R.id.btn_auth).isEnabled());

        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The PDU carries a sender and a body containing the code. The 3gpp format matches the GSM
        // PDU that smsDeliverPdu builds.
        sms.putExtra("pdus", new Object[] {smsDeliverPdu("+15550001234", "Your Calnotro code is " + sent + ".")});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // The wait's result is not asserted; the equality check below fails if the field stayed
        // empty.
        settleUntil(() -> code.length() > 0);

        assertEquals(sent, code.getText().toString());
        auth.findViewById(R.id.btn_auth).performClick();
        assertNotNull(nextStarted(RegisterCompleteActivity.class));
        assertTrue(UserManager.getInstance().isRegistered());
    }

    /** The settings page's multi-device row shows a code with its countdown; send gives a new one. */
    @Test
    public void multiDeviceCodeScreen() throws Exception {
        MainActivity main = AppHarness.launchLoggedIn().get();
        SettingsMultiActivity multi = openMultiDevice(main);
        String first = text(multi, R.id.txt_code);
        assertTrue(first.matches("\\d{6}"));
        // Once shown, the countdown must read between 02:00 and 03:59.
        assertTrue(settleUntil(() -> text(multi, R.id.txt_time).matches("0[23]:\\d\\d")));

        multi.findViewById(R.id.btn_send).performClick();
        // Send must replace the code with a different six-digit one.
        assertTrue(settleUntil(() -> !text(multi, R.id.txt_code).equals(first)));
        assertTrue(text(multi, R.id.txt_code).matches("\\d{6}"));
    }

    /**
     * The number is in use on device A, so device B is asked for the code device A shows;
     * a wrong code is refused (toast, not registered), the right one registers B as A's user.
     */
    @Test
    public void newDeviceConfirmsWithTheOtherDevicesCode() throws Exception {
        ServerState server = StubServerSupport.start().state;
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager phoneService = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The TelephonyManager shadow's device id tells the two installs apart. Device A logs in
        // and shows its code.
        shadowOf(phoneService).setDeviceId("device-a");
        MainActivity main = AppHarness.launchLoggedIn().get();
        String code = text(openMultiDevice(main), R.id.txt_code);

        // Device B: a fresh install with the same number.
        StubServerSupport.disconnect();
        // Clearing the local user after disconnecting leaves the app unregistered. The server
        // keeps the number registered to device A's user.
        UserManager.getInstance().clear();
        shadowOf(phoneService).setDeviceId("device-b");
        StubServerSupport.start();
        RegisterPhoneActivity phone = Robolectric.buildActivity(RegisterPhoneActivity.class).setup().get();
        ((EditText) phone.findViewById(R.id.edt_phone_number)).setText("5555550100");
        phone.findViewById(R.id.btn_next).performClick();
        // Because the number is already in use, the app opens the multi-device confirm screen,
        // whose field starts empty.
        RegisterPhoneMultiAuthActivity confirm = open(RegisterPhoneMultiAuthActivity.class);
        EditText edit = confirm.findViewById(R.id.edt_auth_code);
        assertEquals("", edit.getText().toString());

        // The wrong code always differs from the real one: 000000, or 000001 when the real code is
        // 000000.
        edit.setText(code.equals("000000") ? "000001" : "000000");
        confirm.findViewById(R.id.btn_auth).performClick();
        assertTrue(settleUntil(() -> toastText() != null));
        assertEquals("The code does not match the one on your other device.", toastText());
        assertFalse(UserManager.getInstance().isRegistered());

        // With the right code, device B must register as AppHarness.MID and open a server session
        // with device id device-b.
        edit.setText(code);
        confirm.findViewById(R.id.btn_auth).performClick();
        assertNotNull(nextStarted(RegisterCompleteActivity.class));
        assertEquals(AppHarness.MID, UserManager.getInstance().getMid());
        assertTrue(UserManager.getInstance().isRegistered());
        assertTrue(settleUntil(() -> NetworkManager.getInstance().getState() == NetworkManager.State.LOGIN
                && server.sessionsOf(AppHarness.MID).stream().anyMatch(s -> "device-b".equals(s.deviceId))));
    }

    /** A passcode set twice in settings is asked on the next start; a wrong one shakes and toasts. */
    @Test
    public void lockPasscode() throws Exception {
        MainActivity main = AppHarness.launchLoggedIn().get();
        main.findViewById(R.id.rl_lock).performClick();
        SettingsLockActivity first = open(SettingsLockActivity.class);
        // The first entry leads to a second lock screen that asks for the code again.
        type(first, "2580");
        SettingsLockActivity again = open(SettingsLockActivity.class);
        assertEquals(main.getString(R.string.setting_lock_ment_re), text(again, R.id.txt_ment));
        type(again, "2580");
        // After the matching second entry, lock mode is on and the screen is closing.
        assertTrue(UserManager.getInstance().isLockMode());
        assertTrue(again.isFinishing());

        // The next start.
        StubServerSupport.disconnect();
        // A new MainActivity built while disconnected stands for the next start, and it must start
        // the lock screen with isFirst true.
        ActivityController<MainActivity> nextStart = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity next = nextStart.get();
        Intent lockIntent = nextStarted(CommonLockScreenActivity.class);
        assertTrue(lockIntent.getBooleanExtra("isFirst", false));
        CommonLockScreenActivity lock = Robolectric.buildActivity(CommonLockScreenActivity.class, lockIntent).setup().get();

        // Toasts are reset so that only the wrong entry's toast is read.
        ShadowToast.reset();
        type(lock, "1111");
        assertEquals(main.getString(R.string.setting_lock_error1), toastText());
        assertFalse(lock.isFinishing());
        // After a wrong code the first digit indicator is cleared, the lock stays open and main
        // has built no pager yet.
        assertFalse(lock.findViewById(R.id.img_lock_code1).isSelected());
        assertNull(next.findViewById(R.id.pager));

        type(lock, "2580");
        assertTrue(lock.isFinishing());
        // Once the lock closes, window focus lets main build its pager and adapter.
        nextStart.windowFocusChanged(true);
        assertTrue(settleUntil(() -> ((ViewPager) next.findViewById(R.id.pager)).getAdapter() != null));
    }

    /** The privacy text opens from the first screen. */
    @Test
    public void privacyFromStart() throws Exception {
        AppHarness.launch();
        RegisterStartActivity intro = open(RegisterStartActivity.class);
        intro.findViewById(R.id.txt_privacy).performClick();
        RegisterPrivacyActivity privacy = open(RegisterPrivacyActivity.class);
        assertEquals(privacy.getString(R.string.register_privacy_title), text(privacy, R.id.txt_header_title));
        // The privacy text is the bundled HTML asset, loaded in the WebView.
        assertEquals("file:///android_asset/privacy.html", shadowOf((WebView) privacy.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** A wrong SMS code: the server's mismatch is toasted and nothing is registered. */
    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        ServerState server = StubServerSupport.start().state;
        RegisterPhoneAuthActivity auth = requestCode("2025550103");
        String sent = auth.getIntent().getStringExtra("debug_sms");
        ((EditText) auth.findViewById(R.id.edt_auth_code)).setText(sent.equals("123456") ? "654321" : "123456");
        auth.findViewById(R.id.btn_auth).performClick();

        assertTrue(settleUntil(() -> toastText() != null));
        assertEquals("The code does not match.", toastText());
        // nextStartedNow does not wait; null means the refusal started no screen.
        assertNull(nextStartedNow());
        assertFalse(UserManager.getInstance().isRegistered());
        // The server must hold no user under 12025550103.
        assertNull(server.usersByIpn.get("12025550103"));
    }

    /** An empty or malformed number is refused on the screen, before any request. */
    @Test
    public void emptyOrMalformedNumberIsRefused() throws Exception {
        RegisterPhoneActivity phone = Robolectric.buildActivity(RegisterPhoneActivity.class).setup().get();
        EditText number = phone.findViewById(R.id.edt_phone_number);
        // Each entry must toast the error: empty, letters with #, or a lone +. Toasts are reset
        // per entry, and the entry is the failure message.
        for (String entry : new String[] {"", "12ab#", "+"}) {
            ShadowToast.reset();
            number.setText(entry);
            phone.findViewById(R.id.btn_next).performClick();
            AppHarness.settle(200);
            assertEquals(entry, phone.getString(R.string.register_phone_error1), toastText());
        }
        assertNull(nextStartedNow());
        // The state stays DISCONNECT, so no connection was opened for any entry.
        assertEquals(NetworkManager.State.DISCONNECT, NetworkManager.getInstance().getState());
    }

    // ---- helpers

    /** From RegisterPhoneActivity (country US) to the code screen for the number. */
    private static RegisterPhoneAuthActivity requestCode(String number) throws Exception {
        RegisterPhoneActivity phone = Robolectric.buildActivity(RegisterPhoneActivity.class).setup().get();
        ((EditText) phone.findViewById(R.id.edt_phone_number)).setText(number);
        phone.findViewById(R.id.btn_next).performClick();
        RegisterPhoneAuthActivity auth = open(RegisterPhoneAuthActivity.class);
        // Toasts are reset so the caller's later toast check sees only what follows the code
        // screen.
        ShadowToast.reset();
        return auth;
    }

    /** The settings page's multi-device row, once its code has come. */
    private static SettingsMultiActivity openMultiDevice(MainActivity main) throws Exception {
        main.findViewById(R.id.rl_multi).performClick();
        SettingsMultiActivity multi = open(SettingsMultiActivity.class);
        // The code arrives from the server after the screen opens, so the helper waits until the
        // field is not empty.
        assertTrue(settleUntil(() -> text(multi, R.id.txt_code).length() > 0));
        return multi;
    }

    /** Digits as the soft keyboard sends them to the passcode view. */
    private static void type(Activity activity, String digits) throws Exception {
        InputConnectionView view = activity.findViewById(R.id.rl_lock_code);
        // Digits go through the view's own InputConnection, as the soft keyboard sends them, not
        // through an EditText.
        InputConnection connection = view.onCreateInputConnection(new EditorInfo());
        for (char c : digits.toCharArray()) {
            // Only a key-up event is sent per digit. KEYCODE_0 plus the digit gives KEYCODE_0 to
            // KEYCODE_9, so '5' gives KEYCODE_5; input must be digits only.
            connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + (c - '0')));
        }
        AppHarness.settle(300);
    }

    /** Waits for the app to start an activity of that type and builds it. */
    private static <T extends Activity> T open(Class<T> type) throws Exception {
        // The started intent is passed to the new activity, so extras such as debug_sms reach it;
        // 300 ms of settling follows setup.
        T activity = Robolectric.buildActivity(type, nextStarted(type)).setup().get();
        AppHarness.settle(300);
        return activity;
    }

    private static Intent nextStarted(Class<? extends Activity> type) throws Exception {
        // A one-element array carries the found intent out of the lambda, which may only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        // settleUntil's result is not used; the assertNotNull below reports the type's name if
        // nothing was started.
        settleUntil(() -> {
            Intent intent = AppHarness.started(type);
            if (intent != null) {
                found[0] = intent;
            }
            return intent != null;
        });
        assertNotNull(type.getSimpleName() + " not started", found[0]);
        return found[0];
    }

    private static Intent nextStartedNow() {
        // Takes the next started activity without running the looper, and returns null if none is
        // queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main looper (and its clock) until the condition holds, for up to 30 s. */
    private static boolean settleUntil(BooleanSupplier condition) throws Exception {
        // The limit passed on is 30000 ms.
        return AppHarness.settleUntil(condition, 30000);
    }

    /** A GSM SMS-DELIVER PDU with a UCS-2 body. */
    private static byte[] smsDeliverPdu(String from, String body) {
        // Layout: SMSC length 0, first octet, address length, address type, swapped digit pairs,
        // protocol id, coding, seven timestamp bytes, body length, then the body.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER
        String digits = from.replace("+", "");
        // The address length counts digits, not bytes: 11 for 15550001234.
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        // An odd digit count is padded with F so that every byte holds two digits.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            // Each pair is stored low nibble first: 15550001234F gives 0x51, 0x55, 0x00, 0x10,
            // 0x32, 0xF4.
            pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x08); // UCS-2
        // The service-centre timestamp is written as seven fixed bytes.
        byte[] timestamp = {0x52, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00};
        pdu.write(timestamp, 0, timestamp.length);
        // UCS-2 is written as UTF-16 big-endian. The length byte counts octets, and write keeps
        // only the low 8 bits, so a body must stay within 255 bytes.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }
}
