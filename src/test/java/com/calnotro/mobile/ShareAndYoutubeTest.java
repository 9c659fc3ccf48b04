/*
 * Opens advice posts and a vote ranking, and drives their share dialog and the post's YouTube
 * player. setUp starts the server, forgets the test user and clears the active Facebook Session,
 * so each test starts without one. post writes a post by a fresh other user straight into the
 * server's board. openPost starts the detail screen with the extras it reads, and share taps a
 * button and returns the dialog it showed, which must be a showing CommonShareDialog. chosen
 * unwraps the ACTION_SEND intent from a chooser, and player reads the screen's private player
 * field by reflection.
 */
package com.calnotro.mobile;

import static com.calnotro.mobile.AppHarness.settleUntil;
import static com.calnotro.mobile.AppHarness.string;
import static com.calnotro.mobile.SettingsSupport.me;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.calnotro.mobile.stub.server.AdviceHandlers;
import com.calnotro.mobile.stub.server.ServerState;
import com.calnotro.mobile.stub.server.User;
import com.calnotro.mobile.stub.server.VoteHandlers;
import com.calnotro.mobile.ui.AdviceDetailActivity;
import com.calnotro.mobile.ui.VoteRankActivity;
import com.calnotro.mobile.ui.dialog.CommonShareDialog;
import com.facebook.Session;
import com.google.android.youtube.player.YouTubePlayerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Sharing a post or a ranking through CommonShareDialog, and YouTube links in a post. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndYoutubeTest {
    /**
     * Server state for the current test, set again in each setUp.
     */
    private ServerState mState;

    @Before
    public void setUp() throws Exception {
        mState = StubServerSupport.start().state;
        SettingsSupport.forgetUser(mState);
        // A session left behind by an earlier Facebook share would change what sharePostAndRanking
        // observes.
        Session.setActiveSession(null);
    }

    /** The YouTube ids in the post's text are cued; Back first leaves full screen. */
    @Test
    public void youtubeIdsInPostAreCued() throws Exception {
        MainActivity main = AppHarness.launchLoggedIn().get();
        // The two links use different URL forms, and the ids are expected to be cued in the order
        // they appear in the text.
        String uid = post("Two songs: https://youtu.be/dQw4w9WgXcQ and https://www.youtube.com/watch?v=9bZkp7q19f0 !");
        AdviceDetailActivity detail = openPost(main, uid);
        // The player field is set asynchronously and the cueing happens after the post loads, so
        // the wait covers both.
        assertTrue(settleUntil(() -> player(detail) != null && !player(detail).cuedVideoIds.isEmpty()));
        YouTubePlayerView.RecordingPlayer player = player(detail);
        assertEquals(Arrays.asList("dQw4w9WgXcQ", "9bZkp7q19f0"), player.cuedVideoIds);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_youtube).getVisibility());

        // In full screen the first Back only leaves full screen and keeps the screen open; the
        // second Back finishes it.
        player.setFullscreen(true);
        detail.onBackPressed();
        assertFalse(player.fullscreen);
        assertFalse(detail.isFinishing());
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    /** A post to Facebook (the SDK answers as a service nobody is signed in to) and to other apps; a ranking to other apps. */
    @Test
    public void sharePostAndRanking() throws Exception {
        MainActivity main = AppHarness.launchLoggedIn().get();
        String uid = post("How do I ask my boss for a raise?");
        AdviceDetailActivity detail = openPost(main, uid);
        // Waiting for the body ensures the share dialog is built from the loaded post.
        assertTrue(settleUntil(() -> shows(detail, "How do I ask")));

        Dialog dialog = share(detail.findViewById(R.id.btn_share));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_facebook).getVisibility());
        // Outside China the dialog shows Facebook and hides Weibo.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_weibo).getVisibility());
        dialog.findViewById(R.id.btn_facebook).performClick();
        AppHarness.settle(300);
        assertFalse(dialog.isShowing());
        // With nobody signed in, the Facebook share leaves an unopened session, closes the dialog
        // and starts no activity.
        assertNotNull(Session.getActiveSession());
        assertFalse(Session.getActiveSession().isOpened());
        assertNull(shadowOf(detail).getNextStartedActivity());

        share(detail.findViewById(R.id.btn_share)).findViewById(R.id.btn_others).performClick();
        Intent send = chosen(detail, string(R.string.board_detail_share));
        // The subject holds the start of the question followed by "..." instead of the whole text.
        assertEquals("How do I ask my boss...", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text carries a post link built from the uid, with a language parameter after it.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/bbs/get_post?id=" + uid + "&lang="));

        // Opens the ranking for game 1 directly; the screen's question must match entry 1 of
        // VoteHandlers.QUESTIONS.
        Intent intent = new Intent(main, VoteRankActivity.class);
        intent.putExtra("gameNumber", 1);
        main.startActivity(intent);
        Activity rank = AppHarness.next(main);
        String question = VoteHandlers.QUESTIONS.get(1);
        assertTrue(settleUntil(() -> question.equals(((TextView) rank.findViewById(R.id.txt_question)).getText().toString())));
        share(rank.findViewById(R.id.btn_header_right)).findViewById(R.id.btn_others).performClick();
        send = chosen(rank, string(R.string.vote_rank_share_others_title));
        // The ranking text starts with the question and then the user's rank phrase.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(question + " I am No. "));
    }

    /** In China: JPush instead of GCM, no YouTube, and the post goes to the Weibo app. */
    @Test
    public void sharePostToWeiboInChina() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Setting the network country to cn makes the app take its China branch.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("cn");
        // The Weibo app is installed so that the share intent can target its package.
        SettingsSupport.installApp(string(R.string.weibo_app_package));
        MainActivity main = AppHarness.launchLoggedIn().get();
        // In the China branch the JPush registration id reaches the server record, which confirms
        // the push path used.
        assertTrue(settleUntil(() -> JPushInterface.getRegistrationID(app).equals(me(mState).chinaPushId)));

        String uid = post("Is it rude to leave a party early? https://youtu.be/dQw4w9WgXcQ");
        AdviceDetailActivity detail = openPost(main, uid);
        assertTrue(settleUntil(() -> shows(detail, "Is it rude")));
        // In China no YouTube player is created, even though the post holds a link.
        assertNull(player(detail));

        Dialog dialog = share(detail.findViewById(R.id.btn_share));
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_facebook).getVisibility());
        // CommonShareDialog keeps its Weibo button hidden in both branches; its click still leads to WeiboHelper.
        dialog.findViewById(R.id.btn_weibo).performClick();
        AppHarness.settle(300);
        // The Weibo share is an ACTION_SEND aimed at the Weibo package, starting with the app name
        // and containing the post link.
        Intent weibo = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, weibo.getAction());
        assertEquals(string(R.string.weibo_app_package), weibo.getPackage());
        assertTrue(weibo.getStringExtra(Intent.EXTRA_TEXT).startsWith(string(R.string.app_name) + " "));
        assertTrue(weibo.getStringExtra(Intent.EXTRA_TEXT).contains("/bbs/get_post?id=" + uid + "&lang="));
    }

    // ---- helpers ----

    /** A post by another user on the board of the test user's country (US, nation code 1). */
    private String post(String text) throws Exception {
        // The author gets an empty nickname plus the profile fields that the board stores with the
        // post.
        User author = SettingsSupport.otherUser(mState, "");
        author.sex = "female";
        author.age = 28;
        author.occupation = "salaryman";
        // The board is changed under the state's lock, as otherUser does for users; the new post's
        // uid is returned so it can be opened.
        synchronized (mState) {
            return AdviceHandlers.board(mState).post(author, "", "1", "life", "",
                    new JSONObject().put("text", text).toString(), 0, 0).uid;
        }
    }

    /** Opens a post as the advice page does (AdviceView.doDetail). */
    private static AdviceDetailActivity openPost(MainActivity main, String uid) throws Exception {
        Intent intent = new Intent(main, AdviceDetailActivity.class);
        intent.putExtra("uid", uid);
        // isReply false opens the uid as a post rather than a reply.
        intent.putExtra("isReply", false);
        main.startActivity(intent);
        return (AdviceDetailActivity) AppHarness.next(main);
    }

    /** True once the post's text is on the screen. */
    private static boolean shows(AdviceDetailActivity detail, String text) {
        TextView body = (TextView) detail.findViewById(R.id.txt_body);
        // body may not exist yet while the screen is loading, so null counts as not shown.
        return body != null && body.getText().toString().startsWith(text);
    }

    /** Taps a share button and returns the share dialog it shows. */
    private static Dialog share(View button) throws Exception {
        button.performClick();
        AppHarness.settle(200);
        // The dialog shown last is taken to be the one this tap opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CommonShareDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The ACTION_SEND intent in the chooser the activity started. */
    private static Intent chosen(Activity activity, String title) throws Exception {
        AppHarness.settle(200);
        // getNextStartedActivity consumes the recorded intent, so each call sees the next start in
        // order.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real intent, which must be a text/plain ACTION_SEND.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send;
    }

    /** The player the stand-in YouTubePlayerView handed to the screen, or null. */
    private static YouTubePlayerView.RecordingPlayer player(AdviceDetailActivity detail) {
        try {
            // The field is private; a missing field is rethrown as IllegalStateException, so the
            // test fails with the cause attached.
            Field field = AdviceDetailActivity.class.getDeclaredField("mYoutubePlayer");
            field.setAccessible(true);
            return (YouTubePlayerView.RecordingPlayer) field.get(detail);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
