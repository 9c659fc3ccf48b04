/*
 * Response holding pn_list and op_results as raw org.json arrays, with no success override.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

public class SP_UPLOAD_CONTACT_LIST_ACK_NOTI extends BaseTcpResponse {
    public JSONArray pn_list;
    public JSONArray op_results;
}
