/*
 * Tests the advice board end to end by driving MainActivity and the screens it starts. Each test
 * seeds posts, replies, rooms and users directly into the shared ServerState through the Board
 * handler, holding the mState lock while it does. It then launches the logged-in app, taps views,
 * and uses settleUntil to wait until either the UI or the server state shows the expected value.
 * The servers persist from one test to the next, so the expected counts are read back from the
 * board when asserting (countPosts, countMine) instead of being assumed. Helpers find rows by post
 * or reply uid, scroll them into view and click them. Dialogs, toasts and notifications are read
 * through Robolectric shadows.
 */
package com.calnotro.mobile;

import static com.calnotro.mobile.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.nets.NetworkManager;
import com.calnotro.mobile.stub.device.DeviceContactsProvider;
import com.calnotro.mobile.stub.server.AdviceHandlers;
import com.calnotro.mobile.stub.server.ServerState;
import com.calnotro.mobile.stub.server.StubServers;
import com.calnotro.mobile.stub.server.User;
import com.calnotro.mobile.ui.AdviceDetailActivity;
import com.calnotro.mobile.ui.AdviceProfileAgeActivity;
import com.calnotro.mobile.ui.CommonImageViewActivity;
import com.calnotro.mobile.ui.ContactsWriteActivity;
import com.calnotro.mobile.ui.RegisterPhoneCountryActivity;
import com.calnotro.mobile.ui.data.AdviceListItemData;
import com.calnotro.mobile.ui.data.AdviceProfileItemData;
import com.calnotro.mobile.ui.data.AdviceReplyItemData;
import com.calnotro.mobile.ui.view.AdviceBaseListView;
import com.calnotro.mobile.ui.view.AdviceCategoryListView;
import com.calnotro.mobile.ui.view.AdviceMyListView;
import com.calnotro.mobile.ui.view.AdviceNewListView;
import com.calnotro.mobile.ui.view.AdviceView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Advice board jobs, through the app's screens against the stand-in server. The
 * servers live as long as the sandbox, so each test makes its own other users and counts what it
 * made.
 */
@RunWith(RobolectricTestRunner.class)
public class AdviceBoardTest {
    /** The nation code of AppHarness.COUNTRY ("US"). */
    private static final String NATION = "1";

    /**
     * Shared server state, assigned by servers() and null until that first runs. Every read or
     * change of board data locks it because the app's requests are served while the test runs.
     */
    private ServerState mState;
    /**
     * Board handlers bound to mState. They are rebuilt on each servers() call, so they always
     * match the current state object.
     */
    private AdviceHandlers.Board mBoard;

    /** NEW with paging and the notice header, CATEGORY through its popup (empty view), MY. */
    @Test
    public void browseLists() throws Exception {
        // otherUser starts the servers if needed and registers a fresh user, so seeding works
        // before the app is launched.
        User other = otherUser();
        synchronized (mState) {
            // The notice becomes the list's header. The txt_message check below reads it, and
            // countPosts skips it because its noticeType is not 0.
            mBoard.notice(NATION, "Board rules", "Be kind.");
            // Thirty-two posts fill the first page of 30 and leave at least two more, so the later
            // scroll has a second page to fetch.
            for (int i = 0; i < 32; i++) {
                mBoard.post(other, "", NATION, "health", "", body("health question " + i), 0, 0);
            }
        }
        MainActivity main = launch();
        AdviceView advice = adviceView(main);
        AdviceNewListView newList = list(advice, AdviceNewListView.class);
        // Counted after seeding and before launch, and it includes posts left by earlier tests.
        // For example, a total of 32 expects 30 rows, and a total of 12 would expect 12.
        int total = countPosts(null);
        // The list shows at most 30 posts per page, hence the min.
        assertTrue(settleUntil(() -> rows(newList) == Math.min(30, total)));
        TextView notice = (TextView) newList.findViewById(R.id.txt_message);
        assertTrue(notice.isShown());
        assertEquals("Board rules", notice.getText().toString());

        // Pulling the list down reloads it, with a post written meanwhile first.
        AdviceHandlers.Post fresh;
        // Written after the first load, so only the pull-to-refresh reload can bring it into the
        // list.
        synchronized (mState) {
            fresh = mBoard.post(other, "", NATION, "health", "", body("a fresh question"), 0, 0);
        }
        // pullDown sends real touch events to the pull-to-refresh wrapper instead of calling its
        // refresh method.
        pullDown((PullToRefreshListView) newList.findViewById(R.id.listview));
        // A position equal to the header count means the fresh post is the first data row,
        // directly below the notice header.
        assertTrue(settleUntil(() -> positionOf(listView(newList), fresh.uid) == listView(newList).getHeaderViewsCount()));
        // Recounted because the fresh post added one to the total used before.
        int all = countPosts(null);
        assertTrue(settleUntil(() -> rows(newList) == Math.min(30, all)));

        // Scrolling to the end loads the next page.
        ListView listView = listView(newList);
        // Scrolling to the last row triggers the next page. With 33 posts the expected row count
        // becomes min(60, 33) = 33.
        listView.smoothScrollToPosition(listView.getCount() - 1);
        assertTrue(settleUntil(() -> rows(newList) == Math.min(60, all)));

        // CATEGORY opens the popup of categories; a category with no posts shows the empty view.
        Button category = (Button) advice.findViewById(R.id.btn_category);
        // The popup opens only after layout settles, so the next check waits instead of asserting
        // at once.
        category.performClick();
        View popup = advice.findViewById(R.id.rl_category_popup_container);
        assertTrue(settleUntil(() -> popup.isShown()));
        // The page loads its first category first (one request at a time).
        AppHarness.settle(1000);
        // Each child is one category row, and its tag holds the AdviceProfileItemData whose code
        // identifies it.
        ViewGroup items = (ViewGroup) advice.findViewById(R.id.ll_category_popup);
        for (int i = 0; i < items.getChildCount(); i++) {
            // Each category's icon, looked up by its name (ResourceTypeHelper.getCategoryIcon).
            assertNotNull(((ImageView) items.getChildAt(i).findViewById(R.id.img_icon)).getDrawable());
        }
        // The category list is fetched before clicking so the lambda below can poll it.
        AdviceCategoryListView categoryList = list(advice, AdviceCategoryListView.class);
        // clickCategory matches rows by tag code and throws an AssertionError if the code is
        // absent.
        clickCategory(items, "health");
        // The popup hides on the click itself, so no settling is needed before this check.
        assertFalse(popup.isShown());
        assertTrue(settleUntil(() -> rows(categoryList) == Math.min(30, countPosts("health"))));
        category.performClick();
        assertTrue(popup.isShown());
        clickCategory(items, "date_n_love");
        // Confirms date_n_love really has no posts, so the empty-view assertion that follows is
        // meaningful.
        assertEquals(0, countPosts("date_n_love"));
        assertTrue(settleUntil(() -> categoryList.findViewById(R.id.btn_list_empty).isShown()));
        assertEquals(0, rows(categoryList));

        // MY lists one's own posts.
        synchronized (mState) {
            // me() makes sure the app's own user exists on the server before it is used as the
            // author.
            mBoard.post(me(), "", NATION, "money", "", body("my own question"), 0, 0);
        }
        AdviceMyListView myList = list(advice, AdviceMyListView.class);
        advice.findViewById(R.id.btn_my).performClick();
        // countMine counts every post by AppHarness.MID, in any category or nation, including
        // those from earlier tests.
        assertTrue(settleUntil(() -> rows(myList) == countMine()));
        // Guards against the case where both sides of the equality above are zero.
        assertTrue(rows(myList) > 0);
    }

