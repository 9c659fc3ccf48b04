/*
 * Login request carrying session and connection credentials, client and device details, push ids,
 * contact identifiers, nonces with their hashes, and a quiz answer. Every field is a string.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SB_LOGIN_REQ extends BaseTcpRequest {
    public String session_id;
    public String connect_id;
    public String connect_id_pass_hash;

    public String client_version;
    public String lang_code;
    public String time_zone;
    public String device_id;
    public String device_id_crc;
    public String device_type;
    public String device_type_string;
    public String push_id;
    public String push_id_crc;
    public String china_push_id;
    public String china_push_id_crc;
    public String nation_code;
    public String ipn;
    public String local_pn;
    public String mid;
    public String facebook_id;
    public String email;
    public String client_nonce;
    public String client_nonce_hash;
    public String server_nonce_hash;
    public String simple_auth_key;
    public String quiz_answer;
    public String wake_push_type;
    public String wake_push_text;

    /**
     * Position and local time are strings too, so their number and date formatting is set by
     * whoever fills them in.
     */
    public String gps_latitude;
    public String gps_longitude;
    public String local_time;


}
