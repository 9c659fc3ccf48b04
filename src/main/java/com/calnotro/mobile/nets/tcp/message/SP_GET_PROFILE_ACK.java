/*
 * Profile reply carrying sex, age and occupation, successful only for opcode ok.
 */
package com.calnotro.mobile.nets.tcp.message;

/**
 * get_profile_ack
- "opcode" : ok / not_yet
- "age" 
- "sex" 
- "occupation" 
 *
 */

public class SP_GET_PROFILE_ACK extends BaseTcpResponse {

	public String sex;
	public int age;
	public String occupation;
	
	private enum OpCode {
		ok
	}
	
	@Override
	public boolean isSuccess() {
		// Any other opcode, such as not_yet from the header, returns false.
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
