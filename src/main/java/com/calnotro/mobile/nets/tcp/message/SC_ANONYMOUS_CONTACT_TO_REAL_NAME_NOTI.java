/*
 * Notification of an invitation. It carries room info as JSON, the inviter relation, the invitee
 * call name, and the invite time and time-out values as longs.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONObject;

public class SC_ANONYMOUS_CONTACT_TO_REAL_NAME_NOTI extends BaseTcpNotification {
    public JSONObject room_info;
    public String inviter_relation;
    public String invitee_call_name;
    public long invite_time;
    public long invite_time_out_period;
    public long invite_time_out;
}
