/*
 * Finish-download notification with the same six download fields, mapped by name from the pushed
 * JSON.
 */
package com.calnotro.mobile.nets.tcp.message;

public class P2P_FINISH_DOWNLOAD_FILE_NOTI extends BaseTcpNotification {
	public String downloader_peer_id; 
	public String uploader_peer_id; 	
	public String file_name; 
	public String downloader_chatter_id; 
	public String uploader_chatter_id; 
	public String uploader_room_id; 
}
