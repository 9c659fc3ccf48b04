/*
 * Begin-download notification with the same six fields as the request, filled by name from the
 * pushed JSON and its system_msg.
 */
package com.calnotro.mobile.nets.tcp.message;

public class P2P_BEGIN_DOWNLOAD_FILE_NOTI extends BaseTcpNotification {
	public String downloader_peer_id; 
	public String uploader_peer_id; 	
	public String file_name; 
	public String downloader_chatter_id; 
	public String uploader_chatter_id; 
	public String uploader_room_id;
}
