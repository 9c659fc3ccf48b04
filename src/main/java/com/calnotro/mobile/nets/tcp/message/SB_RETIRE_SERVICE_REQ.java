/*
 * Request to retire from the service; it has no fields of its own.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SB_RETIRE_SERVICE_REQ extends BaseTcpRequest {
}
