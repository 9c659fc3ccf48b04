/*
 * Launches the app under Robolectric against the StubServers and checks where each start leads. A
 * plain launch moves on to RegisterStartActivity. A logged-in launch reaches LOGIN with five pager
 * pages, page 2 current. A login reply whose id holds only the mid leaves the client short of
 * LOGIN, with the pages' later requests held back.
 */
package com.calnotro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.calnotro.mobile.nets.NetworkManager;
import com.calnotro.mobile.stub.server.StubServers;
import com.calnotro.mobile.ui.RegisterStartActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity from the launcher, for a new user and for a registered one, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() throws Exception {
        // The servers outlive each test in the sandbox, so the id entry put in loginExtra must go
        // before any later login.
        StubServerSupport.start().state.loginExtra.remove("id");
        StubServerSupport.disconnect();
    }

    @Test
    public void newUserLandsOnTheRegistrationStart() throws Exception {
        Activity shown = AppHarness.next(AppHarness.launch().get());
        assertTrue(shown instanceof RegisterStartActivity);
    }

    @Test
    public void registeredUserLogsInAndSeesTheFivePagesOnAdvice() throws Exception {
        MainActivity main = AppHarness.launchLoggedIn().get();
        assertEquals(NetworkManager.State.LOGIN, NetworkManager.getInstance().getState());
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        for (int i = 0; i < 5; i++) {
            assertNotNull(pager.findViewWithTag("main_view_" + i));
        }
        // Of the five pages found by tag main_view_0 to main_view_4, page 2 is current at the
        // start.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void loginReplyWithoutTempSessionIdStopsShortOfLogin() throws Exception {
        StubServers servers = StubServerSupport.start();
        servers.state.loginExtra.put("id", new JSONObject().put("mid", AppHarness.MID));
        // Clearing first means only requests sent from here on count in the checks below.
        servers.main.received.clear();
        AppHarness.register(AppHarness.COUNTRY, AppHarness.IPN, AppHarness.MID);
        AppHarness.launch();
        AppHarness.settle(5000);
        assertTrue(servers.main.received.contains("SB_LOGIN_REQ"));
        // The login request went out, yet the reply's id has no temporary session id, so the state
        // never becomes LOGIN.
        assertNotEquals(NetworkManager.State.LOGIN, NetworkManager.getInstance().getState());
        // The pages' first requests stay queued behind the login.
        assertFalse(servers.main.received.contains("BBS_LIST_REQ"));
    }
}
