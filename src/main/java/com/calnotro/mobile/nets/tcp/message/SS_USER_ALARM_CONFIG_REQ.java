/*
 * Alarm-config request pairing a cmd string with a config_list JSON object.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONObject;

public class SS_USER_ALARM_CONFIG_REQ extends BaseTcpRequest {
    public String cmd;
    public JSONObject config_list;
}
