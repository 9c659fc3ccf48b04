/*
 * Notification carrying only the accept_or_block value.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SC_ACCEPT_CHAT_NOTI extends BaseTcpNotification {
    public int accept_or_block;
}
