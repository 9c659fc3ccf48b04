// Stand-in for the app's main server (see MainServer): one chat room, its members and its messages.
package com.calnotro.mobile.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat room as the server keeps it (see Rooms for how areas create and find rooms).
 * type: 0 system notices, 1 one-to-one (anonymous invitation), 2 group.
 * status (1:1 rooms): "new" (invited) -> "invite_accepted" (SC_ACCEPT_CHAT) -> "chat_stayed" (SC_STAY_CHAT_ROOM).
 * Each member has its own chatter_id in the room; the client keys the room by room_id and its own chatter_id.
 * Message i (1-based index) is messages.get(i - 1), in the form of SC_NEW_CHAT_MSG_NOTI: {msg_index, msg{...}}.
 */
public class Room {
    /** The name an invitee sees for an inviter who has set no nickname. */
    public static final String ANONYMOUS_NAME = "Anonymous";

    public final String id;
    public final int type;
    public int secondType;
    public String status = "new";
    public String title;
    public String image;
    public long membersChangeTime;

    // 1:1 invitation (seen by both sides; invitee_ipn_email only by the inviter)
    public String inviterRelation;
    public String inviteeCallName;
    public String inviteeIpnEmail;
    public String inviteMsg;
    public String inviteMsgType;
    public long inviteTime;
    public long timeOutPeriod;

    public final List<Member> members = new ArrayList<Member>();
    public final List<JSONObject> messages = new ArrayList<JSONObject>();

    public static class Member {
        public final String chatterId;
        /** Null for an invitee the server has no user for (not registered). */
        public final User user;
        public boolean inviter;
        public String nickName = "";
        public String nickImage = "";
        public int enterFlag;
        public long enterTime;
        public int readIndex;
        public long readTime;

        Member(String chatterId, User user) {
            this.chatterId = chatterId;
            this.user = user;
        }
    }

    Room(String id, int type) {
        this.id = id;
        this.type = type;
        membersChangeTime = now();
    }

    /** Server time, in seconds (the client's TimeUtils unit). */
    public static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    public Member addMember(String chatterId, User user, boolean inviter) {
        Member member = new Member(chatterId, user);
        member.inviter = inviter;
        members.add(member);
        membersChangeTime = now();
        return member;
    }

    /** Adds a member who is in the room from now on, under its nickname and picture. */
    public Member enter(String chatterId, User user, boolean inviter, String nickName, String nickImage) {
        Member member = addMember(chatterId, user, inviter);
        member.nickName = nickName;
        member.nickImage = nickImage;
        member.enterFlag = 1;
        member.enterTime = now();
        return member;
    }

    public void removeMember(Member member) {
        members.remove(member);
        membersChangeTime = now();
    }

    public Member member(String chatterId) {
        for (Member m : members) {
            if (m.chatterId.equals(chatterId)) {
                return m;
            }
        }
        return null;
    }

    public Member memberOf(User user) {
        for (Member m : members) {
            if (m.user != null && user != null && m.user.mid != null && m.user.mid.equals(user.mid)) {
                return m;
            }
        }
        return null;
    }

    public int lastIndex() {
        return messages.size();
    }

    /** The last message's msg object, or null. */
    public JSONObject latestMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).optJSONObject("msg");
    }

    /** The room as one member sees it: the room_info of the room NOTIs/ACKs (RoomData's keys). */
    public JSONObject info(Member me) throws Exception {
        JSONObject json = new JSONObject();
        json.put("room_id", id);
        json.put("room_type", type);
        json.put("room_second_type", secondType);
        json.put("room_status", status);
        json.put("chatter_id", me.chatterId);
        json.put("is_inviter", me.inviter ? 1 : 0);
        json.put("enter_flag", me.enterFlag);
        json.put("enter_time", me.enterTime);
        json.put("last_read_msg_index", me.readIndex);
        json.put("last_read_msg_time", me.readTime);
        json.put("members_change_time", membersChangeTime);
        json.put("member_count", members.size());
        if (title != null) {
            json.put("room_title", title);
        }
        if (image != null) {
            json.put("room_image", image);
        }
        if (type == 1) {
            json.put("inviter_call_name", inviterCallName());
            json.put("inviter_relation", inviterRelation);
            json.put("invitee_call_name", inviteeCallName);
            if (me.inviter) {
                json.put("invitee_ipn_email", inviteeIpnEmail);
            }
            json.put("invite_msg", inviteMsg);
            json.put("invite_msg_type", inviteMsgType);
            json.put("invite_time", inviteTime);
            json.put("time_out_period", timeOutPeriod);
            json.put("invite_time_out", inviteTime + timeOutPeriod);
        } else {
            json.put("members", memberList());
        }
        return json;
    }

    /** The inviter as the invitee sees it: its nickname where one is set, else ANONYMOUS_NAME. */
    public String inviterCallName() {
        for (Member m : members) {
            if (m.inviter && m.user != null && m.user.nickName != null && m.user.nickName.length() > 0) {
                return m.user.nickName;
            }
        }
        return ANONYMOUS_NAME;
    }

    /** The members' chatter ids, nicknames and pictures (room_info's members, GroupMemberData). */
    public JSONArray memberList() throws Exception {
        JSONArray list = new JSONArray();
        for (Member m : members) {
            JSONObject member = new JSONObject();
            member.put("chatter_id", m.chatterId);
            member.put("nick_name", m.nickName);
            member.put("nick_image", m.nickImage);
            list.put(member);
        }
        return list;
    }

    /**
     * Stores a message under the next index and sends it (SC_NEW_CHAT_MSG_NOTI) to every member,
     * the author too. systemMsg is null for what a member says. Returns the message's index.
     */
    public int say(MainServer server, Member from, String text, JSONObject systemMsg) throws Exception {
        JSONObject msg = new JSONObject();
        msg.put("room_id", id);
        msg.put("room_type", String.valueOf(type));
        msg.put("chatter_id", from.chatterId);
        msg.put("disp_name", from.nickName);
        msg.put("profile_image", from.nickImage);
        msg.put("ts", now());
        msg.put("msg", text);
        if (systemMsg != null) {
            msg.put("system_msg", systemMsg);
        }
        JSONObject entry = new JSONObject();
        entry.put("msg_index", messages.size() + 1);
        entry.put("msg", msg);
        messages.add(entry);

        push(server, "SC_NEW_CHAT_MSG_NOTI", entry);
        return messages.size();
    }

    /** Sends one packet to the sessions of every member. */
    public void push(MainServer server, String name, JSONObject json) {
        pushTo(server, members, name, json);
    }

    /** Sends one packet to the sessions of each of the members who uses the service. */
    public static void pushTo(MainServer server, List<Member> members, String name, JSONObject json) {
        for (Member m : members) {
            if (m.user != null && m.user.mid != null) {
                server.push(m.user.mid, name, json);
            }
        }
    }
}
