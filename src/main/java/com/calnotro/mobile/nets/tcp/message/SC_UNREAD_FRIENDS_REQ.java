package com.calnotro.mobile.nets.tcp.message;

/**
 * 요청
CS: SC_UNREAD_FRIENDS_REQ
- "token" : auth-key
 *
 */
public class SC_UNREAD_FRIENDS_REQ extends BaseTcpRequest {

}
