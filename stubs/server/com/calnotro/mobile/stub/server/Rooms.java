// Stand-in for the app's main server (see MainServer): the chat rooms, shared by every area.
package com.calnotro.mobile.stub.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All rooms, kept in ServerState.rooms. An area that makes a room (an anonymous 1:1 invitation, a
 * group from a post, an invite) calls create(type), fills the Room's fields, adds its members with
 * room.addMember(newChatterId(), user, isInviter), posts the first message with room.say(...) and
 * sends each member its room.info(member) as room_info. ChatHandlers serves the rooms afterwards.
 */
public class Rooms {
    private final ServerState mState;
    private final Map<String, Room> mRooms = new ConcurrentHashMap<String, Room>();

    public Rooms(ServerState state) {
        mState = state;
    }

    public Room create(int type) {
        Room room = new Room(mState.newId(), type);
        mRooms.put(room.id, room);
        return room;
    }

    /** A room under a given id: a post's group room has the post's uid (AdviceHandlers). */
    public Room create(int type, String id) {
        Room room = new Room(id, type);
        mRooms.put(room.id, room);
        return room;
    }

    public String newChatterId() {
        return mState.newId();
    }

    public Room get(String roomId) {
        return roomId == null ? null : mRooms.get(roomId);
    }

    public void remove(Room room) {
        mRooms.remove(room.id);
    }

    /** The rooms the user is a member of. */
    public List<Room> of(User user) {
        List<Room> list = new ArrayList<Room>();
        for (Room room : mRooms.values()) {
            if (room.memberOf(user) != null) {
                list.add(room);
            }
        }
        return list;
    }

    /** The member behind a request's room_id and chatter_id, or null if it is not the session's user. */
    public Room.Member member(Session session, String roomId, String chatterId) {
        Room room = get(roomId);
        if (room == null || session.user == null) {
            return null;
        }
        Room.Member member = room.member(chatterId);
        if (member == null || member != room.memberOf(session.user)) {
            return null;
        }
        return member;
    }
}
