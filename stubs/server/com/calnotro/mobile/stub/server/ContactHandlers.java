// Stand-in for the app's main server (see MainServer): the contacts area (SP_UPLOAD_CONTACT_LIST,
// SP_GET_CONTACT_LIST, SB_GET_CONTACT, SB_GET_PROFILE, SC_ANONYMOUS_CONTACT_TO_REAL_NAME,
// SC_BLOCK_ANONY_CONTACTS). A user's contacts are User.contacts, one JSON entry a contact
// (sindex, cindex, call_name, ipn, email, extra_pns, extra_emails, some_id, private_flag,
// favorite_flag, block_flag, update_time), each with the server index the server gave it.
package com.calnotro.mobile.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ContactHandlers implements HandlerArea {
    /** Seconds an anonymous invitation waits for the invitee (the room list counts it down). */
    static final long INVITE_TIME_OUT = 24 * 3600;

    @Override
    public void register(final MainServer server) {
        final ServerState state = server.state;

        // Each entry of pn_list by its cmd; op_results gives back {cmd, cindex, sindex} of each.
        server.on("SP_UPLOAD_CONTACT_LIST_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                if (session.user == null) {
                    return MainServer.opcode("you_have_not_verified_phone_number");
                }
                User user = session.user;
                JSONArray list = params.optJSONArray("pn_list");
                JSONArray results = new JSONArray();
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    String cmd = item.optString("cmd");
                    JSONObject contact = find(user, item, "add".equals(cmd));
                    if ("add".equals(cmd)) {
                        if (contact == null) {
                            contact = new JSONObject();
                            contact.put("sindex", state.newId());
                            contact.put("update_time", Room.now());
                            user.contacts.add(contact);
                        }
                        fill(contact, item);
                    } else if ("modify".equals(cmd)) {
                        if (contact != null) {
                            fill(contact, item);
                        }
                    } else if ("del".equals(cmd)) {
                        if (contact != null) {
                            user.contacts.remove(contact);
                        }
                    } else if ("favorite".equals(cmd) || "block".equals(cmd)) {
                        if (contact != null) {
                            String flag = cmd + "_flag";
                            contact.put(flag, item.optInt(flag));
                        }
                    }
                    JSONObject result = new JSONObject();
                    result.put("cmd", cmd);
                    result.put("cindex", item.opt("cindex"));
                    result.put("sindex", contact != null ? contact.getString("sindex") : "-1");
                    results.put(result);
                }
                JSONObject reply = MainServer.opcode("ok");
                reply.put("op_results", results);
                return reply;
            }
        });

        // The user's contacts as FriendData JSON texts; a number that belongs to a user of the
        // service carries that user's mid (primary_pn.m_id_62bin) and nickname.
        server.on("SP_GET_CONTACT_LIST_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                if (session.user == null) {
                    return MainServer.opcode("wrong_temp_session_id");
                }
                JSONArray list = new JSONArray();
                for (JSONObject contact : session.user.contacts) {
                    list.put(friendData(state, contact).toString());
                }
                JSONObject reply = MainServer.opcode("ok");
                reply.put("pn_list", list);
                return reply;
            }
        });

        server.on("SB_GET_CONTACT_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                User user = userOfSomeId(state, params.optString("some_id"));
                if (user == null) {
                    return MainServer.opcode("id_does_not_exist_for_now");
                }
                JSONObject reply = MainServer.opcode("id_exist_for_now");
                reply.put("nick_name", user.nickName == null ? "" : user.nickName);
                return reply;
            }
        });

        // The target's vote game profile (VoteHandlers.imageGame).
        server.on("SB_GET_PROFILE_REQ", new UserHandler() {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
                JSONObject reply = MainServer.opcode("ok");
                reply.put("image_game", VoteHandlers.imageGame(state, user, params.optString("target_ipn_email")));
                return reply;
            }
        });

        // An anonymous 1:1 room to a contact (ipn or email), an account id or the author of a post
        // or reply (its temp id). The inviter gets its room_info in the ACK, the invitee (when it is
        // a user of the service) the NOTI, and the message is the room's first.
        server.on("SC_ANONYMOUS_CONTACT_TO_REAL_NAME_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                if (session.user == null) {
                    return MainServer.opcode("error");
                }
                String ipn = params.optString("target_ipn");
                String email = params.optString("target_email");
                String someId = params.optString("target_some_id");
                String bbsId = params.optString("target_bbs_id");

                User target = null;
                String inviteeIpnEmail;
                int secondType;
                if (someId.length() > 0) {
                    target = userOfSomeId(state, someId);
                    inviteeIpnEmail = someId;
                    secondType = 2;
                } else if (bbsId.length() > 0) {
                    AdviceHandlers.Board board = AdviceHandlers.board(state);
                    target = board == null ? null : board.userOfTempId(bbsId);
                    inviteeIpnEmail = bbsId;
                    secondType = 4;
                } else {
                    if (ipn.length() > 0) {
                        target = state.usersByIpn.get(ipn);
                    }
                    inviteeIpnEmail = ipn.length() > 0 ? ipn : email;
                    secondType = 1;
                }
                if (inviteeIpnEmail.length() == 0 || (secondType != 1 && target == null)
                        || (target != null && target.mid.equals(session.user.mid))) {
                    return MainServer.opcode("cannot_create_secret_talk_room");
                }

                Room room = state.rooms.create(1);
                room.secondType = secondType;
                room.inviterRelation = params.optString("inviter_relation");
                room.inviteeCallName = params.optString("invitee_call_name");
                room.inviteeIpnEmail = inviteeIpnEmail;
                room.inviteMsg = params.optString("invite_msg");
                room.inviteMsgType = params.optString("invite_msg_type");
                room.inviteTime = Room.now();
                room.timeOutPeriod = INVITE_TIME_OUT;
                Room.Member inviter = room.addMember(state.rooms.newChatterId(), session.user, true);
                Room.Member invitee = room.addMember(state.rooms.newChatterId(), target, false);

                JSONObject chatter = new JSONObject();
                chatter.put("chatter_id", inviter.chatterId);
                chatter.put("room_info", room.info(inviter));
                JSONObject reply = MainServer.opcode("invitation_sent_and_secret_talk_room_created");
                reply.put("room_chatters", new JSONArray().put(chatter));
                session.send("SC_ANONYMOUS_CONTACT_TO_REAL_NAME_ACK", reply);

                if (target != null) {
                    JSONObject noti = new JSONObject();
                    noti.put("room_id", room.id);
                    noti.put("chatter_id", invitee.chatterId);
                    noti.put("msg", "You have a new anonymous message.");
                    noti.put("ts", room.inviteTime);
                    noti.put("room_info", room.info(invitee));
                    noti.put("inviter_relation", room.inviterRelation);
                    noti.put("invitee_call_name", room.inviteeCallName);
                    noti.put("invite_time", room.inviteTime);
                    noti.put("invite_time_out_period", room.timeOutPeriod);
                    noti.put("invite_time_out", room.inviteTime + room.timeOutPeriod);
                    server.push(target.mid, "SC_ANONYMOUS_CONTACT_TO_REAL_NAME_NOTI", noti);
                } else {
                    // The invitee doesn't use the service: the inviter's unread friends change (SC_UNREAD_FRIENDS).
                    server.push(session.user.mid, "SC_DELEGATE_CONTACT_NOTI", new JSONObject().put("ts", Room.now()));
                }
                if (room.inviteMsg.length() > 0) {
                    room.say(server, inviter, room.inviteMsg, new JSONObject().put("type", "invite_1to1_chat_room"));
                }
                return null;
            }
        });

        // cmd "set" with unblock_anony_contact 1 lifts every block of the user; block is the
        // number of contacts still blocked.
        server.on("SC_BLOCK_ANONY_CONTACTS_REQ", new UserHandler() {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
                if ("set".equals(params.optString("cmd")) && params.optInt("unblock_anony_contact") == 1) {
                    for (JSONObject contact : user.contacts) {
                        contact.put("block_flag", 0);
                    }
                }
                int blocked = 0;
                for (JSONObject contact : user.contacts) {
                    blocked += contact.optInt("block_flag");
                }
                JSONObject reply = MainServer.opcode("ok");
                reply.put("block", blocked);
                return reply;
            }
        });
    }

    /** The user's friends (contacts with a number or an e-mail, not blocked): call_name, ipn, email. */
    public static List<JSONObject> friendsOf(ServerState state, User user) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject contact : user.contacts) {
            if (contact.optInt("block_flag") == 0
                    && (contact.optString("ipn").length() > 0 || contact.optString("email").length() > 0)) {
                list.add(contact);
            }
        }
        return list;
    }

    /** The user whose account id this is, or null. */
    public static User userOfSomeId(ServerState state, String someId) {
        if (someId == null || someId.length() == 0) {
            return null;
        }
        for (User user : state.usersByMid.values()) {
            if (someId.equals(user.someId)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The user's contact an upload entry means: by its sindex; for an add, by the same account id,
     * number or e-mail; else by the address book's cindex.
     */
    private static JSONObject find(User user, JSONObject item, boolean isAdd) {
        String sindex = item.optString("sindex");
        String cindex = item.optString("cindex");
        for (JSONObject contact : user.contacts) {
            if (sindex.length() > 0 && !"-1".equals(sindex)) {
                if (sindex.equals(contact.optString("sindex"))) {
                    return contact;
                }
            } else if (isAdd && same(item.optString("some_id"), contact.optString("some_id"))) {
                return contact;
            } else if (isAdd && item.optString("some_id").length() == 0 && (same(item.optString("pn"), contact.optString("ipn"))
                    || (item.optString("pn").length() == 0 && same(item.optString("email"), contact.optString("email"))))) {
                return contact;
            } else if (!"-1".equals(cindex) && same(cindex, contact.optString("cindex"))) {
                return contact;
            }
        }
        return null;
    }

    private static boolean same(String a, String b) {
        return a.length() > 0 && a.equals(b);
    }

    private static void fill(JSONObject contact, JSONObject item) throws Exception {
        // An entry added by hand (cindex -1) keeps the address book's index of the contact it matched.
        if (!"-1".equals(item.optString("cindex")) || !contact.has("cindex")) {
            contact.put("cindex", item.optString("cindex"));
        }
        contact.put("call_name", item.optString("name"));
        contact.put("ipn", item.optString("pn"));
        contact.put("email", item.optString("email"));
        contact.put("extra_pns", item.has("extra_pns") ? item.getJSONArray("extra_pns") : new JSONArray());
        contact.put("extra_emails", item.has("extra_emails") ? item.getJSONArray("extra_emails") : new JSONArray());
        contact.put("some_id", item.optString("some_id"));
        contact.put("private_flag", item.optInt("private_flag"));
        contact.put("favorite_flag", item.optInt("favorite_flag", contact.optInt("favorite_flag")));
        contact.put("block_flag", item.optInt("block_flag", contact.optInt("block_flag")));
    }

    /** One contact as the client's FriendData. */
    private static JSONObject friendData(ServerState state, JSONObject contact) throws Exception {
        String ipn = contact.optString("ipn");
        String someId = contact.optString("some_id");
        User user = someId.length() > 0 ? userOfSomeId(state, someId) : (ipn.length() > 0 ? state.usersByIpn.get(ipn) : null);

        JSONObject primaryPn = new JSONObject();
        primaryPn.put("pn", ipn);
        primaryPn.put("ipn", ipn);
        primaryPn.put("int_pn", ipn.length() > 0 ? 1 : 0);
        primaryPn.put("m_id_62bin", user != null && someId.length() == 0 ? user.mid : "");
        JSONObject primaryEmail = new JSONObject();
        primaryEmail.put("email", contact.optString("email"));

        JSONObject data = new JSONObject();
        data.put("sindex", contact.getString("sindex"));
        data.put("cindex", contact.optString("cindex"));
        data.put("call_name", contact.optString("call_name"));
        data.put("display_name", contact.optString("call_name"));
        data.put("nick_name", user != null && user.nickName != null ? user.nickName : "");
        data.put("some_id", someId);
        data.put("someid_flag", someId.length() > 0 ? 1 : 0);
        data.put("private_flag", contact.optInt("private_flag"));
        data.put("favorite_flag", contact.optInt("favorite_flag"));
        data.put("block_flag", contact.optInt("block_flag"));
        data.put("update_time", contact.optLong("update_time"));
        data.put("primary_pn", primaryPn);
        data.put("primary_email", primaryEmail);
        data.put("extra_pns", contact.getJSONArray("extra_pns"));
        data.put("extra_emails", contact.getJSONArray("extra_emails"));
        return data;
    }
}
