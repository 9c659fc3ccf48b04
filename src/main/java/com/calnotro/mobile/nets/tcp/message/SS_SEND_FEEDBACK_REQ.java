/*
 * Feedback request holding sender identifiers, system, type and text as public string fields.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SS_SEND_FEEDBACK_REQ extends BaseTcpRequest {
    public String sender_mid;
    public String sender_email;
    public String system;
    public String type;
    public String text;
}
