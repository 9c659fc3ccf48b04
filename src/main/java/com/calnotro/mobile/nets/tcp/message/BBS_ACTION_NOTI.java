/*
 * Pushed board action notification, filled by the inherited name-based JSON mapping.
 */
package com.calnotro.mobile.nets.tcp.message;

public class BBS_ACTION_NOTI extends BaseTcpNotification {
	public String pid;
	public String rid;
	public String temp_session_id;
}
