/*
 * Vote request naming a question index, held as a string, and a target array.
 */
package com.calnotro.mobile.nets.tcp.message;

import org.json.JSONArray;

/**
 * 투표
 *
 */
public class SG_IMAGE_GAME_VOTE_REQ extends BaseTcpRequest {

	public String target_question_index;
	public JSONArray targets;
}
