// Stand-in for the app's main server (see MainServer): more of the chat rooms' requests (a room's
// settings, mute, renaming, nicknames, inviting, leaving, reporting, new groups of friends) and the
// friends who have not read an anonymous message (unread friends, inviting them), on the rooms of
// ServerState.rooms (Rooms, Room) and the users' contacts.
package com.calnotro.mobile.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class ChatMoreHandlers implements HandlerArea {
    /** The members who turned their room's alerts off. */
    public final Set<Room.Member> muted = Collections.newSetFromMap(new IdentityHashMap<Room.Member, Boolean>());

    /** The reports received (SC_BLAME_CHAT_ROOM): room_id, chatter_id, target_chatter_id, blame_code, blame_text. */
    public final List<JSONObject> reports = new ArrayList<JSONObject>();

    /** The invitations the server was asked to send to unread friends: from (mid), call_name, ipn, email. */
    public final List<JSONObject> invitations = new ArrayList<JSONObject>();

    @Override
    public void register(final MainServer server) {
        final ServerState state = server.state;
        final Rooms rooms = state.rooms;
        muted.clear();
        reports.clear();
        invitations.clear();

        // info_type "mute" answers with the mute state only; any other type adds the room's basic
        // info and its members.
        server.on("SC_GET_ROOM_INFO_REQ", new MemberHandler(rooms) {
            @Override
            protected JSONObject handle(Session session, JSONObject params, Room room, Room.Member me) throws Exception {
                JSONObject reply = MainServer.opcode("ok");
                reply.put("chatter_id", me.chatterId);
                reply.put("room_id", room.id);
                reply.put("mute", muted.contains(me) ? 1 : 0);
                if (!"mute".equals(params.optString("info_type"))) {
                    JSONObject basic = new JSONObject();
                    basic.put("room_id", room.id);
                    basic.put("room_title", room.title != null ? room.title : "");
                    basic.put("room_image", room.image != null ? room.image : "");
                    reply.put("room_basic_info", basic);
                    reply.put("room_members", room.memberList());
                }
                return reply;
            }
        });

        server.on("SC_MUTE_CHAT_ROOM_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                Room.Member me = rooms.member(session, params.optString("room_id"), params.optString("chatter_id"));
                if (me == null) {
                    return MainServer.opcode("mismatch_chatter");
                }
                if (params.optInt("mute_on_off") == 1) {
                    muted.add(me);
                } else {
                    muted.remove(me);
                }
                JSONObject reply = MainServer.opcode("ok");
                reply.put("chatter_id", me.chatterId);
                reply.put("room_id", params.optString("room_id"));
                reply.put("mute", muted.contains(me) ? 1 : 0);
                return reply;
            }
        });

        // A group's title and picture; in a post's room (second type 7) only its host may change
        // them. Every member is told, the author too (its room list keeps the room's JSON).
        server.on("SC_CHANGE_ROOM_INFO_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                Room room = rooms.get(params.optString("room_id"));
                Room.Member me = rooms.member(session, params.optString("room_id"), params.optString("chatter_id"));
                JSONObject changes = params.optJSONObject("change_list");
                if (room == null || me == null) {
                    return MainServer.opcode("mismatch_chatter");
                } else if (room.type != 2 || (room.secondType == 7 && !me.inviter) || changes == null) {
                    return MainServer.opcode("not_allowed");
                }
                if (changes.has("room_title")) {
                    room.title = changes.optString("room_title");
                }
                if (changes.has("room_image")) {
                    room.image = changes.optString("room_image");
                }
                return changed(server, room, me, changes, "SC_CHANGE_ROOM_INFO_NOTI");
            }
        });

        // One's own nickname and picture in a group; every member is told.
        server.on("SC_CHANGE_MY_INFO_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                Room room = rooms.get(params.optString("room_id"));
                Room.Member me = rooms.member(session, params.optString("room_id"), params.optString("chatter_id"));
                JSONObject changes = params.optJSONObject("change_list");
                if (room == null || me == null) {
                    return MainServer.opcode("mismatch_chatter");
                } else if (changes == null) {
                    return MainServer.opcode("not_allowed");
                }
                if (changes.has("nick_name")) {
                    me.nickName = changes.optString("nick_name");
                }
                if (changes.has("nick_image")) {
                    me.nickImage = changes.optString("nick_image");
                }
                return changed(server, room, me, changes, "SC_CHANGE_MY_INFO_NOTI");
            }
        });

        // Friends ({ipn, call_name, email}) join a group; each new member who uses the service gets
        // the room (SC_INVITE_NOTI). invite_count: how many joined.
        server.on("SC_INVITE_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                Room room = rooms.get(params.optString("room_id"));
                Room.Member me = rooms.member(session, params.optString("room_id"), params.optString("chatter_id"));
                if (room == null || me == null) {
                    return MainServer.opcode("mismatch_chatter");
                } else if (room.type != 2) {
                    return MainServer.opcode("not_allowed");
                }
                List<Room.Member> invited = addFriends(state, room, params.optJSONArray("invite_list"));
                for (Room.Member member : invited) {
                    pushRoom(server, room, member, "SC_INVITE_NOTI", "You were invited to a group chat.");
                }
                JSONObject reply = MainServer.opcode("ok");
                reply.put("invite_count", invited.size());
                return reply;
            }
        });

        // A 1:1 room ends for both sides; a group loses the member (and ends when empty). The
        // answer goes first, then the room's members are told, the one leaving too.
        server.on("SC_LEAVE_CHAT_ROOM_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                String roomId = params.optString("room_id");
                String chatterId = params.optString("chatter_id");
                JSONObject reply = new JSONObject();
                reply.put("room_id", roomId);
                reply.put("chatter_id", chatterId);

                Room room = rooms.get(roomId);
                Room.Member me = rooms.member(session, roomId, chatterId);
                if (room == null || me == null) {
                    return reply.put("opcode", "mismatch_chatter");
                }
                JSONObject noti = new JSONObject();
                noti.put("room_id", room.id);
                noti.put("chatter_id", me.chatterId);
                noti.put("leave_code", params.optString("leave_code"));
                noti.put("msg", "A member left the chat.");
                noti.put("ts", Room.now());
                List<Room.Member> told = new ArrayList<Room.Member>(room.members);

                room.removeMember(me);
                muted.remove(me);
                reply.put("entry_count", room.members.size());
                session.send("SC_LEAVE_CHAT_ROOM_ACK", reply.put("opcode", "ok"));

                Room.pushTo(server, told, "SC_LEAVE_CHAT_ROOM_NOTI", noti);
                if (room.type != 2 || room.members.isEmpty()) {
                    rooms.remove(room);
                } else {
                    room.say(server, me, (me.nickName.length() > 0 ? me.nickName : "A member") + " left the chat.",
                            new JSONObject().put("type", "leave_chat_room"));
                }
                return null;
            }
        });

        // The invitee of a 1:1 room reports it, and the room ends for both; the host of a post's
        // group reports one member (target_chatter_id), who is put out of the room. The answer goes
        // first, then those who lose the room are told.
        server.on("SC_BLAME_CHAT_ROOM_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                String roomId = params.optString("room_id");
                String chatterId = params.optString("chatter_id");
                String targetId = params.optString("target_chatter_id");
                JSONObject reply = new JSONObject();
                reply.put("room_id", roomId);
                reply.put("chatter_id", chatterId);

                Room room = rooms.get(roomId);
                Room.Member me = rooms.member(session, roomId, chatterId);
                if (room == null || me == null) {
                    return reply.put("opcode", "mismatch_chatter");
                }
                Room.Member target = targetId.length() > 0 ? room.member(targetId) : null;
                if (targetId.length() > 0) {
                    if (target == null || target == me || !me.inviter) {
                        return reply.put("opcode", "not_allowed");
                    }
                } else if (room.type != 1 || me.inviter) {
                    return reply.put("opcode", "you_are_not_invitee");
                }

                JSONObject report = new JSONObject();
                report.put("room_id", room.id);
                report.put("chatter_id", me.chatterId);
                report.put("target_chatter_id", targetId);
                report.put("blame_code", params.optString("blame_code"));
                report.put("blame_text", params.optString("blame_text"));
                reports.add(report);

                List<Room.Member> told = new ArrayList<Room.Member>();
                if (target != null) {
                    told.add(target);
                    room.removeMember(target);
                    muted.remove(target);
                } else {
                    told.addAll(room.members);
                    rooms.remove(room);
                }
                session.send("SC_BLAME_CHAT_ROOM_ACK", reply.put("opcode", "ok"));

                JSONObject noti = new JSONObject();
                noti.put("room_id", room.id);
                noti.put("chatter_id", me.chatterId);
                noti.put("ts", Room.now());
                Room.pushTo(server, told, "SC_BLAME_CHAT_ROOM_NOTI", noti);
                return null;
            }
        });

        // A group of friends (invite_list {call_name, ipn, email}): the creator hosts it and gets
        // its room_info, each invited user of the service gets the room
        // (SC_CREATE_ANONY_GROUP_CHAT_ROOM_NOTI). A post's room (bbs_post_id) is the board's
        // (AdviceHandlers.Board.openRoom): this one handler serves both, the request being one.
        server.on("SC_CREATE_ANONY_GROUP_CHAT_ROOM_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                JSONArray inviteList = params.optJSONArray("invite_list");
                AdviceHandlers.Board board = AdviceHandlers.board(state);
                String postId = params.optString("bbs_post_id");
                if (session.user == null) {
                    return MainServer.opcode("error");
                } else if (postId.length() > 0) {
                    AdviceHandlers.Post post = board == null ? null : board.posts.get(postId);
                    if (post == null) {
                        return MainServer.opcode("error");
                    }
                    return board.openRoom(session.user, post, params.optString("nick_name"), params.optString("nick_image"));
                } else if (inviteList == null || inviteList.length() == 0) {
                    return MainServer.opcode("error");
                }
                Room room = rooms.create(2);
                room.title = params.optString("group_name");
                room.image = params.optString("group_icon_image");
                Room.Member me = room.enter(rooms.newChatterId(), session.user, true, params.optString("nick_name"),
                        params.optString("nick_image"));
                List<Room.Member> invited = addFriends(state, room, inviteList);
                for (Room.Member member : invited) {
                    pushRoom(server, room, member, "SC_CREATE_ANONY_GROUP_CHAT_ROOM_NOTI", "You were invited to a group chat.");
                }
                return created(room, me);
            }
        });

        // The user's contacts who were sent an anonymous message they can't read yet (they don't
        // use the service, and the invitation is still running), as DiscoverData: anony_contact
        // holds the time-out of each such message and the last one.
        server.on("SC_UNREAD_FRIENDS_REQ", new UserHandler() {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
                JSONArray list = new JSONArray();
                for (JSONObject contact : ContactHandlers.friendsOf(state, user)) {
                    JSONArray times = new JSONArray();
                    long last = 0;
                    for (Room room : rooms.of(user)) {
                        long timeOut = room.inviteTime + room.timeOutPeriod;
                        Room.Member invitee = invitee(room);
                        if (room.type == 1 && "new".equals(room.status) && room.memberOf(user).inviter
                                && isContact(contact, room.inviteeIpnEmail) && invitee != null && invitee.user == null
                                && timeOut > Room.now()) {
                            times.put(new JSONObject().put("time", timeOut));
                            last = Math.max(last, timeOut);
                        }
                    }
                    if (times.length() == 0) {
                        continue;
                    }
                    JSONObject anonyContact = new JSONObject();
                    anonyContact.put("contact_count", times.length());
                    anonyContact.put("last_time", last);
                    anonyContact.put("full_list", times);

                    JSONObject friend = new JSONObject();
                    friend.put("sindex", contact.optString("sindex"));
                    friend.put("cindex", contact.optString("cindex"));
                    friend.put("call_name", contact.optString("call_name"));
                    friend.put("some_id", contact.optString("some_id"));
                    friend.put("primary_pn", new JSONObject().put("ipn", contact.optString("ipn")));
                    friend.put("primary_email", new JSONObject().put("email", contact.optString("email")));
                    friend.put("anony_contact", anonyContact);
                    list.put(friend);
                }
                JSONObject reply = MainServer.opcode("ok");
                reply.put("list", list);
                return reply;
            }
        });

        // No mail or SMS can go out from here: each invitation is kept.
        server.on("SC_INVITE_UNREAD_FRIENDS_REQ", new UserHandler() {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
                JSONArray targets = params.optJSONArray("targets");
                for (int i = 0; targets != null && i < targets.length(); i++) {
                    JSONObject target = targets.getJSONObject(i);
                    JSONObject invitation = new JSONObject();
                    invitation.put("from", user.mid);
                    invitation.put("call_name", target.optString("call_name"));
                    invitation.put("ipn", target.optString("ipn"));
                    invitation.put("email", target.optString("email"));
                    invitations.add(invitation);
                }
                return MainServer.opcode("ok");
            }
        });
    }

    /**
     * The ACK of a new group room to its host (SC_CREATE_ANONY_GROUP_CHAT_ROOM, also a post's room:
     * AdviceHandlers.Board.openRoom).
     */
    static JSONObject created(Room room, Room.Member host) throws Exception {
        JSONObject reply = MainServer.opcode("invitation_sent_and_group_chat_room_created");
        reply.put("chatter_id", host.chatterId);
        reply.put("room_id", room.id);
        reply.put("room_info", room.info(host));
        return reply;
    }

    /**
     * After a change in a room: tells every member, the author too, who changed what (the NOTI of
     * that name) and answers the author's request.
     */
    private static JSONObject changed(MainServer server, Room room, Room.Member from, JSONObject changes, String notiName)
            throws Exception {
        JSONObject noti = new JSONObject();
        noti.put("room_id", room.id);
        noti.put("chatter_id", from.chatterId);
        noti.put("change_list", changes);
        noti.put("ts", Room.now());
        room.push(server, notiName, noti);

        JSONObject reply = MainServer.opcode("ok");
        reply.put("room_id", room.id);
        reply.put("chatter_id", from.chatterId);
        reply.put("change_list", changes);
        return reply;
    }

    /**
     * Adds each friend of the list who is not in the room yet (a user of the service by number;
     * someone else as a member with no user). Returns the new members.
     */
    private static List<Room.Member> addFriends(ServerState state, Room room, JSONArray list) throws Exception {
        List<Room.Member> added = new ArrayList<Room.Member>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject friend = list.getJSONObject(i);
            User user = state.usersByIpn.get(friend.optString("ipn"));
            if (user != null && room.memberOf(user) != null) {
                continue;
            }
            added.add(room.addMember(state.rooms.newChatterId(), user, false));
        }
        return added;
    }

    /** Sends a new member its room_info in a NOTI (a member with no user gets nothing). */
    private static void pushRoom(MainServer server, Room room, Room.Member member, String name, String msg) throws Exception {
        if (member.user == null) {
            return;
        }
        JSONObject noti = new JSONObject();
        noti.put("room_id", room.id);
        noti.put("chatter_id", member.chatterId);
        noti.put("room_title", room.title);
        noti.put("room_type", String.valueOf(room.type));
        noti.put("force_display_text", 1);
        noti.put("msg", msg);
        noti.put("ts", Room.now());
        noti.put("room_info", room.info(member));
        server.push(member.user.mid, name, noti);
    }

    /** The invitee of a 1:1 room. */
    private static Room.Member invitee(Room room) {
        for (Room.Member m : room.members) {
            if (!m.inviter) {
                return m;
            }
        }
        return null;
    }

    /** Whether the number or e-mail is the contact's. */
    private static boolean isContact(JSONObject contact, String ipnOrEmail) {
        return ipnOrEmail != null && ipnOrEmail.length() > 0
                && (ipnOrEmail.equals(contact.optString("ipn")) || ipnOrEmail.equals(contact.optString("email")));
    }
}
