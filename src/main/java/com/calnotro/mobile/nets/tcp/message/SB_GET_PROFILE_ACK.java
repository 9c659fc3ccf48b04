/*
 * Reply to a profile request, holding image_game as a JSON object.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONObject;

public class SB_GET_PROFILE_ACK extends BaseTcpResponse {
    public JSONObject image_game;
}
