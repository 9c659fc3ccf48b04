/*
 * Runs the app's vote game end to end against the StubServers: the game list on pager page 3, a
 * vote for a friend in VotePlayActivity, rankings in VoteRankActivity and on the rank tab, a
 * friend's profile leading to a ranking, and the refusals for a locked question, no pick and a
 * second vote the same day. Votes go straight into the static VoteHandlers.VOTES and users into
 * the ServerState, and every read or write of them here holds the state's monitor. setUp clears
 * the votes and gives the app's user exactly two contacts, so each test sees the same friends. The
 * helpers find rows by their shown text and poll with AppHarness.settle until the UI catches up.
 */
package com.calnotro.mobile;

import static com.calnotro.mobile.AppHarness.openProfile;
import static com.calnotro.mobile.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.model.VoteFriendModel;
import com.calnotro.mobile.db.model.VoteRankModel;
import com.calnotro.mobile.stub.server.ServerState;
import com.calnotro.mobile.stub.server.User;
import com.calnotro.mobile.stub.server.VoteHandlers;
import com.calnotro.mobile.ui.BaseActivity;
import com.calnotro.mobile.ui.VotePlayActivity;
import com.calnotro.mobile.ui.VoteRankActivity;
import com.calnotro.mobile.ui.dialog.CommonLoadingPopup;
import com.calnotro.mobile.ui.data.FriendData;
import com.calnotro.mobile.ui.data.FriendHeaderData;
import com.calnotro.mobile.ui.data.VoteFriendRankData;
import com.calnotro.mobile.ui.data.VoteGameData;
import com.calnotro.mobile.ui.view.VoteGameListView;
import com.calnotro.mobile.ui.view.VoteRankListView;
import com.calnotro.mobile.ui.view.VoteView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Vote game jobs, through the app's vote page and screens against the stand-in server.
 * The servers live as long as the sandbox: each test starts with no votes and the user's two
 * friends, Alice (a user of the service) and Bob.
 */
@RunWith(RobolectricTestRunner.class)
public class VoteJobsTest {
    /**
     * The shared server state; the servers and this state live as long as the sandbox.
     */
    private ServerState mState;
    /**
     * Alice and Bob are new server users made in each setUp, each with a number built from its new
     * mid.
     */
    private User mAlice;
    private User mBob;

    @Before
    public void setUp() throws Exception {
        // The monitor keeps the reset of votes, users and contacts in one step.
        mState = StubServerSupport.start().state;
        synchronized (mState) {
            // VOTES is static and the servers outlive each test, so the votes of earlier tests are
            // dropped here.
            VoteHandlers.VOTES.clear();
            // Made only when the server has no user with this mid yet; later tests get the same
            // user back.
            User me = StubServerSupport.user(mState, AppHarness.MID, AppHarness.IPN);
            mAlice = otherUser();
            mBob = otherUser();
            // Replaced, not added to, so the app downloads exactly the two friends openVotePage
            // waits for.
            me.contacts.clear();
            me.contacts.add(StubServerSupport.contact(mState, "Alice", mAlice.ipn, ""));
            me.contacts.add(StubServerSupport.contact(mState, "Bob", mBob.ipn, ""));
        }
    }

