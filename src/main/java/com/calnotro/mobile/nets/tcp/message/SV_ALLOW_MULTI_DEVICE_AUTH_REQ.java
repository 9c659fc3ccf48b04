/*
 * Field-less request; everything it sends comes from BaseTcpRequest.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SV_ALLOW_MULTI_DEVICE_AUTH_REQ extends BaseTcpRequest {
}
