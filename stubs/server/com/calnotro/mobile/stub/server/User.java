// Stand-in for the app's main server (see MainServer): a user the server knows.
package com.calnotro.mobile.stub.server;

import org.json.JSONObject;

public class User {
    public String mid;
    public String ipn;
    public String sessionId;
    public String simpleAuthKey;
    public String serverNonce;
    public String pushId;
    public String chinaPushId;
    /** Profile from SP_UPDATE_PROFILE (nick_name, sex, age, occupation); age 0 = not set. */
    public String nickName, sex, occupation;
    public int age;
    /** The account id (SB_GET_CONTACT finds users by it) and the uploaded contact list, one JSON entry a contact (ContactHandlers). */
    public String someId;
    public final java.util.List<JSONObject> contacts = new java.util.ArrayList<JSONObject>();
    /** msg_preview_off, push_sound_off, online_noti_off, chat_push_off (0 = on), sent in SB_LOGIN_ACK. */
    public JSONObject configList = new JSONObject();
}