    /** Today's questions, a friend picked and voted for, the question's ranking, and on to the next. */
    @Test
    public void playTodaysQuestion() throws Exception {
        MainActivity main = openVotePage();
        ListView games = gameList(main);
        // The list is complete once it has one item per entry of QUESTIONS.
        assertTrue(settleUntil(() -> games.getAdapter().getCount() == VoteHandlers.QUESTIONS.size()));
        VoteGameData first = game(games, 0);
        assertEquals(VoteGameData.STATUS_NEW, first.status);
        // Questions at index 0 to MAX_VOTE_COUNT_TODAY - 1 are open and the next is locked; with a
        // maximum of 3, indices 0 to 2 are new and index 3 is locked.
        assertEquals(VoteGameData.STATUS_NEW, game(games, VoteHandlers.MAX_VOTE_COUNT_TODAY - 1).status);
        assertEquals(VoteGameData.STATUS_LOCKED, game(games, VoteHandlers.MAX_VOTE_COUNT_TODAY).status);

        VotePlayActivity play = (VotePlayActivity) openGame(main, games, first);
        // The play screen shows the question with a "Q. " prefix, which the next-question check
        // below strips again.
        assertEquals("Q. " + first.text, text(play, R.id.txt_question));
        ListView friends = (ListView) play.findViewById(R.id.lst_friends);
        // An item click with a null view and an adapter position picks a friend as a tap would.
        friends.performItemClick(null, position(friends, "Alice"), 0);
        AppHarness.settle(100);
        assertEquals("Alice", text(play, R.id.txt_name_1));
        // The vote button shows only once a friend is picked; the locked-question test sees it
        // GONE before that.
        assertEquals(View.VISIBLE, play.findViewById(R.id.btn_vote).getVisibility());
        play.findViewById(R.id.btn_vote).performClick();

        // The screen finishes once the server has taken the vote.
        assertTrue(settleUntil(play::isFinishing));
        synchronized (mState) {
            // Exactly one vote reached the server, for Alice's number on this question.
            assertEquals(1, VoteHandlers.VOTES.size());
            assertEquals(mAlice.ipn, VoteHandlers.VOTES.get(0).ipn);
            assertEquals(first.no, VoteHandlers.VOTES.get(0).no);
        }
        // The vote is also kept locally: the voted friend under the question's number, Alice first
        // among recent friends, and the vote start flag set.
        List<VoteFriendModel> voted = DatabaseManager.getInstance().getVoteFriendDAO().getList(first.no);
        assertEquals(1, voted.size());
        assertEquals("Alice", voted.get(0).name);
        assertEquals("Alice", DatabaseManager.getInstance().getFriendDAO().getRecentlyList().get(0).call_name);
        assertTrue(UserManager.getInstance().isVoteStartComplete());

        // As it finishes, the play screen starts the ranking for the question it voted.
        VoteRankActivity rank = (VoteRankActivity) AppHarness.next(play);
        ListView ranks = (ListView) rank.findViewById(R.id.lst_rank);
        assertTrue(settleUntil(() -> ranks.getAdapter().getCount() > 1));
        assertEquals(first.text, text(rank, R.id.txt_question));
        // Expected rows: the picked-friend section with Alice, the user's own section with "me",
        // then all friends in the order Alice, me, Bob.
        assertEquals(names(rank.getString(R.string.vote_rank_header_select), "Alice",
                rank.getString(R.string.vote_rank_header_me), "me",
                rank.getString(R.string.vote_rank_header_all), "Alice", "me", "Bob"), rows(ranks));

        // The game page reloads: the question is voted, its icon of the day selected.
        assertTrue(settleUntil(() -> game(games, 0).status == VoteGameData.STATUS_VOTED));
        // The first icon of the day in ll_icons marks the voted question.
        assertTrue(((ViewGroup) gameView(main).findViewById(R.id.ll_icons)).getChildAt(0).isSelected());

        assertEquals(View.VISIBLE, rank.findViewById(R.id.btn_next).getVisibility());
        // Next opens another question's play screen and finishes the ranking.
        rank.findViewById(R.id.btn_next).performClick();
        AppHarness.settle(100);
        VotePlayActivity next = (VotePlayActivity) AppHarness.next(rank);
        assertTrue(rank.isFinishing());
        String question = text(next, R.id.txt_question);
        // The new question differs from the one just voted and, with its "Q. " prefix dropped, is
        // one of QUESTIONS.
        assertFalse(question.equals("Q. " + first.text));
        assertTrue(VoteHandlers.QUESTIONS.containsValue(question.substring(3)));
    }

