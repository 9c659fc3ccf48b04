// Stand-in for the app's main server (see MainServer): the advice board (BBS_*). Posts, replies,
// cheer-ups, likes, reports, mutes and blocked repliers are kept in memory per server; the board's
// NOTIs go to the users they concern.
package com.calnotro.mobile.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class AdviceHandlers implements HandlerArea {
    /** Posts in one BBS_LIST page; the client takes a shorter page as the last one. */
    static final int PAGE_SIZE = 30;

    private static final Map<ServerState, Board> BOARDS = new WeakHashMap<ServerState, Board>();

    /** The board of one running server (for runs and tests that act as other users). */
    public static synchronized Board board(ServerState state) {
        return BOARDS.get(state);
    }

    @Override
    public void register(final MainServer server) {
        final Board board = new Board(server);
        synchronized (AdviceHandlers.class) {
            BOARDS.put(server.state, board);
        }

        // NEW (category ""), a category, or "my"; newest first, 30 a page, older than "from".
        server.on("BBS_LIST_REQ", new UserHandler() {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
                return board.list(user, params.optString("category"), params.optLong("from"),
                        params.optString("nation_code"));
            }
        });

        server.on("BBS_GET_REQ", new PostHandler(board, "id") {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params, Post post) throws Exception {
                if (post.blockedTempIds.contains(post.tempIds.get(user.mid))) {
                    return MainServer.opcode("blocked_post");
                }
                JSONObject reply = MainServer.opcode("ok");
                reply.put("post", board.toJson(post, user));
                return reply;
            }
        });

        // Replies numbered start..end; end 0 reads to the last one.
        server.on("BBS_LIST_REPLY_REQ", new PostHandler(board, "id") {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params, Post post) throws Exception {
                int start = params.optInt("start");
                int end = params.optInt("end");
                JSONArray replies = new JSONArray();
                for (Reply reply : post.replies) {
                    if (reply.replyNo >= start && (end == 0 || reply.replyNo <= end)) {
                        replies.put(board.toJson(post, reply, user));
                    }
                }
                JSONObject ack = MainServer.opcode("ok");
                ack.put("id", post.uid);
                ack.put("replies", replies);
                return ack;
            }
        });

        // A new post, or with a uid an edit of one's own post.
        server.on("BBS_POST_REQ", new UserHandler() {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
                String uid = params.optString("uid");
                Post post;
                if (uid.length() > 0) {
                    post = board.edit(user, uid, params.optString("body2"), params.optInt("deny_chat"));
                    if (post == null) {
                        return MainServer.opcode("not_allowed");
                    }
                } else {
                    post = board.post(user, session.tempSessionId, params.optString("nation_code"),
                            params.optString("category"), params.optString("subject"), params.optString("body2"),
                            params.optInt("deny_chat"), params.optInt("friend_push_on"));
                }
                JSONObject reply = MainServer.opcode("ok");
                reply.put("post_id", post.uid);
                return reply;
            }
        });

        server.on("BBS_POST_REPLY_REQ", new PostHandler(board, "id") {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params, Post post) throws Exception {
                Reply reply = board.reply(user, session.tempSessionId, post, params.optString("body2"),
                        params.optInt("hide_id") == 1);
                JSONObject ack = MainServer.opcode("ok");
                ack.put("post_id", post.uid);
                ack.put("reply_no", reply.replyNo);
                return ack;
            }
        });

        server.on("BBS_ACTION_REQ", new PostHandler(board, "id") {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params, Post post) throws Exception {
                return board.action(user, session.tempSessionId, post, params.optString("action"),
                        params.optString("reply_id"), params.optString("report_contents"));
            }
        });

        // Mute: no NOTIs about this post for this user; shown as status bit 2.
        server.on("BBS_MUTE_POST_REQ", new PostHandler(board, "uid") {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params, Post post) throws Exception {
                if (params.optInt("mute") == 1) {
                    post.mutedBy.add(user.mid);
                } else {
                    post.mutedBy.remove(user.mid);
                }
                return MainServer.opcode("ok");
            }
        });

        // The post's author blocks whoever wrote the reply: their replies fold and the post is
        // closed to them.
        server.on("BBS_BLOCK_REPLIER_REQ", new UserHandler() {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
                if (!board.blockReplier(user, params.optString("uid"))) {
                    return MainServer.opcode("not_allowed");
                }
                return MainServer.opcode("ok");
            }
        });
    }

    /** A registered user's request on one post (its uid under the given key): no_such_post if there is none. */
    private abstract static class PostHandler extends UserHandler {
        private final Board mBoard;
        private final String mKey;

        PostHandler(Board board, String key) {
            mBoard = board;
            mKey = key;
        }

        @Override
        protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
            Post post = mBoard.posts.get(params.optString(mKey));
            if (post == null) {
                return MainServer.opcode("no_such_post");
            }
            return handle(session, user, params, post);
        }

        protected abstract JSONObject handle(Session session, User user, JSONObject params, Post post) throws Exception;
    }

    public static class Post {
        public String uid;
        public String authorMid;
        public String nationCode;
        public String category;
        public String subject = "";
        /** {"text", "images":[{image, thumbnail}]}, as the client sent it (body2). */
        public String body;
        public String sex, occupation;
        public int age;
        public int time;
        public long mtime;
        /** 0 a post, 1 a notice, 2 a request (AdviceListItemData.NOTICE_TYPE_*). */
        public int noticeType;
        public boolean denyChat;
        public int lastReplyNo;
        /** Each user's anonymous id in this post (mid -> temp_id). */
        public final Map<String, String> tempIds = new HashMap<String, String>();
        /** The author's temp_id on replies written anonymously (hide_id 1). */
        public String hiddenAuthorTempId;
        public final Set<String> cheeredBy = new HashSet<String>();
        public final Set<String> mutedBy = new HashSet<String>();
        public final Set<String> blockedTempIds = new HashSet<String>();
        public final List<String> reports = new ArrayList<String>();
        public final List<Reply> replies = new ArrayList<Reply>();
    }

    public static class Reply {
        public String uid;
        public String postId;
        public int replyNo;
        public String authorMid;
        public String tempId;
        public String body;
        public String sex, occupation;
        public int age;
        public int time;
        public long mtime;
        public final Set<String> likedBy = new HashSet<String>();
        public final List<String> reports = new ArrayList<String>();
    }

    /**
     * One server's board. Its methods are the handlers' work, also open to runs acting as other
     * users; like the handlers, callers hold the server's state lock (synchronized (server.state)).
     */
    public static class Board {
        public final Map<String, Post> posts = new HashMap<String, Post>();
        private final MainServer mServer;
        private long mLastMtime;

        Board(MainServer server) {
            mServer = server;
        }

        private long nextMtime() {
            mLastMtime = Math.max(System.currentTimeMillis(), mLastMtime + 1);
            return mLastMtime;
        }

        private String tempIdOf(Post post, String mid) {
            String tempId = post.tempIds.get(mid);
            if (tempId == null) {
                tempId = BaseHandlers.randomHex(8);
                post.tempIds.put(mid, tempId);
            }
            return tempId;
        }

        /** The user behind an anonymous post or reply id, or null. */
        public User userOfTempId(String tempId) {
            for (Post post : posts.values()) {
                for (Map.Entry<String, String> entry : post.tempIds.entrySet()) {
                    if (entry.getValue().equals(tempId)) {
                        return mServer.state.usersByMid.get(entry.getKey());
                    }
                }
                if (tempId.equals(post.hiddenAuthorTempId)) {
                    return mServer.state.usersByMid.get(post.authorMid);
                }
            }
            return null;
        }

        /** A new post or notice on the board, written now. */
        private Post newPost(String nationCode, String category, String subject, String body) {
            Post post = new Post();
            post.uid = mServer.state.newId();
            post.nationCode = nationCode;
            post.category = category;
            post.subject = subject;
            post.body = body;
            post.time = (int) (System.currentTimeMillis() / 1000L);
            post.mtime = nextMtime();
            posts.put(post.uid, post);
            return post;
        }

        public Post post(User author, String tempSessionId, String nationCode, String category,
                String subject, String body, int denyChat, int friendPushOn) throws Exception {
            Post post = newPost(nationCode, category, subject, body);
            post.authorMid = author.mid;
            post.sex = author.sex;
            post.age = author.age;
            post.occupation = author.occupation;
            post.denyChat = denyChat == 1;
            tempIdOf(post, author.mid);

            if (friendPushOn == 1) {
                JSONObject noti = new JSONObject();
                noti.put("type", "bbs_post");
                noti.put("msg", "A friend asked for advice: " + textOf(body));
                noti.put("uid", post.uid);
                noti.put("sex", post.sex);
                noti.put("age", String.valueOf(post.age));
                noti.put("occupation", post.occupation);
                noti.put("temp_session_id", tempSessionId);
                for (User friend : friendsOf(author)) {
                    mServer.push(friend.mid, "BBS_POST_NOTI", noti);
                }
            }
            return post;
        }

        /** A notice (notice_type 1), shown in the lists' header. */
        public Post notice(String nationCode, String subject, String text) throws Exception {
            Post post = newPost(nationCode, "", subject, new JSONObject().put("text", text).toString());
            post.noticeType = 1;
            return post;
        }

        public Post edit(User author, String uid, String body, int denyChat) {
            Post post = posts.get(uid);
            if (post == null || !author.mid.equals(post.authorMid)) {
                return null;
            }
            post.body = body;
            post.denyChat = denyChat == 1;
            return post;
        }

        public Reply reply(User replier, String tempSessionId, Post post, String body, boolean hideId)
                throws Exception {
            Reply reply = new Reply();
            reply.uid = mServer.state.newId();
            reply.postId = post.uid;
            reply.replyNo = ++post.lastReplyNo;
            reply.authorMid = replier.mid;
            if (hideId && replier.mid.equals(post.authorMid)) {
                if (post.hiddenAuthorTempId == null) {
                    post.hiddenAuthorTempId = BaseHandlers.randomHex(8);
                }
                reply.tempId = post.hiddenAuthorTempId;
            } else {
                reply.tempId = tempIdOf(post, replier.mid);
            }
            reply.body = body;
            reply.sex = replier.sex;
            reply.age = replier.age;
            reply.occupation = replier.occupation;
            reply.time = (int) (System.currentTimeMillis() / 1000L);
            reply.mtime = nextMtime();

            // Everyone who wrote here before, the author first.
            Set<String> earlier = new LinkedHashSet<String>();
            for (Reply r : post.replies) {
                earlier.add(r.authorMid);
            }
            post.replies.add(reply);

            JSONObject noti = new JSONObject();
            noti.put("uid", reply.uid);
            noti.put("post_id", post.uid);
            noti.put("temp_session_id", tempSessionId);
            noti.put("sex", reply.sex);
            noti.put("age", reply.age);
            noti.put("occupation", reply.occupation);
            noti.put("time", reply.time);
            noti.put("temp_id", reply.tempId);
            noti.put("body", reply.body);
            noti.put("reply_no", reply.replyNo);
            noti.put("mtime", reply.mtime);
            if (post.authorMid != null && !post.authorMid.equals(replier.mid) && !post.mutedBy.contains(post.authorMid)) {
                noti.put("type", "bbs_post_reply");
                noti.put("msg", "A new reply to your post: " + textOf(body));
                mServer.push(post.authorMid, "BBS_POST_REPLY_NOTI", noti);
            }
            noti.put("type", "bbs_post_reply_to_repliers");
            noti.put("msg", "A new reply to a post you replied to: " + textOf(body));
            for (String mid : earlier) {
                if (!mid.equals(replier.mid) && !mid.equals(post.authorMid) && !post.mutedBy.contains(mid)) {
                    mServer.push(mid, "BBS_POST_REPLY_NOTI", noti);
                }
            }
            return reply;
        }

        /** cheer_up (once a user), like (a reply, once a user), report, deny_chat (the author toggles). */
        public JSONObject action(User user, String tempSessionId, Post post, String action,
                String replyId, String reportContents) throws Exception {
            JSONObject ack = MainServer.opcode("ok");
            ack.put("post_id", post.uid);
            if ("cheer_up".equals(action)) {
                if (!post.cheeredBy.add(user.mid)) {
                    ack.put("opcode", "already_cheer_up");
                    return ack;
                }
                ack.put("cheer_up_count", post.cheeredBy.size());
                if (post.authorMid != null && !post.authorMid.equals(user.mid) && !post.mutedBy.contains(post.authorMid)) {
                    JSONObject noti = new JSONObject();
                    noti.put("type", "bbs_action_cheer_up");
                    noti.put("msg", "Someone cheered up your post: " + textOf(post.body));
                    noti.put("pid", post.uid);
                    noti.put("temp_session_id", tempSessionId);
                    mServer.push(post.authorMid, "BBS_ACTION_NOTI", noti);
                }
            } else if ("like".equals(action)) {
                Reply reply = replyOf(post, replyId);
                if (reply == null) {
                    return MainServer.opcode("no_such_reply");
                }
                ack.put("reply_id", reply.uid);
                if (!reply.likedBy.add(user.mid)) {
                    ack.put("opcode", "already_liked");
                    return ack;
                }
                ack.put("like_count", reply.likedBy.size());
                if (!reply.authorMid.equals(user.mid) && !post.mutedBy.contains(reply.authorMid)) {
                    JSONObject noti = new JSONObject();
                    noti.put("type", "bbs_action_like");
                    noti.put("msg", "Someone liked your reply: " + textOf(reply.body));
                    noti.put("pid", post.uid);
                    noti.put("rid", reply.uid);
                    noti.put("temp_session_id", tempSessionId);
                    mServer.push(reply.authorMid, "BBS_ACTION_NOTI", noti);
                }
            } else if ("report".equals(action)) {
                if (replyId.length() > 0) {
                    Reply reply = replyOf(post, replyId);
                    if (reply == null) {
                        return MainServer.opcode("no_such_reply");
                    }
                    reply.reports.add(reportContents);
                    ack.put("reply_id", reply.uid);
                    ack.put("report_count", reply.reports.size());
                } else {
                    post.reports.add(reportContents);
                    ack.put("report_count", post.reports.size());
                }
            } else if ("deny_chat".equals(action)) {
                if (!user.mid.equals(post.authorMid)) {
                    return MainServer.opcode("not_allowed");
                }
                post.denyChat = !post.denyChat;
                ack.put("opcode", post.denyChat ? "deny_chat_ok" : "deny_chat_canceled");
                ack.put("deny_chat", post.denyChat ? 1 : 0);
            } else {
                return MainServer.opcode("unknown_action");
            }
            return ack;
        }

        /**
         * The post's group room (Rooms, room id = post uid) with its author as host; the ACK of
         * SC_CREATE_ANONY_GROUP_CHAT_ROOM with a bbs_post_id (ChatMoreHandlers). Others enter it
         * with SC_ENTER_CHAT_ROOM (ChatHandlers).
         */
        public JSONObject openRoom(User author, Post post, String nickName, String nickImage) throws Exception {
            if (!author.mid.equals(post.authorMid)) {
                return MainServer.opcode("error");
            }
            Rooms rooms = mServer.state.rooms;
            if (rooms.get(post.uid) != null) {
                return MainServer.opcode("requested_already");
            }
            Room room = rooms.create(2, post.uid);
            room.title = textOf(post.body);
            Room.Member host = room.enter(rooms.newChatterId(), author, true, nickName, nickImage);
            return ChatMoreHandlers.created(room, host);
        }

        /** The author of the reply's post blocks its writer; false when the user is not that author. */
        public boolean blockReplier(User author, String replyUid) {
            for (Post post : posts.values()) {
                Reply reply = replyOf(post, replyUid);
                if (reply != null) {
                    if (!author.mid.equals(post.authorMid)) {
                        return false;
                    }
                    post.blockedTempIds.add(reply.tempId);
                    return true;
                }
            }
            return false;
        }

        public JSONObject list(User user, String category, long from, String nationCode)
                throws Exception {
            List<Post> found = new ArrayList<Post>();
            List<Post> notices = new ArrayList<Post>();
            boolean isMy = "my".equals(category);
            for (Post post : posts.values()) {
                if (post.noticeType != 0) {
                    if (from == 0 && !isMy && nationCode.equals(post.nationCode)) {
                        notices.add(post);
                    }
                    continue;
                }
                if (from > 0 && post.mtime >= from) {
                    continue;
                }
                if (isMy) {
                    if (!user.mid.equals(post.authorMid)) {
                        continue;
                    }
                } else if (!nationCode.equals(post.nationCode)
                        || (category.length() > 0 && !category.equals(post.category))) {
                    continue;
                }
                found.add(post);
            }
            Comparator<Post> newestFirst = new Comparator<Post>() {
                @Override
                public int compare(Post a, Post b) {
                    return Long.compare(b.mtime, a.mtime);
                }
            };
            Collections.sort(found, newestFirst);
            Collections.sort(notices, newestFirst);

            JSONArray postArray = new JSONArray();
            for (int i = 0; i < found.size() && i < PAGE_SIZE; i++) {
                postArray.put(toJson(found.get(i), user));
            }
            JSONArray noticeArray = new JSONArray();
            for (Post notice : notices) {
                noticeArray.put(toJson(notice, user));
            }
            JSONObject ack = MainServer.opcode("ok");
            ack.put("posts", postArray);
            ack.put("notices", noticeArray);
            return ack;
        }

        /** A post as the given user sees it (AdviceListItemData). */
        public JSONObject toJson(Post post, User viewer) throws Exception {
            JSONObject json = new JSONObject();
            json.put("uid", post.uid);
            json.put("temp_id", post.authorMid != null ? tempIdOf(post, post.authorMid) : "");
            json.put("subject", post.subject);
            json.put("category", post.category);
            json.put("sex", post.sex);
            json.put("age", post.age);
            json.put("occupation", post.occupation);
            json.put("body", post.body);
            json.put("cheer_up_count", post.cheeredBy.size());
            json.put("reply_count", post.replies.size());
            json.put("is_my_post", viewer.mid.equals(post.authorMid) ? 1 : 0);
            json.put("notice_type", post.noticeType);
            int status = 0;
            if (post.denyChat) {
                status |= 1;
            }
            if (post.mutedBy.contains(viewer.mid)) {
                status |= 2;
            }
            // A post's group room has the post's uid as its id.
            Room room = mServer.state.rooms.get(post.uid);
            if (room != null) {
                status |= 4;
                json.put("cur_chatters", room.members.size());
            }
            json.put("status", status);
            json.put("time", post.time);
            json.put("mtime", post.mtime);
            json.put("last_reply_index", post.lastReplyNo);

            Reply best = null;
            for (Reply reply : post.replies) {
                if (reply.likedBy.size() > 0 && (best == null || reply.likedBy.size() > best.likedBy.size())) {
                    best = reply;
                }
            }
            if (best != null) {
                json.put("best_reply", new JSONArray().put(toJson(post, best, viewer)).toString());
                json.put("best_reply_like_count", best.likedBy.size());
            }
            return json;
        }

        /** A reply as the given user sees it (AdviceReplyItemData). */
        public JSONObject toJson(Post post, Reply reply, User viewer) throws Exception {
            // Repliers are lettered in order of their first reply; the author's own replies are not.
            String authorTempId = post.tempIds.get(post.authorMid);
            List<String> repliers = new ArrayList<String>();
            for (Reply r : post.replies) {
                if (!r.tempId.equals(authorTempId) && !repliers.contains(r.tempId)) {
                    repliers.add(r.tempId);
                }
            }
            int level = 0;
            for (Post p : posts.values()) {
                for (Reply r : p.replies) {
                    if (r.authorMid.equals(reply.authorMid)) {
                        level++;
                    }
                }
            }
            JSONObject json = new JSONObject();
            json.put("reply_no", reply.replyNo);
            json.put("temp_id", reply.tempId);
            json.put("post_id", post.uid);
            json.put("body", reply.body);
            json.put("uid", reply.uid);
            json.put("sex", reply.sex);
            json.put("age", reply.age);
            json.put("occupation", reply.occupation);
            json.put("time", reply.time);
            json.put("mtime", reply.mtime);
            json.put("reply_to", 0);
            json.put("replier_no", repliers.indexOf(reply.tempId) + 1);
            json.put("replier_level", level);
            json.put("like_count", reply.likedBy.size());
            json.put("is_my_reply", viewer.mid.equals(reply.authorMid) ? 1 : 0);
            json.put("status", post.blockedTempIds.contains(reply.tempId) ? 1 : 0);
            return json;
        }

        private Reply replyOf(Post post, String replyUid) {
            for (Reply reply : post.replies) {
                if (reply.uid.equals(replyUid)) {
                    return reply;
                }
            }
            return null;
        }

        /** The users to tell about a post: the author's friends (ContactHandlers) who use the service. */
        private List<User> friendsOf(User author) {
            List<User> users = new ArrayList<User>();
            for (JSONObject friend : ContactHandlers.friendsOf(mServer.state, author)) {
                User user = mServer.state.usersByIpn.get(friend.optString("ipn"));
                if (user != null && !user.mid.equals(author.mid) && !users.contains(user)) {
                    users.add(user);
                }
            }
            return users;
        }

        private static String textOf(String body) {
            try {
                return new JSONObject(body).optString("text");
            } catch (Exception e) {
                return "";
            }
        }
    }
}
