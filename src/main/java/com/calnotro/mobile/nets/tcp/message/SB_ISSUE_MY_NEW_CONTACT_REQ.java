/*
 * Request to add the contact given by id to the caller's list.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SB_ISSUE_MY_NEW_CONTACT_REQ extends BaseTcpRequest {
    public String id;
}
