/*
 * Request asking for the transfer file lists of the peer named in peer_id.
 */
package com.calnotro.mobile.nets.tcp.message;

public class P2P_GET_TRANSFER_FILES_REQ extends BaseTcpRequest {
    public String peer_id;
}
