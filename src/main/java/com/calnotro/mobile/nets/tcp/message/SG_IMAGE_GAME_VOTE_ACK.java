/*
 * Reply to an image-game vote, giving the question's cumulative vote count.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SG_IMAGE_GAME_VOTE_ACK extends BaseTcpResponse {
	
	public int vote_count;	// cumulative each question.
	
	private enum OpCode {
		ok,
		vote_already
	}
	
	@Override
	public boolean isSuccess() {
		// vote_already is not counted as success.
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
