/*
 * Email-verification request carrying a single email string.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SV_TRY_VERIFY_EMAIL_REQ extends BaseTcpRequest {
    public String email;
}