    /** No ranks yet, the empty view's start button plays the first question; after the vote, its rank and movement. */
    @Test
    public void myRankingsWithMovement() throws Exception {
        MainActivity main = openVotePage();
        ListView games = gameList(main);
        assertTrue(settleUntil(() -> games.getAdapter().getCount() > 0));
        // The first listed question; the votes below go to it straight on the server.
        int no = game(games, 0).no;
        // Two others voted for me on that question today, one for Bob; yesterday I ranked 3rd.
        vote(otherUser(), no, AppHarness.IPN);
        vote(otherUser(), no, AppHarness.IPN);
        vote(otherUser(), no, mBob.ipn);
        // A local rank row for yesterday: today's midnight from getDateWithoutTime minus 86400000
        // ms, ranked 3, so a rank of 1 today is a move up.
        VoteRankModel yesterday = new VoteRankModel();
        yesterday.no = no;
        yesterday.rank = 3;
        yesterday.new_rank = 3;
        yesterday.ts = TimeUtils.getDateWithoutTime(TimeUtils.getNowMillis()) - 86400000L;
        DatabaseManager.getInstance().getVoteRankDAO().insert(yesterday);

        ((ViewGroup) voteView(main).findViewById(R.id.ll_header_menu)).getChildAt(1).performClick();
        // Child 1 of the header menu switched to tab 1, the rank list.
        VoteRankListView rankView = rankView(main);
        // With no rank of the user's own yet, the list shows its empty view and hides the header.
        assertTrue(settleUntil(() -> isShown(rankView, R.id.btn_list_empty)));
        assertEquals(View.GONE, rankView.findViewById(R.id.rl_header).getVisibility());

        // The empty view's start button opens the play screen on the first question, passed as the
        // gameData extra.
        rankView.findViewById(R.id.btn_list_empty).performClick();
        AppHarness.settle(100);
        VotePlayActivity play = (VotePlayActivity) AppHarness.next(main);
        assertEquals(no, ((VoteGameData) play.getIntent().getSerializableExtra("gameData")).no);
        ListView friends = (ListView) play.findViewById(R.id.lst_friends);
        friends.performItemClick(null, position(friends, "Alice"), 0);
        play.findViewById(R.id.btn_vote).performClick();
        assertTrue(settleUntil(play::isFinishing));

        // After the vote the rank tab reloads with one ranked question; its header reads 1 over N,
        // where N is QUESTIONS.size().
        ListView ranks = ((PullToRefreshListView) rankView.findViewById(R.id.listview)).getRefreshableView();
        assertTrue(settleUntil(() -> ranks.getAdapter().getCount() == 1 && isShown(rankView, R.id.rl_header)));
        assertEquals("1", text(rankView, R.id.txt_current));
        assertEquals("/" + VoteHandlers.QUESTIONS.size(), text(rankView, R.id.txt_total));
        assertFalse(isShown(rankView, R.id.btn_list_empty));
        // Row text is matched with no-break spaces (U+00A0) in place of plain spaces, so the
        // question is converted first.
        View row = row(ranks, VoteHandlers.QUESTIONS.get(no).replace(" ", "\u00A0"));
        // Today's rank of 1 against yesterday's 3 shows as the ico_up drawable.
        assertEquals(main.getString(R.string.vote_game_text_myrank, 1), ((TextView) row.findViewById(R.id.txt_myrank)).getText().toString());
        ImageView movement = (ImageView) row.findViewById(R.id.img_myrank);
        assertEquals(R.drawable.ico_up, shadowOf(movement.getDrawable()).getCreatedFromResId());
    }

