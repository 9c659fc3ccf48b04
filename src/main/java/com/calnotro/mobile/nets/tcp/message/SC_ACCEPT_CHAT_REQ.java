/*
 * Request to accept or block a chat for a given room and chatter.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SC_ACCEPT_CHAT_REQ extends BaseTcpRequest {
    public String room_id;
    public String chatter_id;
    public int accept_or_block;
}
