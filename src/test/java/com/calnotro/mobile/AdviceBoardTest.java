package com.calnotro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.stub.server.AdviceHandlers;
import com.calnotro.mobile.stub.server.ServerState;
import com.calnotro.mobile.stub.server.StubServers;
import com.calnotro.mobile.stub.server.User;
import com.calnotro.mobile.ui.data.AdviceListItemData;
import com.calnotro.mobile.ui.data.AdviceProfileItemData;
import com.calnotro.mobile.ui.view.AdviceBaseListView;
import com.calnotro.mobile.ui.view.AdviceCategoryListView;
import com.calnotro.mobile.ui.view.AdviceMyListView;
import com.calnotro.mobile.ui.view.AdviceNewListView;
import com.calnotro.mobile.ui.view.AdviceView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Advice board jobs (issue 11), through the app's screens against the stand-in server. The
 * servers live as long as the sandbox, so each test makes its own other users and counts what it
 * made.
 */
@RunWith(RobolectricTestRunner.class)
public class AdviceBoardTest {
    /** The nation code of AppHarness.COUNTRY ("US"). */
    private static final String NATION = "1";

    private ServerState mState;
    private AdviceHandlers.Board mBoard;

    /** The host's part: a device has an ANDROID_ID (the app's device id when there is no IMEI). */
    @Before
    public void deviceId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "robolectric-device");
    }

    /** Job 1: NEW with paging and the notice header, CATEGORY through its popup (empty view), MY. */
    @Test
    public void browseLists() throws Exception {
        User other = otherUser();
        synchronized (mState) {
            mBoard.notice(NATION, "Board rules", "Be kind.");
            for (int i = 0; i < 32; i++) {
                mBoard.post(other, "", NATION, "health", "", body("health question " + i), 0, 0);
            }
        }
        MainActivity main = launch();
        AdviceView advice = adviceView(main);
        AdviceNewListView newList = list(advice, AdviceNewListView.class);
        int total = countPosts(null);
        assertTrue(settleUntil(() -> rows(newList) == Math.min(30, total)));
        TextView notice = (TextView) newList.findViewById(R.id.txt_message);
        assertTrue(notice.isShown());
        assertEquals("Board rules", notice.getText().toString());

        // Scrolling to the end loads the next page.
        ListView listView = listView(newList);
        listView.smoothScrollToPosition(listView.getCount() - 1);
        assertTrue(settleUntil(() -> rows(newList) == Math.min(60, total)));

        // CATEGORY opens the popup of categories; a category with no posts shows the empty view.
        Button category = (Button) advice.findViewById(R.id.btn_category);
        category.performClick();
        View popup = advice.findViewById(R.id.rl_category_popup_container);
        assertTrue(settleUntil(() -> popup.isShown()));
        ViewGroup items = (ViewGroup) advice.findViewById(R.id.ll_category_popup);
        AdviceCategoryListView categoryList = list(advice, AdviceCategoryListView.class);
        clickCategory(items, "health");
        assertFalse(popup.isShown());
        assertTrue(settleUntil(() -> rows(categoryList) == Math.min(30, countPosts("health"))));
        category.performClick();
        clickCategory(items, "money");
        int money = countPosts("money");
        assertTrue(settleUntil(() -> rows(categoryList) == money));
        if (money == 0) {
            assertTrue(categoryList.findViewById(R.id.btn_list_empty).isShown());
        }

        // MY lists one's own posts.
        synchronized (mState) {
            mBoard.post(mState.usersByMid.get(AppHarness.MID), "", NATION, "money", "", body("my own question"), 0, 0);
        }
        AdviceMyListView myList = list(advice, AdviceMyListView.class);
        advice.findViewById(R.id.btn_my).performClick();
        assertTrue(settleUntil(() -> rows(myList) == countMine()));
        assertTrue(rows(myList) > 0);
    }

    // ---- helpers ----

    private MainActivity launch() throws Exception {
        StubServers servers = StubServerSupport.start();
        mState = servers.state;
        mBoard = AdviceHandlers.board(mState);
        UserManager user = UserManager.getInstance();
        user.setAdviceProfileComplete(true);
        user.setAdviceProfileSex("female");
        user.setAdviceProfileAge("25");
        user.setAdviceProfileJob("student");
        MainActivity main = AppHarness.launchLoggedIn().get();
        User me = mState.usersByMid.get(AppHarness.MID);
        me.sex = "female";
        me.age = 25;
        me.occupation = "student";
        return main;
    }

    private User otherUser() throws Exception {
        if (mState == null) {
            StubServers servers = StubServerSupport.start();
            mState = servers.state;
            mBoard = AdviceHandlers.board(mState);
        }
        User user = new User();
        user.mid = mState.newId();
        user.ipn = "1555" + user.mid.substring(user.mid.length() - 7);
        user.sex = "male";
        user.age = 31;
        user.occupation = "salaryman";
        mState.addUser(user);
        return user;
    }

    private static String body(String text) throws Exception {
        return new JSONObject().put("text", text).toString();
    }

    private int countPosts(String category) {
        synchronized (mState) {
            int count = 0;
            for (AdviceHandlers.Post post : mBoard.posts.values()) {
                if (post.noticeType == 0 && NATION.equals(post.nationCode)
                        && (category == null || category.equals(post.category))) {
                    count++;
                }
            }
            return count;
        }
    }

    private int countMine() {
        synchronized (mState) {
            int count = 0;
            for (AdviceHandlers.Post post : mBoard.posts.values()) {
                if (AppHarness.MID.equals(post.authorMid)) {
                    count++;
                }
            }
            return count;
        }
    }

    /** Taps the popup row of a category. */
    private static void clickCategory(ViewGroup items, String code) {
        for (int i = 0; i < items.getChildCount(); i++) {
            AdviceProfileItemData data = (AdviceProfileItemData) items.getChildAt(i).getTag();
            if (code.equals(data.code)) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no category " + code);
    }

    private static AdviceView adviceView(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        return (AdviceView) pager.findViewWithTag("main_view_2");
    }

    private static <T extends AdviceBaseListView> T list(AdviceView advice, Class<T> type) {
        ViewGroup pager = (ViewGroup) advice.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) {
                return type.cast(pager.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static ListView listView(View parent) {
        return ((PullToRefreshListView) parent.findViewById(R.id.listview)).getRefreshableView();
    }

    /** The posts the list holds (its adapter's rows, without header and footer). */
    private static int rows(AdviceBaseListView list) {
        return list.getCountOnList();
    }

    private static boolean settleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            AppHarness.settle(50);
        }
        return condition.getAsBoolean();
    }
}