    /** A question's ranking among my friends from my ranks; a friend's profile and its write button. */
    @Test
    public void friendsRankingForAQuestion() throws Exception {
        // The first key of QUESTIONS, which all the votes below go to.
        int no = VoteHandlers.QUESTIONS.keySet().iterator().next();
        // I voted for Alice on it yesterday; Bob has two votes, I have one.
        synchronized (mState) {
            VoteHandlers.Vote mine = vote(mState.usersByMid.get(AppHarness.MID), no, mAlice.ipn);
            mine.day = LocalDate.now().minusDays(1);
        }
        // Bob ends with two votes today, the user with one, and Alice with only the user's vote
        // from yesterday.
        vote(otherUser(), no, mBob.ipn);
        vote(otherUser(), no, mBob.ipn);
        vote(otherUser(), no, AppHarness.IPN);

        MainActivity main = openVotePage();
        ((ViewGroup) voteView(main).findViewById(R.id.ll_header_menu)).getChildAt(1).performClick();
        // Waits until the rank tab lists exactly one question.
        ListView ranks = ((PullToRefreshListView) rankView(main).findViewById(R.id.listview)).getRefreshableView();
        assertTrue(settleUntil(() -> ranks.getAdapter().getCount() == 1));
        // Tapping the row's container opens that question's ranking.
        row(ranks, VoteHandlers.QUESTIONS.get(no).replace(" ", "\u00A0")).findViewById(R.id.rl_container).performClick();
        AppHarness.settle(100);

        VoteRankActivity rank = (VoteRankActivity) AppHarness.next(main);
        assertEquals(VoteHandlers.QUESTIONS.get(no), text(rank, R.id.txt_question));
        ListView friends = (ListView) rank.findViewById(R.id.lst_rank);
        assertTrue(settleUntil(() -> friends.getAdapter().getCount() > 1));
        // No picked-friend section here: the user's section, then all friends as Bob, me, Alice.
        assertEquals(names(rank.getString(R.string.vote_rank_header_me), "me",
                rank.getString(R.string.vote_rank_header_all), "Bob", "me", "Alice"), rows(friends));
        // Opened from the rank tab, the ranking has no next button.
        assertEquals(View.GONE, rank.findViewById(R.id.btn_next).getVisibility());

        // Tapping Bob's row opens his profile overlay, whose rank line names him, the question and
        // rank 1.
        row(friends, "Bob").findViewById(R.id.rl_container).performClick();
        AppHarness.settle(100);
        assertEquals(View.VISIBLE, rank.findViewById(R.id.rl_profile_container).getVisibility());
        assertEquals("Bob", text(rank, R.id.txt_profile_name));
        assertEquals(rank.getString(R.string.vote_rank_profile_rank_text, "Bob", VoteHandlers.QUESTIONS.get(no), 1),
                text(rank, R.id.txt_profile_rank));

        // Checks that the profile's write button leads to writing to Bob's number.
        AppHarness.assertProfileWrite(rank, "Bob", mBob.ipn);
    }

    /** A friend's profile names the question they were last voted for and leads to its ranking. */
    @Test
    public void profileRankLeadsToRanking() throws Exception {
        // The number one above the first key of QUESTIONS, voted for Alice by another user.
        int no = VoteHandlers.QUESTIONS.keySet().iterator().next() + 1;
        vote(otherUser(), no, mAlice.ipn);

        // Launched logged in, staying off the vote page, so the profile is opened from the start
        // page.
        MainActivity main = AppHarness.launchLoggedIn().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Bob's profile first lays the overlay out, as it is by the time a server answers over a
        // real network (the rank line is placed by its text layout).
        openProfile(main, "Bob");
        main.findViewById(R.id.btn_profile_close).performClick();
        openProfile(main, "Alice");
        // The rank line appears once the server's answer about Alice has arrived.
        assertTrue(settleUntil(() -> main.findViewById(R.id.rl_profile_rank).getVisibility() == View.VISIBLE));

        // Before a first vote, the rank line leads to the vote page.
        main.findViewById(R.id.ll_profile_myrank).performClick();
        // Before isVoteStartComplete is set, the rank line moves the pager to the vote page (3)
        // and closes the overlay.
        assertTrue(settleUntil(() -> pager.getCurrentItem() == 3));
        assertEquals(View.GONE, main.findViewById(R.id.rl_profile_container).getVisibility());

        // With the flag set and the pager back on page 0, the same line opens the ranking instead.
        UserManager.getInstance().setVoteStartComplete(true);
        pager.setCurrentItem(0);
        openProfile(main, "Alice");
        assertTrue(settleUntil(() -> main.findViewById(R.id.rl_profile_rank).getVisibility() == View.VISIBLE));
        main.findViewById(R.id.ll_profile_myrank).performClick();
        AppHarness.settle(100);
        VoteRankActivity rank = (VoteRankActivity) AppHarness.next(main);
        // The ranking receives the question as the gameNumber extra, matching the one voted for
        // Alice.
        assertEquals(no, rank.getIntent().getIntExtra("gameNumber", 0));
        ListView friends = (ListView) rank.findViewById(R.id.lst_rank);
        assertTrue(settleUntil(() -> friends.getAdapter().getCount() > 1));
        assertEquals(VoteHandlers.QUESTIONS.get(no), text(rank, R.id.txt_question));
        // Alice's single vote gives her a vote count of 1 and rank 1.
        VoteFriendRankData alice = (VoteFriendRankData) friends.getAdapter().getItem(position(friends, "Alice"));
        assertEquals(1, alice.vote_count);
        assertEquals(1, alice.rank);
    }

