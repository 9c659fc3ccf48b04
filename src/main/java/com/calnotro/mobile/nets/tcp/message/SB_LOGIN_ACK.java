/*
 * Login reply that groups keys, session ids, server endpoints, user settings, maintenance and
 * restriction notices, and client switches into nested holder classes. Looser data such as popups,
 * flags and version info is kept as JSON or strings. Unlike most replies here, it declares no
 * isSuccess override and only tests for the foreign_id opcode.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;
import org.json.JSONObject;

public class SB_LOGIN_ACK extends BaseTcpResponse {
    public Key key;
    public Id id;
    public ServerInfo server_info;
    public ConfigList config_list;
    public String category_list;
    public JSONArray join_step_flags;
    public JSONArray popup;
    public Maintenance maintenance;
    public Restriction restriction;
    public String reconnect_ip;
    public JSONObject client_version;
    public JSONObject client_appstore_link;
    public ClientSwitch client_switch;

    /**
     * True only when opcode equals foreign_id, compared without case; a null opcode gives false.
     */
    public boolean isForeignId() {
        return OpCode.foreign_id.toString().equalsIgnoreCase(opcode);
    }

    private enum OpCode {
        foreign_id
    }

    public static class Key {
        public String simple_auth_key;
        public String server_nonce;
    }

    public static class Id {
        public String session_id;
        public String temp_session_id;
        public String mid;
    }

    public static class ServerInfo {
        public String image_upload_ip;
        public int image_upload_port;
        public String bbs_web;
    }

    public static class ConfigList {
        public int msg_preview_off;
        public int push_sound_off;
        public int online_noti_off;
        public int chat_push_off;
    }

    /**
     * Maintenance window: from and to are longs, and on is kept as a string rather than a boolean.
     */
    public static class Maintenance {
        public String on;
        public String reason_text;
        public String reason_code;
        public long from;
        public long to;
        public String popup_text;
    }

    /**
     * Login restriction with not_allowed_until as a long. reason_code is an int here, while
     * Maintenance keeps its reason_code as a string.
     */
    public static class Restriction {
        public String login;
        public String reason_text;
        public int reason_code;
        public String popup_text;
        public long not_allowed_until;
    }

    public static class ClientSwitch {
        public int use_p2p;
    }
}
