/*
 * Request for the caller's own profile; it has no fields of its own.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SB_GET_MY_PROFILE_REQ extends BaseTcpRequest {
}