    /** The checks: a locked question, a vote with no friend picked, a second vote on a question the same day. */
    @Test
    public void lockedQuestionNoFriendAndSecondVote() throws Exception {
        MainActivity main = openVotePage();
        ListView games = gameList(main);
        assertTrue(settleUntil(() -> games.getAdapter().getCount() == VoteHandlers.QUESTIONS.size()));

        VoteGameData locked = game(games, VoteHandlers.MAX_VOTE_COUNT_TODAY);
        // Tapping a locked question shows vote_game_error1 as a toast, its spaces no-break, and
        // starts no screen.
        row(games, locked.text).findViewById(R.id.rl_container).performClick();
        AppHarness.settle(100);
        assertEquals(main.getString(R.string.vote_game_error1).replace(" ", "\u00A0"), toastText());
        assertNull(shadowOf(main).getNextStartedActivity());

        VoteGameData first = game(games, 0);
        VotePlayActivity play = (VotePlayActivity) openGame(main, games, first);
        // With no friend picked the button is hidden; a click anyway must neither finish the
        // screen nor send a vote.
        assertEquals(View.GONE, play.findViewById(R.id.btn_vote).getVisibility());
        play.findViewById(R.id.btn_vote).performClick();
        AppHarness.settle(500);
        assertFalse(play.isFinishing());
        assertEquals(0, votes());

        // Meanwhile the same question was voted from another device of mine.
        vote(mState.usersByMid.get(AppHarness.MID), first.no, mBob.ipn);
        // The user's own vote on this question today went straight to the server, so the app's
        // vote below is the second of the day.
        ListView friends = (ListView) play.findViewById(R.id.lst_friends);
        friends.performItemClick(null, position(friends, "Alice"), 0);
        play.findViewById(R.id.btn_vote).performClick();
        // The loading popup shows while the vote is out and closes when the answer comes.
        assertTrue(loading(play).isShowing());
        assertTrue(settleUntil(() -> !loading(play).isShowing()));
        AppHarness.settle(300);
        // The refused vote leaves the screen open with nothing started, only the earlier vote on
        // the server, no local voted friend, and Alice still picked.
        assertFalse(play.isFinishing());
        assertNull(shadowOf(play).getNextStartedActivity());
        assertEquals(1, votes());
        assertTrue(DatabaseManager.getInstance().getVoteFriendDAO().getList(first.no).isEmpty());
        assertEquals("Alice", text(play, R.id.txt_name_1));
    }

    // ---- helpers ----

    private User otherUser() {
        synchronized (mState) {
            User user = new User();
            user.mid = mState.newId();
            // The number is "1555557" plus the last four characters of the mid; a mid ending in
            // 0042 gives 15555570042, and substring needs a mid at least four long.
            user.ipn = "1555557" + user.mid.substring(user.mid.length() - 4);
            mState.addUser(user);
            return user;
        }
    }

    /** A vote cast today by another user (or by the app's user from another device). */
    private VoteHandlers.Vote vote(User voter, int no, String ipn) {
        synchronized (mState) {
            VoteHandlers.Vote vote = new VoteHandlers.Vote();
            // The day is today unless a caller sets it afterwards, as the yesterday vote does.
            vote.voterMid = voter.mid;
            vote.no = no;
            vote.ipn = ipn;
            vote.email = "";
            vote.day = LocalDate.now();
            VoteHandlers.VOTES.add(vote);
            return vote;
        }
    }

    private int votes() {
        synchronized (mState) {
            // Read under the monitor like every other use of VOTES.
            return VoteHandlers.VOTES.size();
        }
    }

    /** The logged-in app on its vote page, once the friends have come down from the server. */
    private static MainActivity openVotePage() throws Exception {
        MainActivity main = AppHarness.launchLoggedIn().get();
        // Waits until both contacts from setUp are in the local friend table, then taps the vote
        // menu and waits for page 3.
        assertTrue(settleUntil(() -> DatabaseManager.getInstance().getFriendDAO().getList().size() == 2));
        main.findViewById(R.id.rl_menu_vote).performClick();
        assertTrue(settleUntil(() -> ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem() == 3));
        return main;
    }

    private static VoteView voteView(MainActivity main) {
        // Pager pages carry the tag main_view_N, and the vote page is 3.
        return (VoteView) ((ViewPager) main.findViewById(R.id.pager)).findViewWithTag("main_view_3");
    }

