/*
 * Reply to an image-game friends ranking request, carrying friends' scores and the caller's own
 * rank as raw JSON.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;
import org.json.JSONObject;

public class SG_IMAGE_GAME_FRIENDS_RANKING_ACK extends BaseTcpResponse {

	public JSONArray friends_score;
	public JSONObject my_rank;
	
	private enum OpCode {
		ok
	}
	
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
