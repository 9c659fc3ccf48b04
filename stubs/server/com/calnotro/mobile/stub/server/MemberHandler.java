// Stand-in for the app's main server (see MainServer): one request of a member of a chat room.
package com.calnotro.mobile.stub.server;

import org.json.JSONObject;

/**
 * The request names a room and the session user's chatter in it (room_id, chatter_id): a room that
 * doesn't exist is answered no_such_room, a chatter that is not the session's user mismatch_chatter;
 * else handle(session, params, room, me) answers, as Handler.handle does.
 */
public abstract class MemberHandler implements Handler {
    private final Rooms mRooms;

    public MemberHandler(Rooms rooms) {
        mRooms = rooms;
    }

    @Override
    public JSONObject handle(Session session, JSONObject params) throws Exception {
        String roomId = params.optString("room_id");
        Room room = mRooms.get(roomId);
        Room.Member me = mRooms.member(session, roomId, params.optString("chatter_id"));
        if (room == null) {
            return MainServer.opcode("no_such_room");
        } else if (me == null) {
            return MainServer.opcode("mismatch_chatter");
        }
        return handle(session, params, room, me);
    }

    protected abstract JSONObject handle(Session session, JSONObject params, Room room, Room.Member me) throws Exception;
}
