// Stand-in for the app's main server (see MainServer): the session requests every client sends
// (SB_NEW_CONNECTION, SB_LOGIN, SS_HEART_BEAT, SB_UPDATE_PUSH_ID).
package com.calnotro.mobile.stub.server;

import com.calnotro.mobile.common.utils.ByteUtils;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.UUID;

public class BaseHandlers implements HandlerArea {
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void register(final MainServer server) {
        final ServerState state = server.state;

        // A new salt and a two-prime quiz; the answer is checked in SB_LOGIN.
        server.on("SB_NEW_CONNECTION_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                long p = KeyExchange.newPrime();
                long q = KeyExchange.newPrime();
                session.quizAnswer = String.format("[%s,%s]", Math.min(p, q), Math.max(p, q));
                String salt = randomHex(8);

                JSONObject reply = new JSONObject();
                reply.put("salt", salt);
                reply.put("quiz", String.valueOf(p * q));
                reply.put("quiz_type", "pq");
                session.salt = salt;
                return reply;
            }
        });

        // A right quiz answer gets a temp session id (and, for a registered user, its ids and keys)
        // and the picture server's address; a wrong one is refused without ids.
        server.on("SB_LOGIN_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                if (session.quizAnswer == null || !session.quizAnswer.equals(params.optString("quiz_answer"))) {
                    return MainServer.opcode("wrong_quiz_answer");
                }
                session.quizAnswer = null;
                session.deviceId = params.optString("device_id");

                String mid = params.optString("mid");
                User user = null;
                if (mid.length() > 0) {
                    user = state.usersByMid.get(mid);
                    if (user == null) {
                        // registered before this server started
                        user = new User();
                        user.mid = mid;
                        user.ipn = params.optString("ipn");
                        state.addUser(user);
                    }
                    if (user.sessionId == null) {
                        user.sessionId = randomHex(16);
                        user.simpleAuthKey = randomHex(16);
                        user.serverNonce = UUID.randomUUID().toString();
                    }
                    user.pushId = params.optString("push_id");
                    user.chinaPushId = params.optString("china_push_id");
                }
                session.user = user;
                session.tempSessionId = randomHex(16);

                JSONObject reply = new JSONObject();
                reply.put("opcode", "ok");
                JSONObject id = new JSONObject();
                id.put("temp_session_id", session.tempSessionId);
                if (user != null) {
                    id.put("mid", user.mid);
                    id.put("session_id", user.sessionId);
                    JSONObject key = new JSONObject();
                    key.put("simple_auth_key", user.simpleAuthKey);
                    key.put("server_nonce", user.serverNonce);
                    reply.put("key", key);
                    reply.put("config_list", user.configList);
                }
                reply.put("id", id);
                JSONObject serverInfo = new JSONObject();
                serverInfo.put("image_upload_ip", state.pictureHost);
                serverInfo.put("image_upload_port", state.picturePort);
                reply.put("server_info", serverInfo);

                Iterator<String> keys = state.loginExtra.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    reply.put(name, state.loginExtra.get(name));
                }
                return reply;
            }
        });

        server.on("SS_HEART_BEAT_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                return new JSONObject();
            }
        });

        server.on("SB_UPDATE_PUSH_ID_REQ", new UserHandler() {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
                user.pushId = params.optString("push_id");
                user.chinaPushId = params.optString("china_push_id");
                return MainServer.opcode("ok");
            }
        });
    }

    static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return ByteUtils.byteArrayToHex(data);
    }
}
