/*
 * Empty response type; all behaviour, including isSuccess, comes from BaseTcpResponse.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SS_HEART_BEAT_ACK extends BaseTcpResponse {
}
