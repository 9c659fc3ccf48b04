/*
 * Board action response whose isSuccess accepts any of five opcodes, each matched
 * case-insensitively against an enum constant's name; the three narrower checks each test just one
 * of those opcodes.
 */
package com.calnotro.mobile.nets.tcp.message;

public class BBS_ACTION_ACK extends BaseTcpResponse {
	private enum OpCode {
		ok, already_cheer_up, already_liked, deny_chat_ok, deny_chat_canceled,
	}
	public String post_id;
	public String reply_id;
	/**
	 * These -1 defaults remain when the server omits a key, because setParams only writes fields
	 * whose keys arrive, so -1 marks a count that was not sent.
	 */
	public int cheer_up_count = -1;
	public int like_count = -1;
	public int report_count = -1;
	public int deny_chat = -1;
	
	@Override
	public boolean isSuccess() {
		return 
		OpCode.ok.toString().equalsIgnoreCase(opcode)
		 || OpCode.already_cheer_up.toString().equalsIgnoreCase(opcode)
		 || OpCode.already_liked.toString().equalsIgnoreCase(opcode)
		 || OpCode.deny_chat_ok.toString().equalsIgnoreCase(opcode)
		 || OpCode.deny_chat_canceled.toString().equalsIgnoreCase(opcode);
	}	
	
	public boolean isAlreadyArticle() {
		return OpCode.already_cheer_up.toString().equalsIgnoreCase(opcode);
	}
	
	public boolean isAlreadyReply() {
		return OpCode.already_liked.toString().equalsIgnoreCase(opcode);
	}
	
	public boolean isDenyChatOn() {
		return OpCode.deny_chat_canceled.toString().equalsIgnoreCase(opcode);
	}	
}
