/*
 * Drives the account screens in Robolectric against the test server, whose state the test reads
 * and edits directly. Before each test the server is started and the test user is dropped, so the
 * login inside launchLoggedIn builds a fresh user with no id. Each test then opens the account row
 * from the settings page. The first test creates an id and a nickname, then changes each on its
 * own child screen, handing the child's result back to the account screen by hand. The second test
 * checks what the id change screen refuses. Assertions compare the shown text with the server-side
 * User that me returns.
 */
package com.calnotro.mobile;

import static com.calnotro.mobile.AppHarness.settleUntil;
import static com.calnotro.mobile.AppHarness.string;
import static com.calnotro.mobile.AppHarness.text;
import static com.calnotro.mobile.SettingsSupport.me;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.stub.server.ContactHandlers;
import com.calnotro.mobile.stub.server.ServerState;
import com.calnotro.mobile.stub.server.User;
import com.calnotro.mobile.ui.SettingsAccountActivity;
import com.calnotro.mobile.ui.SettingsAccountIdActivity;
import com.calnotro.mobile.ui.SettingsAccountNicknameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account id (create, change) and the nickname, from the settings page's account row. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest {
    /**
     * Server state for the current test, set again in each setUp; tests edit its users directly to
     * arrange cases.
     */
    private ServerState mState;

    @Before
    public void setUp() throws Exception {
        // forgetUser must follow start, so the next login recreates the user without an id; that
        // is why the first test expects the create panel.
        mState = StubServerSupport.start().state;
        SettingsSupport.forgetUser(mState);
    }

    @Test
    public void createIdWithNickname_thenChangeIdAndNickname() throws Exception {
        MainActivity main = AppHarness.launchLoggedIn().get();
        Activity account = SettingsSupport.openRow(main, R.id.rl_account);
        assertTrue(account instanceof SettingsAccountActivity);
        // A user with no id gets the create panel, and waiting for it also ensures the account
        // data has loaded before typing.
        assertTrue(settleUntil(() -> account.findViewById(R.id.rl_create).isShown()));

        // A free id is confirmed as it is typed; Done issues it, then the nickname is saved.
        ((EditText) account.findViewById(R.id.edt_id)).setText("neo2024");
        View done = account.findViewById(R.id.btn_header_right);
        // Done is enabled only after the server answers the id check, so this wait is the wait for
        // that reply.
        assertTrue(settleUntil(done::isEnabled));
        assertTrue(text(account, R.id.txt_message).contains("neo2024 : " + string(R.string.setting_account_text_ok)));
        ((EditText) account.findViewById(R.id.edt_nickname)).setText("Neo");
        done.performClick();
        // The modify panel replaces the create panel only after both requests finish, so the
        // values are then checked on screen and on the server record.
        assertTrue(settleUntil(() -> account.findViewById(R.id.rl_modify).isShown()));
        assertEquals("neo2024", text(account, R.id.txt_modify_id));
        assertEquals("Neo", text(account, R.id.txt_modify_nickname));
        assertEquals("neo2024", me(mState).someId);
        assertEquals("Neo", me(mState).nickName);

        // Change the id: confirm, the old id is deleted and the new one issued.
        account.findViewById(R.id.rl_modify_id).performClick();
        // next returns the activity that the account screen started for the id row.
        Activity change = AppHarness.next(account);
        assertTrue(change instanceof SettingsAccountIdActivity);
        ((EditText) change.findViewById(R.id.edt_id)).setText("trinity7");
        assertTrue(settleUntil(change.findViewById(R.id.btn_header_right)::isEnabled));
        change.findViewById(R.id.btn_header_right).performClick();
        // Done on the change screen only asks; the server id changes after Yes is tapped.
        assertEquals(string(R.string.setting_account_someid_dialog), SettingsSupport.dialogMessage());
        SettingsSupport.tapDialog(R.id.btn_yes);
        assertTrue(settleUntil(change::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        // Robolectric does not deliver the finished child's result on its own, so the test passes
        // RESULT_OK to the account screen, which then refreshes its id row.
        shadowOf(account).receiveResult(change.getIntent(), Activity.RESULT_OK, null);
        assertEquals("trinity7", text(account, R.id.txt_modify_id));
        assertEquals("trinity7", me(mState).someId);
        // After the change, no server user holds the old id any more.
        assertNull(ContactHandlers.userOfSomeId(mState, "neo2024"));

        // Change the nickname.
        account.findViewById(R.id.rl_modify_nickname).performClick();
        Activity nickname = AppHarness.next(account);
        assertTrue(nickname instanceof SettingsAccountNicknameActivity);
        // The nickname screen opens with the current nickname already filled in.
        assertEquals("Neo", text(nickname, R.id.edt_nickname));
        ((EditText) nickname.findViewById(R.id.edt_nickname)).setText("The One");
        nickname.findViewById(R.id.btn_header_right).performClick();
        assertTrue(settleUntil(nickname::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(nickname).getResultCode());
        shadowOf(account).receiveResult(nickname.getIntent(), Activity.RESULT_OK, null);
        assertEquals("The One", text(account, R.id.txt_modify_nickname));
        assertEquals("The One", me(mState).nickName);
        // Besides the server record, the app's UserManager cache also holds the new nickname.
        assertEquals("The One", UserManager.getInstance().getAccountNickname());
    }

    /** The change screen refuses an id someone holds, the id it already is, and drops characters outside [A-Za-z0-9]. */
    @Test
    public void changeIdChecks() throws Exception {
        // Giving another user agent007 makes the server report that id as taken.
        User other = SettingsSupport.otherUser(mState, "Smith");
        other.someId = "agent007";
        MainActivity main = AppHarness.launchLoggedIn().get();
        // This is set after login but before the account row opens, so the screen loads morpheus1
        // as the current id and shows the modify panel.
        me(mState).someId = "morpheus1";
        Activity account = SettingsSupport.openRow(main, R.id.rl_account);
        assertTrue(settleUntil(() -> account.findViewById(R.id.rl_modify).isShown()));
        account.findViewById(R.id.rl_modify_id).performClick();
        Activity change = AppHarness.next(account);
        EditText id = (EditText) change.findViewById(R.id.edt_id);
        View done = change.findViewById(R.id.btn_header_right);
        assertEquals("morpheus1", id.getText().toString());
        String refused = string(R.string.setting_account_someid_no);

        // Typing a free id first enables Done, so each refusal below is seen as Done turning off.
        id.setText("freeid77");
        assertTrue(settleUntil(done::isEnabled));

        // Taken: the server says it exists.
        id.setText("agent007");
        assertTrue(settleUntil(() -> refused.equals(text(change, R.id.txt_message))));
        // The extra 500 ms lets any late reply arrive; Done must still be disabled afterwards.
        AppHarness.settle(500);
        assertFalse(done.isEnabled());

        // The same id as before: refused on the spot.
        id.setText("freeid77");
        // Done is re-enabled with a free id so that the next step starts from an enabled state.
        assertTrue(settleUntil(done::isEnabled));
        id.setText("morpheus1");
        // There is no wait here, because the current id is refused without asking the server.
        assertEquals(refused, text(change, R.id.txt_message));
        assertFalse(done.isEnabled());

        // A typed character outside [A-Za-z0-9] is not taken.
        id.getText().append("-");
        id.getText().append("\u00e9");
        // Both appended characters are dropped by the field, so the text stays exactly morpheus1.
        assertEquals("morpheus1", id.getText().toString());
        assertFalse(done.isEnabled());
        // Done was never pressed, so the server keeps the old id.
        assertEquals("morpheus1", me(mState).someId);
    }
}
