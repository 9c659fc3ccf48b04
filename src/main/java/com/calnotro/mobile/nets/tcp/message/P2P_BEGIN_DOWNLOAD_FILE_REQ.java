/*
 * Begin-download request; the six string fields plus the int need_push each become one JSON key.
 */
package com.calnotro.mobile.nets.tcp.message;

public class P2P_BEGIN_DOWNLOAD_FILE_REQ extends BaseTcpRequest {
	public String downloader_peer_id; 
	public String uploader_peer_id; 	
	public String file_name; 
	public String downloader_chatter_id; 
	public String uploader_chatter_id; 
	public String uploader_room_id; 
	public int need_push;
}
