/*
 * Notification with no fields of its own.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SC_BLAME_CHAT_ROOM_NOTI extends BaseTcpNotification {
}
