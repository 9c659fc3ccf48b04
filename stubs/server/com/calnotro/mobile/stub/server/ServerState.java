// Stand-in for the app's main server (see MainServer): everything the server keeps while it runs.
package com.calnotro.mobile.stub.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared state, in memory only. Areas may add their own collections here (rooms, posts, ...).
 */
public class ServerState {
    /** hex(authId) -> shared DH key, from the key exchange. */
    public final Map<String, byte[]> authKeys = new ConcurrentHashMap<String, byte[]>();
    public final Map<String, User> usersByMid = new ConcurrentHashMap<String, User>();
    public final Map<String, User> usersByIpn = new ConcurrentHashMap<String, User>();
    /** Connected sessions. */
    public final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    /** Keys merged into every SB_LOGIN_ACK: a run that wants a restriction, maintenance, popup or client_version puts it here. */
    public final JSONObject loginExtra = new JSONObject();
    /** The chat rooms (Rooms, Room), shared by the chats, contacts and advice areas. */
    public final Rooms rooms = new Rooms(this);

    /** Where SB_LOGIN_ACK.server_info points the picture uploads. */
    public String pictureHost = "127.0.0.1";
    public int picturePort;

    private final AtomicLong mNextId = new AtomicLong(System.currentTimeMillis() / 1000L * 1000L);

    /** A new unique numeric id, as a String (mids, room ids, ...). */
    public String newId() {
        return String.valueOf(mNextId.incrementAndGet());
    }

    public void addUser(User user) {
        if (user.mid != null && user.mid.length() > 0) {
            usersByMid.put(user.mid, user);
        }
        if (user.ipn != null && user.ipn.length() > 0) {
            usersByIpn.put(user.ipn, user);
        }
    }

    /** The logged-in sessions of one user. */
    public List<Session> sessionsOf(String mid) {
        List<Session> list = new ArrayList<Session>();
        for (Session s : sessions) {
            if (s.user != null && s.user.mid != null && s.user.mid.equals(mid)) {
                list.add(s);
            }
        }
        return list;
    }

    public Session sessionByTempId(String tempSessionId) {
        if (tempSessionId == null || tempSessionId.length() == 0) {
            return null;
        }
        for (Session s : sessions) {
            if (tempSessionId.equals(s.tempSessionId)) {
                return s;
            }
        }
        return null;
    }
}
