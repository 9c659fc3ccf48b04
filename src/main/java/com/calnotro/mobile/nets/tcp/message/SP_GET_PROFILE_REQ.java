package com.calnotro.mobile.nets.tcp.message;

/**
 * CS: SP_GET_PROFILE_REQ
- "token" : auth-key
 *
 */
public class SP_GET_PROFILE_REQ extends BaseTcpRequest {

}
