/*
 * Device-confirmation request sending ipn together with auth_code.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SV_CONFIRM_VERIFY_DEVICE_REQ extends BaseTcpRequest {
    public String ipn;
    public String auth_code;
}
