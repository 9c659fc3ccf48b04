// Stand-in for the app's main server (see MainServer): P2P file sharing in rooms. The server only
// brokers: it gives each user a peer id, announces a shared file to its room, tells the uploader
// who is downloading, and relays the peers' signalling (P2P_TALK) to the owner of to_peer_id; the
// file itself goes between the two apps over their WebRTC data channel.
package com.calnotro.mobile.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class P2PHandlers implements HandlerArea {
    /** A shared file lives this long (seconds), as the client's 24 h checks assume. */
    private static final long SHARE_TIME = 24L * 3600L;

    @Override
    public void register(final MainServer server) {
        final ServerState state = server.state;
        final Rooms rooms = state.rooms;
        // mid -> peer id and back: one peer id a user, kept across logins, so a transfer can go
        // on after either side reconnects.
        final Map<String, String> peerIds = new HashMap<String, String>();
        final Map<String, String> peerOwners = new HashMap<String, String>();
        // uploader peer id + "/" + file_name -> the file's announcement ({room_id, chatter_id,
        // peer_id, file_name, file_size, file_info, thumbnail_image_url, start_time, end_time,
        // allowed_peers}), until the uploader aborts it.
        final Map<String, JSONObject> shares = new HashMap<String, JSONObject>();
        // downloader peer id + "/" + uploader peer id + "/" + file_name -> downloader_chatter_id,
        // from P2P_TRY_DOWNLOAD_FILE until P2P_FINISH_DOWNLOAD_FILE.
        final Map<String, String> downloads = new HashMap<String, String>();

        final PeerIds peers = new PeerIds() {
            @Override
            public String of(User user) {
                String peerId = peerIds.get(user.mid);
                if (peerId == null) {
                    peerId = state.newId();
                    peerIds.put(user.mid, peerId);
                    peerOwners.put(peerId, user.mid);
                }
                return peerId;
            }

            @Override
            public String owner(String peerId) {
                return peerId == null ? null : peerOwners.get(peerId);
            }
        };

        // Shares a file in a room: the members see it as an upload_p2p_file message, and the
        // others also get the NOTI. The same name shared again answers duplicate_file_name.
        server.on("P2P_START_UPLOAD_FILE_REQ", new MemberHandler(rooms) {
            @Override
            protected JSONObject handle(Session session, JSONObject params, Room room, Room.Member me) throws Exception {
                String peerId = peers.of(session.user);
                String fileName = params.optString("file_name");
                String key = peerId + "/" + fileName;
                String opcode = shares.containsKey(key) ? "duplicate_file_name" : "ok";

                long now = Room.now();
                JSONObject file = new JSONObject();
                file.put("room_id", room.id);
                file.put("chatter_id", me.chatterId);
                file.put("peer_id", peerId);
                file.put("file_name", fileName);
                file.put("file_size", params.optLong("file_size"));
                file.put("file_info", params.optString("file_info"));
                file.put("thumbnail_image_url", params.optString("thumbnail_image_url"));
                file.put("start_time", now);
                file.put("end_time", now + SHARE_TIME);
                file.put("allowed_peers", params.has("allowed_peers") ? params.getJSONArray("allowed_peers") : new JSONArray());
                shares.put(key, file);

                JSONObject systemMsg = new JSONObject();
                systemMsg.put("type", "upload_p2p_file");
                systemMsg.put("msg", file);
                room.say(server, me, fileName, systemMsg);

                JSONObject noti = new JSONObject(file.toString());
                noti.put("disp_name", me.nickName);
                noti.put("profile_image", me.nickImage);
                noti.put("msg", "A file was shared: " + fileName);
                noti.put("ts", now);
                pushToOthers(server, room, me, "P2P_START_UPLOAD_FILE_NOTI", noti);

                JSONObject reply = MainServer.opcode(opcode);
                reply.put("peer_id", peerId);
                return reply;
            }
        });

        // A member of the file's room wants it: gets its own peer id, and the uploader is told.
        server.on("P2P_TRY_DOWNLOAD_FILE_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                String roomId = params.optString("uploader_room_id");
                String chatterId = params.optString("downloader_chatter_id");
                String uploaderPeerId = params.optString("uploader_peer_id");
                String fileName = params.optString("file_name");
                Room room = rooms.get(roomId);
                if (room == null) {
                    return MainServer.opcode("no_such_room");
                } else if (rooms.member(session, roomId, chatterId) == null) {
                    return MainServer.opcode("mismatch_chatter");
                }
                JSONObject file = shares.get(uploaderPeerId + "/" + fileName);
                if (file == null || !roomId.equals(file.getString("room_id"))) {
                    return MainServer.opcode("no_such_file");
                }

                String peerId = peers.of(session.user);
                String key = peerId + "/" + uploaderPeerId + "/" + fileName;
                String opcode = downloads.containsKey(key) ? "already_tried_download" : "ok";
                downloads.put(key, chatterId);

                JSONObject noti = downloadNoti(peerId, chatterId, uploaderPeerId, file.getString("chatter_id"), roomId,
                        fileName, "Your file is being downloaded: " + fileName);
                noti.put("try_download_time", Room.now());
                server.push(peers.owner(uploaderPeerId), "P2P_TRY_DOWNLOAD_FILE_NOTI", noti);

                JSONObject reply = MainServer.opcode(opcode);
                reply.put("peer_id", peerId);
                return reply;
            }
        });

        // Signalling between two peers: passed on to the owner of to_peer_id, if it is online.
        server.on("P2P_TALK_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                JSONObject talk = new JSONObject();
                for (String key : new String[] {"from_peer_id", "to_peer_id", "from_room_id", "from_chatter_id", "msg"}) {
                    talk.put(key, params.opt(key));
                }

                String owner = peers.owner(params.optString("to_peer_id"));
                if (owner == null || state.sessionsOf(owner).isEmpty()) {
                    return talk.put("opcode", "peer_is_offline");
                }
                server.push(owner, "P2P_TALK_NOTI", talk);
                return new JSONObject(talk.toString()).put("opcode", "ok");
            }
        });

        // The download ended: done (reason 0) or cancelled/failed (1); the uploader is told.
        server.on("P2P_FINISH_DOWNLOAD_FILE_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                String downloaderPeerId = params.optString("downloader_peer_id");
                String uploaderPeerId = params.optString("uploader_peer_id");
                String fileName = params.optString("file_name");
                if (session.user == null || !downloaderPeerId.equals(peers.of(session.user))) {
                    return MainServer.opcode("mismatch_peer");
                }
                String chatterId = downloads.remove(downloaderPeerId + "/" + uploaderPeerId + "/" + fileName);
                if (chatterId == null) {
                    return MainServer.opcode("no_such_download");
                }

                boolean done = params.optInt("reason") == 0;
                JSONObject noti = downloadNoti(downloaderPeerId, chatterId, uploaderPeerId,
                        params.optString("uploader_chatter_id"), params.optString("uploader_room_id"), fileName,
                        (done ? "Your file was downloaded: " : "A download of your file stopped: ") + fileName);
                server.push(peers.owner(uploaderPeerId), "P2P_FINISH_DOWNLOAD_FILE_NOTI", noti);

                JSONObject reply = MainServer.opcode("ok");
                reply.put("peer_id", downloaderPeerId);
                return reply;
            }
        });

        // The uploader changes a shared file's state (the file page's cancel sends "abort"); the
        // room's other members are told.
        server.on("P2P_UPDATE_FILE_TRANSFER_STATE_REQ", new MemberHandler(rooms) {
            @Override
            protected JSONObject handle(Session session, JSONObject params, Room room, Room.Member me) throws Exception {
                String newState = params.optString("new_state");
                String uploadName = params.optString("upload_file_name");
                String downloadName = params.optString("download_file_name");
                String key = params.optString("peer_id") + "/" + uploadName;
                if (uploadName.length() > 0 && (!shares.containsKey(key) || !params.optString("peer_id").equals(peers.of(session.user)))) {
                    return MainServer.opcode("no_such_file");
                }

                JSONObject reply = MainServer.opcode("ok");
                JSONObject noti = new JSONObject();
                if (uploadName.length() > 0) {
                    if ("abort".equals(newState)) {
                        shares.remove(key);
                    }
                    reply.put("upload_state", new JSONObject().put("file_name", uploadName).put("state", newState));
                    noti.put("upload_file_name", uploadName);
                    noti.put("upload_file_new_state", newState);
                }
                if (downloadName.length() > 0) {
                    reply.put("download_state", new JSONObject().put("file_name", downloadName).put("state", newState));
                    noti.put("download_file_name", downloadName);
                    noti.put("download_file_new_state", newState);
                }
                noti.put("room_id", room.id);
                noti.put("chatter_id", me.chatterId);
                noti.put("ts", Room.now());
                pushToOthers(server, room, me, "P2P_UPDATE_FILE_TRANSFER_STATE_NOTI", noti);
                return reply;
            }
        });
    }

    private interface PeerIds {
        String of(User user);

        String owner(String peerId);
    }

    /**
     * A NOTI to the uploader about one download of its file (P2P_TRY_DOWNLOAD_FILE_NOTI,
     * P2P_FINISH_DOWNLOAD_FILE_NOTI): the two peers, the uploader's room and the file.
     */
    private static JSONObject downloadNoti(String downloaderPeerId, String downloaderChatterId, String uploaderPeerId,
            String uploaderChatterId, String roomId, String fileName, String msg) throws Exception {
        JSONObject noti = new JSONObject();
        noti.put("downloader_peer_id", downloaderPeerId);
        noti.put("downloader_chatter_id", downloaderChatterId);
        noti.put("uploader_peer_id", uploaderPeerId);
        noti.put("uploader_chatter_id", uploaderChatterId);
        noti.put("uploader_room_id", roomId);
        noti.put("file_name", fileName);
        noti.put("room_id", roomId);
        noti.put("chatter_id", downloaderChatterId);
        noti.put("msg", msg);
        noti.put("ts", Room.now());
        return noti;
    }

    private static void pushToOthers(MainServer server, Room room, Room.Member me, String name, JSONObject json) {
        for (Room.Member m : room.members) {
            if (m != me && m.user != null && m.user.mid != null) {
                server.push(m.user.mid, name, json);
            }
        }
    }
}