    /** A row opens the post with its replies; a post whose author blocked the reader closes. */
    @Test
    public void readPostWithReplies() throws Exception {
        // servers() starts the servers or returns the running ones, and its picture base URL makes
        // the image links resolvable.
        String picture = servers().picture.getBaseUrl();
        User other = otherUser();
        User third = otherUser();
        AdviceHandlers.Post post;
        AdviceHandlers.Post blocked;
        synchronized (mState) {
            // The reader replies to this post, and the author then blocks that reply, so the
            // reader counts as blocked by the author.
            blocked = mBoard.post(other, "", NATION, "health", "", body("a blocked post"), 0, 0);
            AdviceHandlers.Reply mine = mBoard.reply(me(), "", blocked, body("hello"), false);
            mBoard.blockReplier(other, mine.uid);
            // Two pictures, each with a full image and a thumbnail URL, in the shape the detail
            // screen reads.
            JSONArray images = new JSONArray()
                    .put(new JSONObject().put("image", picture + "a.png").put("thumbnail", picture + "a_t.png"))
                    .put(new JSONObject().put("image", picture + "b.png").put("thumbnail", picture + "b_t.png"));
            // The body is JSON with text and images, unlike the text-only bodies built by body().
            post = mBoard.post(other, "", NATION, "health", "",
                    new JSONObject().put("text", "what should I eat?").put("images", images).toString(), 0, 0);
            // One reply from a third user and one from the author give two replies in total.
            mBoard.reply(third, "", post, body("vegetables"), false);
            mBoard.reply(other, "", post, body("thanks"), false);
        }
        MainActivity main = launch();
        AdviceNewListView newList = list(adviceView(main), AdviceNewListView.class);

        // openPost scrolls to the row, clicks it and builds the detail activity it started.
        Activity detail = openPost(main, newList, post.uid);
        assertEquals("what should I eat?", text(detail, R.id.txt_body));
        // The replies helper subtracts the adapter's dummy row, so 2 means exactly the two seeded
        // replies.
        assertTrue(settleUntil(() -> replies(detail) == 2));
        // The reply button's label carries the reply count.
        assertEquals("2", text(detail, R.id.btn_detail_reply));
        // Its pictures: a tap opens the viewer on them.
        ViewPager pictures = (ViewPager) detail.findViewById(R.id.vp_image);
        assertTrue(detail.findViewById(R.id.rl_image).isShown());
        assertEquals(2, pictures.getAdapter().getCount());
        // Clicks the first page of the pager, which holds the first picture.
        pictures.getChildAt(0).performClick();
        // Only the started intent is checked. The viewer activity is never built.
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(CommonImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The imageList extra carries both pictures, not just the one tapped.
        assertEquals(2, viewer.getStringArrayListExtra("imageList").size());

        Activity closed = openPost(main, newList, blocked.uid);
        // Opening the blocked post finishes the detail screen instead of showing it.
        assertTrue(settleUntil(closed::isFinishing));
    }

    /**
     * A reply (R.raw.wordfilter and the 1000 characters checked) and, on one's own post, an
     * anonymous one.
     */
    @Test
    public void replyAndAnonymousReply() throws Exception {
        User other = otherUser();
        AdviceHandlers.Post post;
        AdviceHandlers.Post mine;
        synchronized (mState) {
            // A post by another user, to reply to normally.
            post = mBoard.post(other, "", NATION, "health", "", body("any advice?"), 0, 0);
            // A post by the app's own user, where the anonymous reply icon appears.
            mine = mBoard.post(me(), "", NATION, "health", "", body("my question"), 0, 0);
        }
        MainActivity main = launch();
        AdviceNewListView newList = list(adviceView(main), AdviceNewListView.class);
        Activity detail = openPost(main, newList, post.uid);
        EditText edit = (EditText) detail.findViewById(R.id.edt_reply_message);
        View send = detail.findViewById(R.id.btn_reply_send);

        // Whitespace only keeps the send button off; a blocked word is refused.
        edit.setText("   ");
        assertFalse(send.isEnabled());
        edit.setText("you idiot");
        send.performClick();
        // The refusal toast is the board_write_error2 string formatted with the word that matched
        // R.raw.wordfilter.
        assertEquals(detail.getString(R.string.board_write_error2, "idiot"), toastText());
        // More than 1000 characters are cut to 1000.
        edit.setText(repeat('a', 1001));
        assertEquals(1000, edit.getText().length());
        assertEquals(detail.getString(R.string.board_write_error4), toastText());

        edit.setText("sleep more");
        send.performClick();
        // The new reply shows in the list once the server accepts it.
        assertTrue(settleUntil(() -> replies(detail) == 1));
        synchronized (mState) {
            // On the server the reply's body is JSON whose text field holds exactly what was
            // typed.
            assertEquals(1, post.replies.size());
            assertEquals("sleep more", new JSONObject(post.replies.get(0).body).getString("text"));
        }

        // On one's own post the reply icon makes the reply anonymous: not marked as the author's.
        detail.finish();
        Activity own = openPost(main, newList, mine.uid);
        ImageView icon = (ImageView) own.findViewById(R.id.img_reply_icon);
        // The reply icon appears only after the own post has loaded, so the test waits for it.
        assertTrue(settleUntil(icon::isShown));
        icon.performClick();
        ((EditText) own.findViewById(R.id.edt_reply_message)).setText("I found it myself");
        own.findViewById(R.id.btn_reply_send).performClick();
        assertTrue(settleUntil(() -> replies(own) == 1));
        synchronized (mState) {
            AdviceHandlers.Reply reply = mine.replies.get(0);
            // An anonymous reply carries the post's hiddenAuthorTempId, which differs from the
            // tempId the author normally has on that post.
            assertEquals(mine.hiddenAuthorTempId, reply.tempId);
            assertFalse(reply.tempId.equals(mine.tempIds.get(AppHarness.MID)));
        }
    }

    /** A post's cheer-up counts once (a second one is already_cheer_up); a reply's like. */
    @Test
    public void cheerUpOnceAndLikeReply() throws Exception {
        User other = otherUser();
        AdviceHandlers.Post post;
        AdviceHandlers.Reply reply;
        synchronized (mState) {
            post = mBoard.post(other, "", NATION, "health", "", body("cheer me up"), 0, 0);
            reply = mBoard.reply(other, "", post, body("anyone?"), false);
        }
        MainActivity main = launch();
        AdviceNewListView newList = list(adviceView(main), AdviceNewListView.class);
        Activity detail = openPost(main, newList, post.uid);
        // Waits for the single seeded reply, so the reply row exists for the like check below.
        assertTrue(settleUntil(() -> replies(detail) == 1));

        Button like = (Button) detail.findViewById(R.id.btn_detail_like);
        // The first cheer-up raises the count to 1 and marks the button selected.
        like.performClick();
        assertTrue(settleUntil(() -> "1".equals(like.getText().toString())));
        assertTrue(like.isSelected());
        // The second press waits a fixed time because nothing should change. The label stays "1"
        // and the server still lists one cheerer.
        like.performClick();
        AppHarness.settle(1000);
        assertEquals("1", like.getText().toString());
        synchronized (mState) {
            assertEquals(1, post.cheeredBy.size());
        }

        // replyRow scrolls the reply into view and returns its row.
        View row = replyRow(detail, reply.uid);
        Button replyLike = (Button) row.findViewById(R.id.btn_like);
        replyLike.performClick();
        // Polls the adapter's item instead of the view until the like is recorded.
        assertTrue(settleUntil(() -> replyItem(detail, reply.uid).like_count == 1));
        // The like label is board_detail_like formatted with the count, so 1 gives that string
        // with 1.
        assertEquals(detail.getString(R.string.board_detail_like, 1),
                ((Button) replyRow(detail, reply.uid).findViewById(R.id.btn_like)).getText().toString());
        synchronized (mState) {
            // The server records exactly one liker for the reply.
            assertEquals(1, reply.likedBy.size());
        }
    }

    /**
     * From a row's menu mute a post, hide one (still hidden when the app starts again) and
     * report one; on one's own post block a replier, whose replies fold.
     */
    @Test
    public void muteHideReportAndBlock() throws Exception {
        User other = otherUser();
        AdviceHandlers.Post muted;
        AdviceHandlers.Post hidden;
        AdviceHandlers.Post reported;
        AdviceHandlers.Post mine;
        AdviceHandlers.Reply rude;
        synchronized (mState) {
            muted = mBoard.post(other, "", NATION, "health", "", body("mute me"), 0, 0);
            hidden = mBoard.post(other, "", NATION, "health", "", body("hide me"), 0, 0);
            reported = mBoard.post(other, "", NATION, "health", "", body("report me"), 0, 0);
            mine = mBoard.post(me(), "", NATION, "health", "", body("be nice"), 0, 0);
            // A reply by another user on the app's own post, which the block step targets.
            rude = mBoard.reply(other, "", mine, body("rude words"), false);
        }
        // The controller is kept so the main screen can be torn down and started again later.
        ActivityController<MainActivity> controller = launchController();
        MainActivity main = controller.get();
        AdviceNewListView newList = list(adviceView(main), AdviceNewListView.class);

        // Mute: the menu's first item, confirmed.
        rowMenu(newList, muted.uid, 0);
        confirm();
        // Mute has no visible effect, so the test waits for the server to record MID in mutedBy.
        assertTrue(settleUntil(() -> {
            synchronized (mState) {
                return muted.mutedBy.contains(AppHarness.MID);
            }
        }));

        // Hide: the row folds, and stays hidden after a new start of the app's main screen.
        View hiddenRow = row(newList, hidden.uid);
        rowMenu(newList, hidden.uid, 1);
        // Hiding collapses the row's root view to GONE.
        assertTrue(settleUntil(() -> hiddenRow.findViewById(R.id.rl_root).getVisibility() == View.GONE));
        // Tears down the main screen and disconnects before relaunching, so the next launch starts
        // a new session.
        controller.pause().stop().destroy();
        StubServerSupport.disconnect();
        main = launchController().get();
        AdviceNewListView again = list(adviceView(main), AdviceNewListView.class);
        // Waiting for the muted post proves the fresh list has loaded before the hidden row is
        // checked.
        assertTrue(settleUntil(() -> positionOf(listView(again), muted.uid) >= 0));
        // The hidden post still loads but its row stays folded after the restart, while the muted
        // post's row stays visible.
        assertEquals(View.GONE, row(again, hidden.uid).findViewById(R.id.rl_root).getVisibility());
        assertEquals(View.VISIBLE, row(again, muted.uid).findViewById(R.id.rl_root).getVisibility());

        // Report: the menu's third item opens the reasons.
        rowMenu(again, reported.uid, 2);
        Activity report = AppHarness.next(main);
        ListView reasons = (ListView) report.findViewById(R.id.lst_select);
        // The confirm button stays disabled until a reason is picked.
        assertFalse(report.findViewById(R.id.btn_header_right).isEnabled());
        // Picks reason index 1. The server is expected to store the text at that index of
        // ReportReasonList.
        reasons.performItemClick(reasons.getChildAt(1), 1, 1);
        report.findViewById(R.id.btn_header_right).performClick();
        assertTrue(settleUntil(report::isFinishing));
        assertEquals(report.getString(R.string.board_report_toast), toastText());
        String reason = report.getResources().getStringArray(R.array.ReportReasonList)[1];
        synchronized (mState) {
            assertEquals(reason, reported.reports.get(0));
        }

        // Block: a long press on a reply to one's own post, then block, confirmed.
        Activity detail = openPost(main, again, mine.uid);
        assertTrue(settleUntil(() -> replies(detail) == 1));
        // A long press on a reply to the app's own post opens the menu, where item 1 is block.
        replyRow(detail, rude.uid).findViewById(R.id.rl_container).performLongClick();
        pickMenu(1);
        confirm();
        // Blocking sets the reply item's status to 1 and shows the txt_block label on its row.
        assertTrue(settleUntil(() -> replyItem(detail, rude.uid).status == 1));
        assertTrue(replyRow(detail, rude.uid).findViewById(R.id.txt_block).isShown());
        synchronized (mState) {
            // The server keys blocks by the replier's tempId on that post.
            assertTrue(mine.blockedTempIds.contains(rude.tempId));
        }

        // A reply is reported from the same menu (now without block).
        replyRow(detail, rude.uid).findViewById(R.id.rl_container).performLongClick();
        pickMenu(1);
        Activity replyReport = AppHarness.next(detail);
        ListView replyReasons = (ListView) replyReport.findViewById(R.id.lst_select);
        // Picks the first reason, so reason selection is covered on both paths.
        replyReasons.performItemClick(replyReasons.getChildAt(0), 0, 0);
        replyReport.findViewById(R.id.btn_header_right).performClick();
        assertTrue(settleUntil(replyReport::isFinishing));
        synchronized (mState) {
            // The report is recorded on the reply itself, not on the post.
            assertEquals(1, rude.reports.size());
        }
    }

    /**
     * Write a post with two camera pictures, pick its category; the pictures go to the
     * picture server, the post to the board, and the list shows it first.
     */
    @Test
    public void writePostWithImages() throws Exception {
        MainActivity main = launch();
        // The write button starts the write screen, and AppHarness.next builds it from the started
        // intent.
        main.findViewById(R.id.btn_advice_write).performClick();
        AppHarness.settle(200);
        Activity write = AppHarness.next(main);
        // Each takePhoto answers one camera intent with a real PNG file.
        takePhoto(write);
        takePhoto(write);
        ViewGroup images = (ViewGroup) write.findViewById(R.id.ll_image);
        // After two pictures, the slot at index 1 shows an image and the slot at index 2 shows the
        // add button.
        assertTrue(images.getChildAt(1).findViewById(R.id.img_image).getVisibility() == View.VISIBLE);
        assertTrue(images.getChildAt(2).findViewById(R.id.btn_add).getVisibility() == View.VISIBLE);
        ((EditText) write.findViewById(R.id.edt_message)).setText("which one should I buy?");
        // The header button moves on to the category screen instead of posting directly.
        write.findViewById(R.id.btn_header_right).performClick();
        AppHarness.settle(200);

        Activity category = AppHarness.next(write);
        // The category screen's confirm button is disabled until a category is picked.
        assertFalse(category.findViewById(R.id.btn_header_right).isEnabled());
        pick(category, "money");
        category.findViewById(R.id.btn_header_right).performClick();
        // mine polls the board for the app's own post containing this text, returning null until
        // it arrives.
        assertTrue(settleUntil(() -> mine("which one should I buy?") != null));
        AdviceHandlers.Post post = mine("which one should I buy?");
        assertEquals("money", post.category);
        // Both pictures end up in the post body's images array.
        JSONArray posted = new JSONObject(post.body).getJSONArray("images");
        assertEquals(2, posted.length());
        for (int i = 0; i < posted.length(); i++) {
            // Each image URL answering 200 shows the picture really reached the picture server.
            HttpURLConnection connection = (HttpURLConnection) new URL(posted.getJSONObject(i).getString("image")).openConnection();
            assertEquals(200, connection.getResponseCode());
        }

        AdviceNewListView newList = list(adviceView(main), AdviceNewListView.class);
        // The new post is the first data row, directly below the headers.
        assertTrue(settleUntil(() -> positionOf(listView(newList), post.uid) == listView(newList).getHeaderViewsCount()));
        assertTrue(category.isFinishing());
    }

    /** The detail's edit button opens one's own post in the write screen; saving changes it. */
    @Test
    public void editOwnPost() throws Exception {
        User me = me();
        AdviceHandlers.Post mine;
        synchronized (mState) {
            mine = mBoard.post(me, "", NATION, "health", "", body("first words"), 0, 0);
        }
        MainActivity main = launch();
        Activity detail = openPost(main, list(adviceView(main), AdviceNewListView.class), mine.uid);
        // The edit button appears only after the post is fetched, and awaitPost waits a fixed 1000
        // ms for that.
        awaitPost();
        View edit = detail.findViewById(R.id.btn_header_right);
        assertTrue(edit.isShown());
        edit.performClick();
        Activity write = AppHarness.next(detail);
        EditText message = (EditText) write.findViewById(R.id.edt_message);
        // The write screen opens pre-filled with the post's current text.
        assertEquals("first words", message.getText().toString());
        message.setText("better words");
        write.findViewById(R.id.btn_header_right).performClick();
        // The server's copy of the post body picks up the new text.
        assertTrue(settleUntil(() -> {
            synchronized (mState) {
                return mine.body.contains("better words");
            }
        }));
        assertTrue(settleUntil(write::isFinishing));
    }

    /** The write screen's checks: an empty post, a blocked word, more than 1000 characters, a sixth picture. */
    @Test
    public void writeChecks() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.btn_advice_write).performClick();
        AppHarness.settle(200);
        Activity write = AppHarness.next(main);
        EditText message = (EditText) write.findViewById(R.id.edt_message);
        View post = write.findViewById(R.id.btn_header_right);

