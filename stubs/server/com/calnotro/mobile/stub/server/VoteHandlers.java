// Stand-in for the app's main server (see MainServer): the image vote game (SG_IMAGE_GAME_*) and the
// image_game part of SB_GET_PROFILE. The questions are server data, read from vote_questions.txt in
// this folder; everything else is counted from the votes the users cast. A user's friends are the
// contacts they uploaded (ContactHandlers); ranks are among those friends and the user.
package com.calnotro.mobile.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class VoteHandlers implements HandlerArea {
    /** Questions a user plays a day (the vote page shows three icons); the others are locked until tomorrow. */
    public static final int MAX_VOTE_COUNT_TODAY = 3;
    /** The questions file, from the project directory (where the build and the start run). */
    public static final String QUESTIONS_FILE = "stubs/server/com/calnotro/mobile/stub/server/vote_questions.txt";

    /** One vote: who cast it, on which question and day, for whom (ipn or email, as the voter's contact has them). */
    public static class Vote {
        public String voterMid;
        public int no;
        public String ipn;
        public String email;
        public LocalDate day;
    }

    /** Question number -> text, in number order. */
    public static final Map<Integer, String> QUESTIONS = new TreeMap<Integer, String>();
    /** Every vote cast, oldest first. */
    public static final List<Vote> VOTES = new ArrayList<Vote>();

    private static final Random RANDOM = new Random();

    @Override
    public void register(final MainServer server) {
        final ServerState state = server.state;
        loadQuestions();

        // Today's questions: voted today (with my rank), then the available ones up to the day's
        // limit, the questions voted longest ago (or never) first, then the rest as locked.
        server.on("SG_IMAGE_GAME_MY_QUESTIONS_REQ", new UserHandler() {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
                List<Integer> votedToday = votedToday(user);
                List<Integer> others = othersByLastVote(user, votedToday);
                int available = available(votedToday, others);

                JSONArray voted = new JSONArray();
                for (int no : votedToday) {
                    JSONObject question = question(no);
                    question.put("rank", rank(state, user, no));
                    voted.put(question);
                }
                JSONArray availableList = new JSONArray();
                JSONArray lockedList = new JSONArray();
                for (int i = 0; i < others.size(); i++) {
                    (i < available ? availableList : lockedList).put(question(others.get(i)));
                }

                JSONObject reply = new JSONObject();
                reply.put("opcode", "ok");
                reply.put("questions_voted_today", voted);
                reply.put("available_questions", availableList);
                reply.put("locked_questions", lockedList);
                reply.put("voted_count_today", votedToday.size());
                reply.put("max_vote_count_today", MAX_VOTE_COUNT_TODAY);
                return reply;
            }
        });

        // One vote per question per day; answers the (last) target's votes on this question so far.
        server.on("SG_IMAGE_GAME_VOTE_REQ", new UserHandler() {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
                int no = Integer.parseInt(params.optString("target_question_index", "0"));
                if (!QUESTIONS.containsKey(no)) {
                    return MainServer.opcode("no_question");
                }
                if (votedToday(user).contains(no)) {
                    return MainServer.opcode("vote_already");
                }
                JSONArray targets = params.optJSONArray("targets");
                if (targets == null || targets.length() == 0) {
                    return MainServer.opcode("no_target");
                }
                int voteCount = 0;
                for (int i = 0; i < targets.length(); i++) {
                    JSONObject target = targets.getJSONObject(i);
                    Vote vote = new Vote();
                    vote.voterMid = user.mid;
                    vote.no = no;
                    vote.ipn = target.optString("ipn");
                    vote.email = target.optString("email");
                    vote.day = LocalDate.now();
                    VOTES.add(vote);
                    voteCount = votesFor(no, vote.ipn, vote.email);
                }
                JSONObject reply = MainServer.opcode("ok");
                reply.put("vote_count", voteCount);
                return reply;
            }
        });

        // My rank in every question I have voted on, with my counts.
        server.on("SG_IMAGE_GAME_MY_RANKING_REQ", new UserHandler() {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
                JSONArray ranks = new JSONArray();
                for (int no : votedOn(user)) {
                    ranks.put(myRank(state, user, no));
                }
                JSONObject reply = MainServer.opcode("ok");
                reply.put("count_total_questions", QUESTIONS.size());
                reply.put("my_vote_count", votesBy(user));
                reply.put("my_votee_count", votesFor(0, user.ipn, null));
                reply.put("my_total_voted_questions_count", ranks.length());
                reply.put("ranks", ranks);
                return reply;
            }
        });

        // My friends' votes on one question and my rank among them.
        server.on("SG_IMAGE_GAME_FRIENDS_RANKING_REQ", new UserHandler() {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
                int no = params.optInt("no");
                if (!QUESTIONS.containsKey(no)) {
                    return MainServer.opcode("no_question");
                }
                JSONArray scores = new JSONArray();
                for (JSONObject friend : ContactHandlers.friendsOf(state, user)) {
                    JSONObject score = new JSONObject();
                    score.put("call_name", friend.optString("call_name"));
                    score.put("ipn", friend.optString("ipn"));
                    score.put("email", friend.optString("email"));
                    score.put("vote_count", votesFor(no, friend.optString("ipn"), friend.optString("email")));
                    scores.put(score);
                }
                JSONObject myRank = myRank(state, user, no);
                myRank.put("share_text", QUESTIONS.get(no));
                myRank.put("share_link", "");
                myRank.put("share_image", "");

                JSONObject reply = MainServer.opcode("ok");
                reply.put("friends_score", scores);
                reply.put("my_rank", myRank);
                return reply;
            }
        });

        // One of today's available questions, picked at random.
        server.on("SG_IMAGE_GAME_MY_RANDOM_QUESTION_REQ", new UserHandler() {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
                List<Integer> votedToday = votedToday(user);
                List<Integer> others = othersByLastVote(user, votedToday);
                int available = available(votedToday, others);
                int answered = votedOn(user).size();
                JSONObject reply = MainServer.opcode(available > 0 ? "question_exist" : "no_question");
                if (available > 0) {
                    int no = others.get(RANDOM.nextInt(available));
                    reply.put("no", no);
                    reply.put("question", QUESTIONS.get(no));
                }
                reply.put("available_questions", available);
                reply.put("answered_questions", answered);
                reply.put("total_questions", QUESTIONS.size());
                return reply;
            }
        });
    }

    /**
     * SB_GET_PROFILE's image_game: the votes the target (an ipn or email) cast and received, its best
     * rank among the viewer's friends and the viewer, and the question it was last voted for.
     */
    public static JSONObject imageGame(ServerState state, User viewer, String target) throws Exception {
        User targetUser = state.usersByIpn.get(target);
        int voteCount = targetUser != null ? votesBy(targetUser) : 0;
        // The viewer's circle as the target sees it: the viewer and the viewer's other friends.
        List<String[]> circle = new ArrayList<String[]>();
        circle.add(new String[] {viewer.ipn, ""});
        for (JSONObject friend : ContactHandlers.friendsOf(state, viewer)) {
            if (!matches(friend.optString("ipn"), friend.optString("email"), target, target)) {
                circle.add(new String[] {friend.optString("ipn"), friend.optString("email")});
            }
        }
        int bestNo = 0;
        int bestRank = 0;
        int latestNo = 0;
        for (Vote vote : VOTES) {
            if (matches(vote.ipn, vote.email, target, target)) {
                latestNo = vote.no;
                int rank = rankAmong(vote.no, target, target, circle);
                if (bestRank == 0 || rank < bestRank) {
                    bestNo = vote.no;
                    bestRank = rank;
                }
            }
        }
        JSONObject imageGame = new JSONObject();
        imageGame.put("my_vote_count", voteCount);
        imageGame.put("my_votee_count", votesFor(0, target, target));
        if (bestNo > 0) {
            imageGame.put("best_rank_question_no", bestNo);
            imageGame.put("best_rank_question_rank", bestRank);
            imageGame.put("best_rank_question_ranking_text", QUESTIONS.get(bestNo));
            imageGame.put("latest_voted_question_no", latestNo);
            imageGame.put("latest_voted_question_ranking_text", QUESTIONS.get(latestNo));
        }
        return imageGame;
    }

    private static synchronized void loadQuestions() {
        if (!QUESTIONS.isEmpty()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(new File(QUESTIONS_FILE).toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\t", 2);
                QUESTIONS.put(Integer.valueOf(parts[0].trim()), parts[1].trim());
            }
        } catch (Exception e) {
            MainServer.log("can't read " + QUESTIONS_FILE + ": " + e);
        }
    }

    private static JSONObject question(int no) throws Exception {
        JSONObject question = new JSONObject();
        question.put("no", no);
        question.put("text", QUESTIONS.get(no));
        return question;
    }

    /** The questions the user voted on today, in voting order. */
    private static List<Integer> votedToday(User user) {
        List<Integer> list = new ArrayList<Integer>();
        LocalDate today = LocalDate.now();
        for (Vote vote : VOTES) {
            if (vote.voterMid.equals(user.mid) && vote.day.equals(today) && !list.contains(vote.no)) {
                list.add(vote.no);
            }
        }
        return list;
    }

    /** The questions not voted today, those never voted first, then by the day of the user's last vote on them. */
    private static List<Integer> othersByLastVote(User user, List<Integer> votedToday) {
        final Map<Integer, LocalDate> lastVote = new TreeMap<Integer, LocalDate>();
        for (Vote vote : VOTES) {
            if (vote.voterMid.equals(user.mid)) {
                lastVote.put(vote.no, vote.day);
            }
        }
        List<Integer> list = new ArrayList<Integer>();
        for (int no : QUESTIONS.keySet()) {
            if (!votedToday.contains(no)) {
                list.add(no);
            }
        }
        Collections.sort(list, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                LocalDate dayA = lastVote.get(a);
                LocalDate dayB = lastVote.get(b);
                if (dayA == null || dayB == null) {
                    return dayA == dayB ? a - b : (dayA == null ? -1 : 1);
                }
                return dayA.equals(dayB) ? a - b : dayA.compareTo(dayB);
            }
        });
        return list;
    }

    /** How many of the other questions the user may still play today. */
    private static int available(List<Integer> votedToday, List<Integer> others) {
        return Math.min(others.size(), Math.max(0, MAX_VOTE_COUNT_TODAY - votedToday.size()));
    }

    /** The questions the user has ever voted on, in number order. */
    private static List<Integer> votedOn(User user) {
        List<Integer> list = new ArrayList<Integer>();
        for (int no : QUESTIONS.keySet()) {
            if (hasVoted(user, no)) {
                list.add(no);
            }
        }
        return list;
    }

    private static boolean hasVoted(User user, int no) {
        for (Vote vote : VOTES) {
            if (vote.voterMid.equals(user.mid) && vote.no == no) {
                return true;
            }
        }
        return false;
    }

    /** The votes the user has cast. */
    private static int votesBy(User user) {
        int count = 0;
        for (Vote vote : VOTES) {
            if (vote.voterMid.equals(user.mid)) {
                count++;
            }
        }
        return count;
    }

    /** Votes for a person (by ipn or email) on one question, or on all of them when no is 0. */
    private static int votesFor(int no, String ipn, String email) {
        int count = 0;
        for (Vote vote : VOTES) {
            if ((no == 0 || vote.no == no) && matches(vote.ipn, vote.email, ipn, email)) {
                count++;
            }
        }
        return count;
    }

    private static boolean matches(String ipn, String email, String otherIpn, String otherEmail) {
        return (ipn != null && ipn.length() > 0 && ipn.equals(otherIpn))
                || (email != null && email.length() > 0 && email.equals(otherEmail));
    }

    /** The user's rank on a question with the question (no, rank, question). */
    private static JSONObject myRank(ServerState state, User user, int no) throws Exception {
        JSONObject rank = new JSONObject();
        rank.put("no", no);
        rank.put("rank", rank(state, user, no));
        rank.put("question", QUESTIONS.get(no));
        return rank;
    }

    /** The user's rank on a question among their friends: 1 + the friends with more votes. */
    private static int rank(ServerState state, User user, int no) {
        List<String[]> circle = new ArrayList<String[]>();
        for (JSONObject friend : ContactHandlers.friendsOf(state, user)) {
            circle.add(new String[] {friend.optString("ipn"), friend.optString("email")});
        }
        return rankAmong(no, user.ipn, null, circle);
    }

    private static int rankAmong(int no, String ipn, String email, List<String[]> circle) {
        int votes = votesFor(no, ipn, email);
        int rank = 1;
        for (String[] other : circle) {
            if (votesFor(no, other[0], other[1]) > votes) {
                rank++;
            }
        }
        return rank;
    }
}
