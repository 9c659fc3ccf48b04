/*
 * Request with a cmd string and an unblock_anony_contact int.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SC_BLOCK_ANONY_CONTACTS_REQ extends BaseTcpRequest {
    public String cmd;
    public int unblock_anony_contact;
}
