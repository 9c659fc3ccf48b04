/*
 * Reply listing the caller's image-game questions in available, locked and voted-today arrays,
 * plus today's vote usage.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

/**
 * questions including my question-list
 *
 */
public class SG_IMAGE_GAME_MY_QUESTIONS_ACK extends BaseTcpResponse {

	public JSONArray available_questions;
	public JSONArray locked_questions;
	public JSONArray questions_voted_today;
	public int voted_count_today;
	/**
	 * Limit to set against voted_count_today; this class never compares them itself.
	 */
	public int max_vote_count_today;
	
	private enum OpCode {
		ok
	}
	
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
