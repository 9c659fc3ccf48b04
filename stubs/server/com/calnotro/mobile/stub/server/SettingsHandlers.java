// Stand-in for the app's main server (see MainServer): the settings area (SB_LIST_MY_CONTACTS,
// SB_GET_MY_PROFILE, SB_ISSUE_MY_NEW_CONTACT, SB_DELETE_MY_CONTACT, SS_USER_ALARM_CONFIG,
// SS_SEND_FEEDBACK). A user's account id is User.someId (ContactHandlers finds users by it), the
// alarm switches are User.configList, and the feedback sent is kept in this area's list.
package com.calnotro.mobile.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SettingsHandlers implements HandlerArea {
    /** The alarm switches a user has, each 0 (on) or 1 (off). */
    static final String[] ALARM_KEYS = {"chat_push_off", "msg_preview_off", "online_noti_off", "push_sound_off"};

    /** Every SS_SEND_FEEDBACK received: sender_mid, sender_email, type, system and text (both parsed). */
    public final List<JSONObject> feedbacks = new CopyOnWriteArrayList<JSONObject>();

    @Override
    public void register(final MainServer server) {
        final ServerState state = server.state;

        server.on("SB_LIST_MY_CONTACTS_REQ", new UserHandler() {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
                JSONObject reply = MainServer.opcode("ok");
                reply.put("my_contact_list", myContactList(user));
                return reply;
            }
        });

        server.on("SB_GET_MY_PROFILE_REQ", new UserHandler() {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
                JSONObject pn = new JSONObject();
                pn.put("pn", user.ipn);
                pn.put("ipn", user.ipn);
                pn.put("int_pn", 1);

                JSONObject reply = MainServer.opcode("ok");
                reply.put("mid", user.mid);
                reply.put("pn", pn);
                reply.put("nick_name", user.nickName == null ? "" : user.nickName);
                reply.put("sex", user.sex == null ? "" : user.sex);
                reply.put("age", user.age);
                reply.put("occupation", user.occupation == null ? "" : user.occupation);
                return reply;
            }
        });

        // An id that any user holds already is refused with id_exist.
        server.on("SB_ISSUE_MY_NEW_CONTACT_REQ", new UserHandler() {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
                String id = params.optString("id");
                if (ContactHandlers.userOfSomeId(state, id) != null) {
                    return MainServer.opcode("id_exist");
                }
                user.someId = id;

                JSONObject reply = MainServer.opcode("ok");
                reply.put("my_contact_list", myContactList(user));
                reply.put("contact_id", id);
                return reply;
            }
        });

        server.on("SB_DELETE_MY_CONTACT_REQ", new UserHandler() {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
                if (user.someId == null || !user.someId.equals(params.optString("id"))) {
                    return MainServer.opcode("not_my_contact");
                }
                user.someId = null;
                return MainServer.opcode("ok");
            }
        });

        // "change" sets the switches the request names; both commands answer with all four.
        server.on("SS_USER_ALARM_CONFIG_REQ", new UserHandler() {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
                if ("change".equals(params.optString("cmd"))) {
                    JSONObject change = params.optJSONObject("config_list");
                    if (change != null) {
                        for (String key : ALARM_KEYS) {
                            if (change.has(key)) {
                                user.configList.put(key, change.optInt(key));
                            }
                        }
                    }
                }
                JSONObject config = new JSONObject();
                for (String key : ALARM_KEYS) {
                    config.put(key, user.configList.optInt(key));
                }
                JSONObject reply = MainServer.opcode("ok");
                reply.put("config_list", config);
                return reply;
            }
        });

        server.on("SS_SEND_FEEDBACK_REQ", new UserHandler() {
            @Override
            protected JSONObject handle(Session session, User user, JSONObject params) throws Exception {
                JSONObject feedback = new JSONObject();
                feedback.put("sender_mid", user.mid);
                feedback.put("sender_email", params.optString("sender_email"));
                feedback.put("type", params.optString("type"));
                feedback.put("system", new JSONObject(params.optString("system", "{}")));
                feedback.put("text", new JSONObject(params.optString("text", "{}")));
                feedbacks.add(feedback);
                return MainServer.opcode("thanks");
            }
        });
    }

    private static JSONArray myContactList(User user) {
        JSONArray list = new JSONArray();
        if (user.someId != null && user.someId.length() > 0) {
            list.put(user.someId);
        }
        return list;
    }
}
