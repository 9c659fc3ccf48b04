/*
 * Reply to a new connection, carrying a salt and a quiz with its type.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SB_NEW_CONNECTION_ACK extends BaseTcpResponse {
    public String salt;
    public String quiz;
    public String quiz_type;
}
