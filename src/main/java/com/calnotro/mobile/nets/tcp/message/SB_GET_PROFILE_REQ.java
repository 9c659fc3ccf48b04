/*
 * Request for the profile of the user named by target_ipn_email.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SB_GET_PROFILE_REQ extends BaseTcpRequest {
    public String target_ipn_email;
}