    private static VoteGameListView gameView(MainActivity main) {
        // Tab 0 of the vote page, tagged vote_view_0, holds the game list.
        return (VoteGameListView) voteView(main).findViewWithTag("vote_view_0");
    }

    private static VoteRankListView rankView(MainActivity main) {
        // Tab 1, tagged vote_view_1, holds the rank list.
        return (VoteRankListView) voteView(main).findViewWithTag("vote_view_1");
    }

    private static ListView gameList(MainActivity main) {
        // The PullToRefreshListView wraps the ListView that holds the adapter.
        return ((PullToRefreshListView) gameView(main).findViewById(R.id.listview)).getRefreshableView();
    }

    /** The game list's item at a position of its adapter. */
    private static VoteGameData game(ListView games, int index) {
        ListAdapter adapter = games.getAdapter();
        // Adapter positions count header views first, so with one header game 0 is adapter item 1.
        int headers = games.getHeaderViewsCount();
        return (VoteGameData) adapter.getItem(headers + index);
    }

    /** Taps a question of the game list and returns the screen it opened. */
    private static Activity openGame(MainActivity main, ListView games, VoteGameData game) throws Exception {
        row(games, game.text).findViewById(R.id.rl_container).performClick();
        AppHarness.settle(100);
        // Returns the activity started from MainActivity by the tap, which must not be null.
        Activity activity = AppHarness.next(main);
        assertNotNull(activity);
        return activity;
    }

    /** The adapter position of the (last) friend row with this name, or -1. */
    private static int position(ListView list, String name) {
        // The scan goes on past a match so the last matching item wins, as a name can appear in
        // more than one ranking section.
        int found = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if ((item instanceof FriendData && name.equals(((FriendData) item).call_name))
                    || (item instanceof VoteFriendRankData && name.equals(((VoteFriendRankData) item).call_name))) {
                found = i;
            }
        }
        return found;
    }

    /** A ranking's rows: section titles, friends' names and "me". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // Items of any other type are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof VoteFriendRankData) {
                VoteFriendRankData friend = (VoteFriendRankData) item;
                rows.add(friend.isMe ? "me" : friend.call_name);
            } else if (item instanceof FriendHeaderData) {
                rows.add(((FriendHeaderData) item).title);
            }
        }
        return rows;
    }

    private static List<String> names(String... names) {
        List<String> list = new ArrayList<String>();
        for (String name : names) {
            list.add(name);
        }
        return list;
    }

    /** The shown row of a list whose question or name text is this. */
    private static View row(ListView list, String text) throws Exception {
        // Only rows laid out as children are searched, retried up to 40 times with 50 ms settles,
        // about 2 s, before failing.
        for (int i = 0; i < 40; i++) {
            for (int j = 0; j < list.getChildCount(); j++) {
                View child = list.getChildAt(j);
                // Checking both text ids lets one helper match game, rank and friend rows.
                for (int id : new int[] {R.id.txt_question, R.id.txt_name}) {
                    TextView txt = (TextView) child.findViewById(id);
                    if (txt != null && text.equals(txt.getText().toString())) {
                        return child;
                    }
                }
            }
            AppHarness.settle(50);
        }
        throw new AssertionError("no row " + text);
    }

    private static CommonLoadingPopup loading(Activity activity) {
        try {
            // BaseActivity keeps the popup in a private field, read by reflection; any failure
            // becomes an AssertionError.
            Field field = BaseActivity.class.getDeclaredField("mLoadingPopup");
            field.setAccessible(true);
            return (CommonLoadingPopup) field.get(activity);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean isShown(View root, int id) {
        View view = root.findViewById(id);
        // isShown also needs every ancestor visible, so a view inside a GONE parent counts as
        // hidden.
        return view != null && view.isShown();
    }

    /** The text of the app's last toast (ToastUtils shows a custom view). */
    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // The message sits in the custom view's tv_message, not in the toast's own text.
        return ((TextView) toast.getView().findViewById(R.id.tv_message)).getText().toString();
    }

    /** Runs the app until the condition holds, for up to 30 s. */
    private static boolean settleUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Each pass runs the app for 50 ms before the condition is checked again.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHarness.settle(50);
        }
        // The condition is checked once more after the loop, so the result reflects the final
        // state either way.
        return condition.getAsBoolean();
    }
}
