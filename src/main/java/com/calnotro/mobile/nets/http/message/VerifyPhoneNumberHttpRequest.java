/*
 * Parameter object for the "req_verify_pn" action, with the same public fields as the new-number
 * request. BaseHttpRequest reflects these fields into parameters or a query string.
 */
package com.calnotro.mobile.nets.http.message;

import java.io.Serializable;

/**
 * req_verify_pn 요청에 사용하는 VO
 */
public class VerifyPhoneNumberHttpRequest extends BaseHttpRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	public VerifyPhoneNumberHttpRequest() {
		setAction("req_verify_pn");
	}

	public String nation_code;
	public String pn;
	public int int_pn;
	public String sms;
	public String nonce;
	public String device_type;
	public String device_id_crc;
}
