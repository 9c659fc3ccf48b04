/*
 * Invitation request aimed at a target given by several identifiers, with the inviter relation,
 * the invitee call name and a typed invite message.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

public class SC_ANONYMOUS_CONTACT_TO_REAL_NAME_REQ extends BaseTcpRequest {
    public String target_ipn;
    public String target_bbs_id;
    public String target_some_id;
    public String target_email;
    /**
     * These fields are private, unlike the rest, so code outside this class cannot set them.
     */
    private String target_mid;
    private String target_contact_idx;
    private JSONArray target_extra_ipns;
    private JSONArray target_extra_emails;
    public String inviter_relation;
    public String invitee_call_name;
    public String invite_msg_type;
    public String invite_msg;
}
