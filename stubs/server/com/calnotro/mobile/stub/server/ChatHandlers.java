// Stand-in for the app's main server (see MainServer): the chat rooms' requests (room list, message
// indexes, accepting an invitation, entering, history, saying, read marks, staying), on the rooms
// of ServerState.rooms (Rooms, Room).
package com.calnotro.mobile.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatHandlers implements HandlerArea {

    @Override
    public void register(final MainServer server) {
        final Rooms rooms = server.state.rooms;

        // Every room of the user, as the user sees it, with its latest message and unread count.
        server.on("SC_LIST_CHAT_ROOMS_REQ", new UserHandler() {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
                JSONArray list = new JSONArray();
                for (Room room : rooms.of(user)) {
                    Room.Member me = room.memberOf(user);
                    JSONObject info = room.info(me);
                    JSONObject latest = room.latestMessage();
                    if (latest != null) {
                        info.put("latest_message", latest);
                    }
                    info.put("new_message_count", Math.max(0, room.lastIndex() - me.readIndex));
                    list.put(info);
                }
                JSONObject reply = MainServer.opcode("ok");
                reply.put("room_list", list);
                return reply;
            }
        });

        // Answered by its NOTI: the last message index and the user's read index of each room.
        server.on("SC_GET_CHAT_ROOMS_MSG_INDEX_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                JSONArray lastList = new JSONArray();
                JSONArray readList = new JSONArray();
                if (session.user != null) {
                    for (Room room : rooms.of(session.user)) {
                        Room.Member me = room.memberOf(session.user);
                        lastList.put(new JSONObject().put("room_id", room.id).put("index", room.lastIndex()));
                        readList.put(new JSONObject().put("room_id", room.id).put("index", me.readIndex));
                    }
                }
                JSONObject noti = MainServer.opcode("ok");
                noti.put("last_msg_list", lastList);
                noti.put("check_read_list", readList);
                session.send("SC_GET_CHAT_ROOMS_MSG_INDEX_NOTI", noti);
                return null;
            }
        });

        // The invitee of a 1:1 room accepts (0) or blocks (any other value); the inviter is told.
        server.on("SC_ACCEPT_CHAT_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                String roomId = params.optString("room_id");
                String chatterId = params.optString("chatter_id");
                int acceptOrBlock = params.optInt("accept_or_block");
                JSONObject reply = new JSONObject();
                reply.put("room_id", roomId);
                reply.put("chatter_id", chatterId);
                reply.put("accept_or_block", acceptOrBlock);

                Room room = rooms.get(roomId);
                Room.Member me = rooms.member(session, roomId, chatterId);
                if (room == null) {
                    return reply.put("opcode", "no_such_room");
                } else if (me == null) {
                    return reply.put("opcode", "mismatch_chatter");
                } else if (room.type != 1 || me.inviter) {
                    return reply.put("opcode", "denied");
                } else if (!"new".equals(room.status)) {
                    return reply.put("opcode", "already_in_room");
                }

                JSONObject noti = new JSONObject();
                noti.put("room_id", room.id);
                noti.put("chatter_id", me.chatterId);
                noti.put("accept_or_block", acceptOrBlock);
                noti.put("ts", Room.now());
                if (acceptOrBlock == 0) {
                    room.status = "invite_accepted";
                    room.inviteTime = Room.now();
                    me.enterFlag = 1;
                    me.enterTime = Room.now();
                    noti.put("msg", "Your message was read and the chat was accepted.");
                    pushToInviter(server, room, "SC_ACCEPT_CHAT_NOTI", noti);
                    room.say(server, me, "The chat was accepted.", new JSONObject().put("type", "accept_chat_room"));
                    return reply.put("opcode", "enter_ok");
                }

                noti.put("msg", "Your chat request was declined.");
                rooms.remove(room);
                pushToInviter(server, room, "SC_ACCEPT_CHAT_NOTI", noti);
                return reply.put("opcode", "ok");
            }
        });

        // Entering a group room (a post's room, an invitation); someone already in it gets
        // already_entered_room, with new nick values taken.
        server.on("SC_ENTER_CHAT_ROOM_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                Room room = rooms.get(params.optString("room_id"));
                if (room == null) {
                    return MainServer.opcode("no_such_room");
                } else if (session.user == null) {
                    return MainServer.opcode("denied");
                }

                String opcode;
                Room.Member me = room.memberOf(session.user);
                if (me != null) {
                    opcode = "already_entered_room";
                    if (params.has("nick_name")) {
                        me.nickName = params.optString("nick_name");
                    }
                    if (params.has("nick_image")) {
                        me.nickImage = params.optString("nick_image");
                    }
                } else if (room.type != 2) {
                    return MainServer.opcode("denied");
                } else {
                    opcode = "ok";
                    me = room.enter(rooms.newChatterId(), session.user, false, params.optString("nick_name"),
                            params.optString("nick_image"));

                    JSONObject noti = new JSONObject();
                    noti.put("room_id", room.id);
                    noti.put("chatter_id", me.chatterId);
                    noti.put("disp_name", me.nickName);
                    noti.put("profile_image", me.nickImage);
                    noti.put("ts", me.enterTime);
                    room.push(server, "SC_ENTER_CHAT_ROOM_NOTI", noti);
                    room.say(server, me, me.nickName + " joined the chat.", new JSONObject().put("type", "enter_chat_room"));
                }

                JSONArray members = new JSONArray();
                for (Room.Member m : room.members) {
                    JSONObject member = new JSONObject();
                    member.put("chatter_id", m.chatterId);
                    member.put("summarized_disp_name", m.nickName);
                    member.put("summarized_profile_images", new JSONArray());
                    member.put("host_admin", m.inviter ? 1 : 0);
                    members.put(member);
                }
                JSONObject reply = MainServer.opcode(opcode);
                reply.put("chatter_id", me.chatterId);
                reply.put("room_id", room.id);
                reply.put("last_msg_index", room.lastIndex());
                reply.put("entry_count", room.members.size());
                reply.put("members", members);
                return reply;
            }
        });

        // Messages from_index..to_index (to_index 0: up to the last one).
        server.on("SC_LOAD_CHAT_HISTORY_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                String roomId = params.optString("room_id");
                String chatterId = params.optString("chatter_id");
                JSONObject reply = new JSONObject();
                reply.put("room_id", roomId);
                reply.put("chatter_id", chatterId);

                Room room = rooms.get(roomId);
                if (room == null) {
                    return reply.put("opcode", "no_such_room");
                } else if (rooms.member(session, roomId, chatterId) == null) {
                    return reply.put("opcode", "mismatch_chatter");
                }

                int last = room.lastIndex();
                int from = Math.max(1, params.optInt("from_index"));
                int to = params.optInt("to_index");
                if (to <= 0 || to > last) {
                    to = last;
                }
                JSONArray list = new JSONArray();
                for (int i = from; i <= to; i++) {
                    list.put(room.messages.get(i - 1));
                }
                reply.put("opcode", "ok");
                reply.put("msg_list", list);
                reply.put("last_msg_index", last);
                return reply;
            }
        });

        // Stores the message under the next index and sends it to every member, the author too.
        server.on("SC_SAY_CHAT_ROOM_REQ", new MemberHandler(rooms) {
            @Override
            protected JSONObject handle(Session session, JSONObject params, Room room, Room.Member me) throws Exception {
                int index = room.say(server, me, params.optString("msg"), null);
                JSONObject reply = MainServer.opcode("ok");
                reply.put("msg_index", index);
                return reply;
            }
        });

        // No reply: the reader's read index moves on and the members are told.
        server.on("SC_CHECK_READ_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                Room room = rooms.get(params.optString("room_id"));
                Room.Member me = rooms.member(session, params.optString("room_id"), params.optString("chatter_id"));
                if (room == null || me == null) {
                    return null;
                }
                int index = Math.min(params.optInt("last_read_index"), room.lastIndex());
                if (index > me.readIndex) {
                    me.readIndex = index;
                    me.readTime = Room.now();
                }
                JSONObject noti = new JSONObject();
                noti.put("room_id", room.id);
                noti.put("chatter_id", me.chatterId);
                noti.put("last_read_msg_index", me.readIndex);
                noti.put("time", me.readTime);
                room.push(server, "SC_CHECK_READ_NOTI", noti);
                return null;
            }
        });

        // The invitee of an accepted 1:1 room stays (1): the room becomes chat_stayed and both
        // sides are told; blocking (2) ends the room.
        server.on("SC_STAY_CHAT_ROOM_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                String roomId = params.optString("room_id");
                String chatterId = params.optString("chatter_id");
                int stayOrBlock = params.optInt("stay_or_block");
                JSONObject reply = new JSONObject();
                reply.put("room_id", roomId);
                reply.put("chatter_id", chatterId);
                reply.put("stay_or_block", stayOrBlock);

                Room room = rooms.get(roomId);
                Room.Member me = rooms.member(session, roomId, chatterId);
                if (room == null || me == null || room.type != 1 || me.inviter || "new".equals(room.status)) {
                    return reply.put("result", "you_didnt_enter_room");
                }
                if (stayOrBlock == 2) {
                    rooms.remove(room);
                    return reply.put("result", "block_ok");
                }
                if (stayOrBlock == 1 && !"chat_stayed".equals(room.status)) {
                    room.status = "chat_stayed";
                    JSONObject noti = new JSONObject();
                    noti.put("room_id", room.id);
                    noti.put("chatter_id", me.chatterId);
                    noti.put("stay_or_block", stayOrBlock);
                    noti.put("ts", Room.now());
                    room.push(server, "SC_STAY_CHAT_ROOM_NOTI", noti);
                }
                return reply.put("result", "chat_stayed".equals(room.status) ? "stay_ok" : "you_didnt_enter_room");
            }
        });
    }

    private static void pushToInviter(MainServer server, Room room, String name, JSONObject json) {
        for (Room.Member m : room.members) {
            if (m.inviter && m.user != null) {
                server.push(m.user.mid, name, json);
            }
        }
    }
}
