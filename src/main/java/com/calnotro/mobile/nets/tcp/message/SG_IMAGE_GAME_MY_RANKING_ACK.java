/*
 * Reply with the caller's image-game counts and a ranks array; isSuccess accepts only opcode ok,
 * in any case.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

public class SG_IMAGE_GAME_MY_RANKING_ACK extends BaseTcpResponse {

	public int count_total_questions;
	public int my_vote_count;
	public int my_votee_count;
	public int my_total_voted_questions_count;
	public JSONArray ranks;
	
	private enum OpCode {
		ok
	}
	
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
