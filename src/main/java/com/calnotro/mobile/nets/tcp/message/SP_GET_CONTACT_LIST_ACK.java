package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

/**
 * 대리에 대한 친구리스트 응답
CS: SP_GET_CONTACT_LIST_ACK
- "opcode": ok
- "disp_name" :
- "profile_image" :
- "phone_nick" : "1"
- "master_count" :
- "key_map_message" : "ok"
- "need_merge_contact" : 1 / 0 ask to master if value is 1.
- "pn_list" : same as making dummy key "phone" and value "phone_nick".
 *
 */

public class SP_GET_CONTACT_LIST_ACK extends BaseTcpResponse {
	
	/**
	 * Only pn_list is mapped; disp_name, master_count and the other header keys have no field.
	 */
	public JSONArray pn_list;
	
	private enum OpCode {
		ok,
		wrong_temp_session_id,
		invalid_parameters
	}
	
	/**
	 * wrong_temp_session_id and invalid_parameters fail.
	 */
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
