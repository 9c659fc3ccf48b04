/*
 * Request to look up a contact by some_id.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SB_GET_CONTACT_REQ extends BaseTcpRequest {
    public String some_id;
}
