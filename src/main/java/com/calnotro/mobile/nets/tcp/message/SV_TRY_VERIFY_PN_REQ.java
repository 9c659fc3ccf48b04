/*
 * Phone-verification request carrying int_pn, nation_code and pn.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SV_TRY_VERIFY_PN_REQ extends BaseTcpRequest {
    public int int_pn;
    public String nation_code;
    public String pn;
}
