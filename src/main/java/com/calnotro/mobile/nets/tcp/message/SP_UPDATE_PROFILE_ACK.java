package com.calnotro.mobile.nets.tcp.message;

/**
 * 프로필 갱신 응답
CS: SP_UPDATE_PROFILE_ACK
- "opcode": ok
- "nick_name"
- "category_list"
- "age"
- "sex"
- "occupation"
 *
 */

public class SP_UPDATE_PROFILE_ACK extends BaseTcpResponse {
	
	public String nick_name;
	/**
	 * A plain String, not an array.
	 */
	public String category_list;
	public int age;
	public String sex;
	public String occupation;
	
	private enum OpCode {
		ok
	}
	
	/**
	 * Only ok succeeds, with case ignored.
	 */
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
