/*
 * Reply carrying one randomly picked question with question counts; its outcome is read through
 * isExist, not an ok opcode.
 */
package com.calnotro.mobile.nets.tcp.message;

/**
 * random picked one question
 *
 */
public class SG_IMAGE_GAME_MY_RANDOM_QUESTION_ACK extends BaseTcpResponse {
	
	public int no;
	public String question;
	public int available_questions;
	public int answered_questions;
	public int total_questions;
	
	private enum OpCode {
		question_exist
	}
	
	public boolean isExist() {
		// True only for opcode question_exist in any case; any other opcode, including null, gives
		// false.
		return OpCode.question_exist.toString().equalsIgnoreCase(opcode);
	}
}
