/*
 * Empty request type; its payload is whatever BaseTcpRequest produces.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SS_HEART_BEAT_REQ extends BaseTcpRequest {
}