        // With an empty field the post button is disabled.
        assertFalse(post.isEnabled());
        // Spaces enable the button, but posting them shows board_write_error1 and clears the
        // field.
        message.setText("   ");
        post.performClick();
        assertEquals(write.getString(R.string.board_write_error1), toastText());
        assertEquals("", message.getText().toString());

        // A word from the filter is refused, and the toast names that word.
        message.setText("what a loser");
        post.performClick();
        assertEquals(write.getString(R.string.board_write_error2, "loser"), toastText());

        // 1001 characters are cut to 1000, with the board_write_error4 toast.
        message.setText(repeat('b', 1001));
        assertEquals(1000, message.getText().length());
        assertEquals(write.getString(R.string.board_write_error4), toastText());

        // Five pictures fill every slot.
        for (int i = 0; i < 5; i++) {
            takePhoto(write);
        }
        // Drains the started-activity queue, so the peek below sees only what the sixth tap
        // starts.
        while (shadowOf(write).getNextStartedActivity() != null) {
            // the five pictures taken
        }
        // A sixth camera tap shows board_write_error3 and starts no camera intent.
        write.findViewById(R.id.btn_input_camera).performClick();
        assertEquals(write.getString(R.string.board_write_error3), toastText());
        assertNull(shadowOf(write).peekNextStartedActivity());
    }


    /**
     * An incomplete advice profile gets the start dialog; sex, age and job are set
     * (SP_UPDATE_PROFILE, category list kept); then the age is changed from the profile screen.
     */
    @Test
    public void adviceProfile() throws Exception {
        // otherUser also starts the servers. The post gives the list a row to wait for.
        User other = otherUser();
        synchronized (mState) {
            mBoard.post(other, "", NATION, "health", "", body("someone there?"), 0, 0);
        }
        // As registration leaves a user: a guessed profile, not yet completed.
        UserManager user = UserManager.getInstance();
        user.setAdviceProfileSex("male");
        user.setAdviceProfileAge("20");
        user.setAdviceProfileJob("student");
        // Launches without launchController, which would mark the profile complete and skip the
        // start dialog.
        MainActivity main = AppHarness.launchLoggedIn().get();
        AdviceNewListView newList = list(adviceView(main), AdviceNewListView.class);
        assertTrue(settleUntil(() -> rows(newList) > 0));

        main.findViewById(R.id.btn_advice_write).performClick();
        AppHarness.settle(200);
        // With an incomplete profile, the write button shows the start dialog instead of the write
        // screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_advice_start_dialog_start).performClick();
        Activity sex = AppHarness.next(main);
        // Picking a sex moves on to the age screen, and typing an age moves on to the job screen.
        pick(sex, "female");
        Activity age = AppHarness.next(sex);
        ((EditText) age.findViewById(R.id.edt_age)).setText("27");
        AppHarness.settle(200);
        Activity job = AppHarness.next(age);
        pick(job, "salaryman");
        // Picking the job completes the profile and reloads the category list.
        assertTrue(settleUntil(() -> user.isAdviceProfileAllComplete()));
        assertTrue(settleUntil(() -> DatabaseManager.getInstance().getSystemDAO().getCategoryList() != null));
        // The server's copy of the user holds the values chosen in the three screens.
        User me = mState.usersByMid.get(AppHarness.MID);
        assertEquals("female", me.sex);
        assertEquals(27, me.age);
        assertEquals("salaryman", me.occupation);
        // The categories now come from the server's list: office life for a salaryman, and the
        // menu-only anonymity.
        AdviceView advice = adviceView(main);
        // The popup's categories now include office_worker and anonymity, as the server's list
        // provides them.
        assertTrue(settleUntil(() -> hasCategory(advice, "office_worker") && hasCategory(advice, "anonymity")));

        // Editing: the profile screen's age row.
        main.findViewById(R.id.btn_advice_profile).performClick();
        AppHarness.settle(200);
        Activity profile = AppHarness.next(main);
        // ProfileJobType index 1 is the label the profile screen shows for salaryman.
        assertEquals(profile.getResources().getStringArray(R.array.ProfileJobType)[1], text(profile, R.id.txt_job));
        profile.findViewById(R.id.rl_age).performClick();
        Intent ageIntent = shadowOf(profile).getNextStartedActivity();
        // The age editor is built by hand from the recorded intent, because a started intent is
        // only recorded, not run.
        Activity ageEdit = Robolectric.buildActivity(AdviceProfileAgeActivity.class, ageIntent).setup().get();
        ((EditText) ageEdit.findViewById(R.id.edt_age)).setText("33");
        // Typing an age is enough for the editor to finish.
        assertTrue(ageEdit.isFinishing());
        // Delivering RESULT_OK lets the profile screen refresh its age row.
        shadowOf(profile).receiveResult(ageIntent, Activity.RESULT_OK, null);
        assertEquals("33", text(profile, R.id.txt_age));
        // The change also reaches the server's user.
        assertTrue(settleUntil(() -> me.age == 33));

        // The country row opens the country list for the board.
        profile.findViewById(R.id.rl_country).performClick();
        Intent country = shadowOf(profile).getNextStartedActivity();
        assertEquals(RegisterPhoneCountryActivity.class.getName(), country.getComponent().getClassName());
        // The country list is opened with isBoard set, so it picks the board's country.
        assertTrue(country.getBooleanExtra("isBoard", false));
    }

    /**
     * In Korean: the sex is guessed from the address book (two "누나") and, for a teenager,
     * the job (student); only the age is typed.
     */
    @Test
    @Config(qualifiers = "ko-rKR")
    public void adviceProfileGuessed() throws Exception {
        // Two contacts whose names contain that word are the only hint the sex guess has.
        DeviceContactsProvider book = DeviceContactsProvider.install();
        book.add("민지 누나", null, null, new String[] {"01011112222"}, new String[0]);
        book.add("수진 누나", null, null, new String[] {"01033334444"}, new String[0]);
        User other = otherUser();
        synchronized (mState) {
            mBoard.post(other, "", NATION, "health", "", body("hello"), 0, 0);
        }
        UserManager user = UserManager.getInstance();
        // Only the age is preset. Sex and job are left for the app to guess.
        user.setAdviceProfileAge("20");
        MainActivity main = AppHarness.launchLoggedIn().get();
        AdviceNewListView newList = list(adviceView(main), AdviceNewListView.class);
        assertTrue(settleUntil(() -> rows(newList) > 0));

        main.findViewById(R.id.btn_advice_write).performClick();
        AppHarness.settle(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_advice_start_dialog_start).performClick();
        Activity sex = AppHarness.next(main);
        // The sex is set to male without any pick on the sex screen.
        assertTrue(settleUntil(() -> "male".equals(user.getAdviceProfileSex())));
        // The age screen follows with no pick made on the sex screen.
        Activity age = AppHarness.next(sex);
        ((EditText) age.findViewById(R.id.edt_age)).setText("17");
        AppHarness.settle(200);
        AppHarness.next(age);
        assertTrue(settleUntil(() -> user.isAdviceProfileAllComplete()));
        User me = mState.usersByMid.get(AppHarness.MID);
        // The server's user holds both guessed values and the typed age.
        assertEquals("male", me.sex);
        assertEquals(17, me.age);
        assertEquals("student", me.occupation);
    }

    /**
     * The author refuses chats on one post and opens a group chat for another; on someone
     * else's post one enters its group chat, or writes to the author.
     */
    @Test
    public void chatFromPost() throws Exception {
        User other = otherUser();
        AdviceHandlers.Post denied;
        AdviceHandlers.Post grouped;
        AdviceHandlers.Post others;
        synchronized (mState) {
            denied = mBoard.post(me(), "", NATION, "health", "", body("no chats please"), 0, 0);
            grouped = mBoard.post(me(), "", NATION, "health", "", body("let us talk"), 0, 0);
            others = mBoard.post(other, "", NATION, "health", "", body("join my group"), 0, 0);
            // Gives the other user's post a group chat room hosted by its author.
            mBoard.openRoom(other, others, "host", "");
        }
        MainActivity main = launch();
        AdviceNewListView newList = list(adviceView(main), AdviceNewListView.class);

        // Refuse chats: the say button's first item.
        Activity first = openPost(main, newList, denied.uid);
        // awaitPost waits for the post to load so the say button's menu matches its author.
        View say = first.findViewById(R.id.btn_detail_say);
        awaitPost();
        say.performClick();
        // On one's own post, item 0 refuses chats and hides the say button (INVISIBLE).
        pickMenu(0);
        assertTrue(settleUntil(() -> say.getVisibility() == View.INVISIBLE));
        synchronized (mState) {
            // The refusal is also stored on the server's post.
            assertTrue(denied.denyChat);
        }
        first.finish();

        // A group chat for the post: a room under the post's uid, kept in the app's rooms.
        Activity second = openPost(main, newList, grouped.uid);
        awaitPost();
        second.findViewById(R.id.btn_detail_say).performClick();
        // On one's own post, item 1 creates a group chat room stored locally under the post's uid,
        // and closes the detail screen.
        pickMenu(1);
        assertTrue(settleUntil(() -> DatabaseManager.getInstance().getRoomDAO().get(grouped.uid) != null));
        assertTrue(second.isFinishing());
        // The new room has one member, the author.
        assertEquals(1, mState.rooms.get(grouped.uid).members.size());

        // Someone else's post with a group chat: enter it.
        Activity third = openPost(main, newList, others.uid);
        // A post with a room shows its member count, here 1 for the host.
        assertTrue(settleUntil(() -> third.findViewById(R.id.txt_chat_count).isShown()));
        assertEquals("1", text(third, R.id.txt_chat_count));
        third.findViewById(R.id.btn_detail_say).performClick();
        // On someone else's post, item 1 joins the room, which the server then lists the app's
        // user in.
        pickMenu(1);
        User me = me();
        assertTrue(settleUntil(() -> mState.rooms.get(others.uid).memberOf(me) != null));

        // ... or write to its author (ContactsWriteActivity in board mode).
        Activity fourth = openPost(main, newList, others.uid);
        awaitPost();
        fourth.findViewById(R.id.btn_detail_say).performClick();
        // Item 0 on someone else's post starts ContactsWriteActivity instead of joining the room.
        pickMenu(0);
        Intent write = shadowOf(fourth).getNextStartedActivity();
        assertEquals(ContactsWriteActivity.class.getName(), write.getComponent().getClassName());
        assertTrue(write.getBooleanExtra("isBoard", false));
        synchronized (mState) {
            // The boardId extra is a tempId that the board maps back to the post's author.
            assertEquals(other, mBoard.userOfTempId(write.getStringExtra("boardId")));
        }
    }

    /**
     * Other users' reply, cheer-up and friend's post arrive as NOTIs and show as
     * notifications; a tap opens the post on page 2.
     */
    @Test
    public void boardNotifications() throws Exception {
        User other = otherUser();
        AdviceHandlers.Post mine;
        synchronized (mState) {
            mine = mBoard.post(me(), "", NATION, "health", "", body("tell me"), 0, 0);
        }
        ActivityController<MainActivity> controller = launchController();
        MainActivity main = controller.get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0, false);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        // Waits until the server holds a session for MID, so the reply's push has somewhere to go.
        assertTrue(settleUntil(this::online));
        synchronized (mState) {
            // The reply comes from another session, so the server pushes it to the app.
            mBoard.reply(other, "other-session", mine, body("here is my advice"), false);
        }
        assertTrue(settleUntil(() -> notificationText(manager).contains("here is my advice")));
        // Takes the first notification's content intent and hands it to the running activity as a
        // new intent.
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        controller.newIntent(tap);
        AppHarness.settle(500);
        Intent detail = shadowOf(main).getNextStartedActivity();
        // The tap shows page 2 and opens the detail of the replied post by its uid.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(AdviceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(mine.uid, detail.getStringExtra("uid"));

        assertTrue(settleUntil(this::online));
        synchronized (mState) {
            // A cheer-up action from the other user triggers a notification that shows the post's
            // text.
            mBoard.action(other, "other-session", mine, "cheer_up", "", "");
        }
        assertTrue(settleUntil(() -> notificationText(manager).contains("tell me")));
        // The notification's data extra contains bbs_acc for a cheer-up.
        assertTrue(notificationData(manager).contains("bbs_acc"));

        // A friend's post, with friend notifications on.
        assertTrue(settleUntil(this::online));
        synchronized (mState) {
            // Adds the app's user to the other user's contacts, so the app's user counts as that
            // user's friend.
            other.contacts.add(new JSONObject().put("ipn", AppHarness.IPN).put("call_name", "me"));
            // The last argument is 1 here, while every other post in these tests uses 0.
            mBoard.post(other, "other-session", NATION, "health", "", body("friends, help"), 0, 1);
        }
        assertTrue(settleUntil(() -> notificationText(manager).contains("friends, help")));
        // A friend's post carries bbs_p in its data extra.
        assertTrue(notificationData(manager).contains("bbs_p"));
    }

    // ---- helpers ----

    /** The camera's part: taps the camera button, writes a picture where the app asked, returns OK. */
    private static void takePhoto(Activity write) throws Exception {
        write.findViewById(R.id.btn_input_camera).performClick();
        // The camera intent was started for a result, so it is read from the for-result queue.
        ShadowActivity.IntentForResult camera = shadowOf(write).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app names the output file in EXTRA_OUTPUT, and the picture is written to that path.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A small 64x48 solid-colour bitmap is enough for the app to load a picture.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returning RESULT_OK tells the write screen the file is ready.
        shadowOf(write).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppHarness.settle(200);
    }

    /** One's own post with this text, or null. */
    private AdviceHandlers.Post mine(String text) {
        // The loop returns the first of the app's own posts whose body contains the text, or null
        // if none does.
        synchronized (mState) {
            for (AdviceHandlers.Post post : mBoard.posts.values()) {
                if (AppHarness.MID.equals(post.authorMid) && post.body.contains(text)) {
                    return post;
                }
            }
            return null;
        }
    }

    /** The app is logged in, so the server has its session to push to. */
    private boolean online() {
        // Online means the app is logged in and the server has at least one session for MID.
        return NetworkManager.getInstance().getState() == NetworkManager.State.LOGIN
                && !mState.sessionsOf(AppHarness.MID).isEmpty();
    }

    /**
     * Returns an empty string when no notification exists yet, so contains checks just stay false
     * while polling.
     */
    private static String notificationText(NotificationManager manager) {
        // Only the first notification in the manager's list is read.
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.isEmpty() ? "" : String.valueOf(shadowOf(all.get(0)).getContentText());
    }

    /**
     * Assumes a notification exists, since get(0) throws otherwise. Callers reach it only after
     * notificationText has matched.
     */
    private static String notificationData(NotificationManager manager) {
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // Reads the data extra from the intent saved in the notification's pending intent.
        return String.valueOf(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("data"));
    }

    /** Taps the row of a profile list (lst_select) whose code is given. */
    private static void pick(Activity activity, String code) throws Exception {
        // Matches rows by the code of their AdviceProfileItemData and passes the view at the same
        // child index.
        ListView listView = (ListView) activity.findViewById(R.id.lst_select);
        for (int i = 0; i < listView.getCount(); i++) {
            if (code.equals(((AdviceProfileItemData) listView.getItemAtPosition(i)).code)) {
                listView.performItemClick(listView.getChildAt(i), i, i);
                // Gives the screen 300 ms to react, for example to start the next profile screen.
                AppHarness.settle(300);
                return;
            }
        }
        // Failing loudly here makes an unknown code show up as an error instead of a silent
        // timeout.
        throw new AssertionError("no item " + code);
    }

    private static boolean hasCategory(AdviceView advice, String code) {
        ViewGroup items = (ViewGroup) advice.findViewById(R.id.ll_category_popup);
        for (int i = 0; i < items.getChildCount(); i++) {
            // Popup rows carry their AdviceProfileItemData as the view tag.
            if (code.equals(((AdviceProfileItemData) items.getChildAt(i).getTag()).code)) {
                return true;
            }
        }
        return false;
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pullDown(PullToRefreshListView view) throws Exception {
        long time = SystemClock.uptimeMillis();
        // Touches the horizontal middle of the list.
        float x = view.getWidth() / 2f;
        float y = 100;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 60 px at 10 ms steps drag the finger from y 100 to 700 before lifting it at
        // 120 ms.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y + i * 60, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, x, y + 600, 0));
        // Lets the refresh start before the caller waits on its result.
        AppHarness.settle(100);
    }

    /** The row of a post, scrolled into view. */
    private View row(AdviceBaseListView list, String uid) throws Exception {
        ListView listView = listView(list);
        // Waits until the post is in the adapter, since it may arrive later.
        assertTrue(settleUntil(() -> positionOf(listView, uid) >= 0));
        int position = positionOf(listView, uid);
        // setSelection scrolls the row into view, so the child index computed below refers to an
        // on-screen row.
        listView.setSelection(position);
        AppHarness.settle(200);
        // Child views are indexed from the first visible position. For example, position 12 with
        // first visible 10 is child 2.
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    /** Picks an item of the menu just shown. */
    private static void pickMenu(int item) throws Exception {
        // Takes the most recent alert dialog, which must be showing.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        // Clicks the item by index and then gives the app 200 ms to act on it.
        shadowOf(menu).clickOnItem(item);
        AppHarness.settle(200);
    }

    /** Confirms the CommonDialog just shown (its yes button). */
    private static void confirm() {
        // Takes the most recent dialog and presses its btn_yes. It does not settle, so callers
        // wait afterwards.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_yes).performClick();
    }

    /** Opens a row's menu (btn_more) and picks an item. */
    private void rowMenu(AdviceBaseListView list, String uid, int item) throws Exception {
        // row scrolls the post's row into view before its more button is clicked.
        row(list, uid).findViewById(R.id.btn_more).performClick();
        pickMenu(item);
    }

    /** Lets the detail screen get its post from the server (BBS_GET, then BBS_LIST_REPLY). */
    private static void awaitPost() throws InterruptedException {
        // A fixed 1000 ms wait, used where no single view change marks that loading is done.
        AppHarness.settle(1000);
    }

    /** Taps the post's row in the list and builds the detail screen it starts. */
    private Activity openPost(MainActivity main, AdviceBaseListView list, String uid) throws Exception {
        // Clicks the row's container, then builds the activity it started.
        row(list, uid).findViewById(R.id.rl_container).performClick();
        Activity detail = AppHarness.next(main);
        assertNotNull(detail);
        return detail;
    }

    /**
     * Checks every adapter position, headers included, and skips anything that is not an
     * AdviceListItemData.
     */
    private static int positionOf(ListView listView, String uid) {
        for (int i = 0; i < listView.getCount(); i++) {
            Object item = listView.getItemAtPosition(i);
            if (item instanceof AdviceListItemData && uid.equals(((AdviceListItemData) item).uid)) {
                return i;
            }
        }
        // Returns -1 when the post is absent, which callers compare against.
        return -1;
    }

    /** The reply adapter of the detail screen: row 0 is its own dummy row, reply i is row i + 1. */
    private static ArrayAdapter<?> replyAdapter(Activity detail) {
        // The detail screen's list is found from the content root through the pull-to-refresh
        // wrapper.
        ListView listView = listView(detail.findViewById(android.R.id.content));
        // The list adapter wraps the reply adapter with headers, so it is unwrapped to reach the
        // replies.
        return (ArrayAdapter<?>) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
    }

    /** The replies the detail screen shows. */
    private static int replies(Activity detail) {
        // Subtracts the dummy row. For example, an adapter count of 3 means two replies.
        return replyAdapter(detail).getCount() - 1;
    }

    private static AdviceReplyItemData replyItem(Activity detail, String uid) {
        ArrayAdapter<?> adapter = replyAdapter(detail);
        // Scans the adapter items below count minus 1, the same range replyRow uses.
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            AdviceReplyItemData item = (AdviceReplyItemData) adapter.getItem(i);
            if (uid.equals(item.uid)) {
                return item;
            }
        }
        // An unknown uid fails with an AssertionError, which a settleUntil lambda does not catch.
        throw new AssertionError("no reply " + uid);
    }

    /** The row that shows a reply, scrolled into view. */
    private static View replyRow(Activity detail, String uid) throws Exception {
        ListView listView = listView(detail.findViewById(android.R.id.content));
        ArrayAdapter<?> adapter = replyAdapter(detail);
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            if (uid.equals(((AdviceReplyItemData) adapter.getItem(i)).uid)) {
                // Adapter item i is shown at list position headers + 1 + i. For example, with one
                // header, item 0 is at position 2.
                int position = listView.getHeaderViewsCount() + 1 + i;
                listView.setSelection(position);
                AppHarness.settle(200);
                // Child views are indexed from the first visible position after scrolling.
                return listView.getChildAt(position - listView.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no reply " + uid);
    }

    /** The text of the last toast, which must have been shown. */
    private static String toastText() {
        // The last toast text from AppHarness must not be null, so a missing toast fails at once.
        String text = AppHarness.toastText();
        assertNotNull(text);
        return text;
    }

    private static String repeat(char c, int count) {
        StringBuilder builder = new StringBuilder();
        // Builds a string of count copies of c, for example 1001 for the length-limit checks.
        for (int i = 0; i < count; i++) {
            builder.append(c);
        }
        return builder.toString();
    }


    private ActivityController<MainActivity> launchController() throws Exception {
        // The servers are started before the app, so the app connects to the current ones.
        servers();
        UserManager user = UserManager.getInstance();
        // Marks the advice profile complete with fixed values, so write buttons skip the start
        // dialog.
        user.setAdviceProfileComplete(true);
        user.setAdviceProfileSex("female");
        user.setAdviceProfileAge("25");
        user.setAdviceProfileJob("student");
        // Makes sure the server has the app's own user with the same profile.
        me();
        return AppHarness.launchLoggedIn();
    }

    private MainActivity launch() throws Exception {
        return launchController().get();
    }

    /** The app's user on the server (as the first login makes it), with the profile set in launch. */
    private User me() throws Exception {
        // Starts the servers when no test step has done so yet.
        if (mState == null) {
            servers();
        }
        // Gets or creates the server-side user for MID and IPN, then overwrites its profile to
        // match launchController.
        User me = StubServerSupport.user(mState, AppHarness.MID, AppHarness.IPN);
        me.sex = "female";
        me.age = 25;
        me.occupation = "student";
        return me;
    }

    /** Starts the servers (before the app connects: a new start makes the app exchange keys again). */
    private StubServers servers() throws Exception {
        StubServers servers = StubServerSupport.start();
        // Both fields are replaced on every call, so the board always follows the current state.
        mState = servers.state;
        mBoard = AdviceHandlers.board(mState);
        return servers;
    }

    private User otherUser() throws Exception {
        if (mState == null) {
            servers();
        }
        User user = new User();
        // newId gives the user an id unique within the running servers.
        user.mid = mState.newId();
        // The phone number is 1555 followed by the id's last seven characters. For example, an id
        // ending 1234567 gives 15551234567. Ids shorter than seven characters would throw.
        user.ipn = "1555" + user.mid.substring(user.mid.length() - 7);
        user.sex = "male";
        user.age = 31;
        user.occupation = "salaryman";
        // The user is registered on the server so it can author posts.
        mState.addUser(user);
        return user;
    }

    private static String body(String text) throws Exception {
        // Wraps text as the JSON body {"text": ...} that posts and replies carry.
        return new JSONObject().put("text", text).toString();
    }

    private int countPosts(String category) {
        synchronized (mState) {
            int count = 0;
            for (AdviceHandlers.Post post : mBoard.posts.values()) {
                // Counts ordinary posts only (noticeType 0) in NATION, and in the given category
                // when one is passed. Null means all categories.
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
                // Counts every post by MID, whatever its nation, category or notice type.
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
            // Popup rows carry their category data as the view tag, matched here by code.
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
        // The advice page is the pager child tagged main_view_2, which is page 2 of the main
        // pager.
        return (AdviceView) pager.findViewWithTag("main_view_2");
    }

    private static <T extends AdviceBaseListView> T list(AdviceView advice, Class<T> type) {
        // The advice page holds its own pager, whose children are the list views.
        ViewGroup pager = (ViewGroup) advice.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Returns the first child of the requested type, or fails naming that type.
            if (type.isInstance(pager.getChildAt(i))) {
                return type.cast(pager.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static ListView listView(View parent) {
        // The plain ListView sits inside the pull-to-refresh wrapper with id listview.
        return ((PullToRefreshListView) parent.findViewById(R.id.listview)).getRefreshableView();
    }

    /** The posts the list holds (its adapter's rows, without header and footer). */
    private static int rows(AdviceBaseListView list) {
        // Counts only posts, not the notice header or footer.
        return list.getCountOnList();
    }

    /**
     * Runs the main looper until the condition holds (20 s at most), its clock keeping pace with
     * the real one, so that the app's request time-out means what it does on a device.
     */
    private static boolean settleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, so a test waits at most about 20 s per condition.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Returning false makes the caller's assertTrue fail instead of blocking forever.
                return false;
            }
            // Each round runs the looper 10 ms ahead and sleeps 10 ms of real time, keeping both
            // clocks in step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return true;
    }
}
