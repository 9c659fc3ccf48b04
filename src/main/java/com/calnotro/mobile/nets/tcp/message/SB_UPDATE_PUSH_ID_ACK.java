/*
 * Reply to a push id update; it declares no members of its own.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SB_UPDATE_PUSH_ID_ACK extends BaseTcpResponse {
}
