package com.calnotro.mobile.nets.tcp.message;

/**
 * 대리에 대한 친구리스트 요청
CS: SP_GET_CONTACT_LIST_REQ
- "token" : auth-key
- "language":"ko" //language of chatter
- "country":"KR" //country of chatter
 *
 */
public class SP_GET_CONTACT_LIST_REQ extends BaseTcpRequest {

}
