/*
 * Begin-download response carrying the peer, chatter, room and file fields; isSuccess needs opcode
 * "ok", ignoring case, instead of responseCode 0.
 */
package com.calnotro.mobile.nets.tcp.message;

public class P2P_BEGIN_DOWNLOAD_FILE_ACK extends BaseTcpResponse {
	private enum OpCode {
		ok, 
	}
	public String downloader_peer_id;
	public String uploader_peer_id;
	public String file_name;
	public String downloader_chatter_id;
	public String uploader_chatter_id;
	public String uploader_room_id;
	
	@Override
	public boolean isSuccess() {
		return OpCode.ok.toString().equalsIgnoreCase(opcode);
	}
}
