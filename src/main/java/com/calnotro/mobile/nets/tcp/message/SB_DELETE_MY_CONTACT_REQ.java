/*
 * Request to delete the caller's contact with the given id.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SB_DELETE_MY_CONTACT_REQ extends BaseTcpRequest {
    public String id;
}
