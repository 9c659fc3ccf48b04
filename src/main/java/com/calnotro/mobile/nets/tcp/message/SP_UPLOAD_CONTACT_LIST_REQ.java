/*
 * Request carrying pn_list as an org.json array for the contact upload.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

public class SP_UPLOAD_CONTACT_LIST_REQ extends BaseTcpRequest {
    public JSONArray pn_list;
}
