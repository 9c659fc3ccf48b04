/*
 * Describes a shared file in a room, with sender, peer, name, size, times and allowed peers, and
 * lazily parses file_info into a path, type and name.
 */
package com.calnotro.mobile.ui.data;

import com.calnotro.mobile.nets.webrtc.data.FileInfoData;

import org.json.JSONArray;

public class FileData {
	
	public  long start_time;
	public String room_id;
	public String chatter_id;
	public String peer_id;
	public String file_name;
	public long file_size;
	public String file_info;
	public String thumbnail_image_url;
	public JSONArray allowed_peers;
	public  long end_time;
	
	private FileInfoData fileInfo;
	
	public String getFilePath() {
		
		// Each getter builds fileInfo from file_info on first use and reuses it afterwards, so
		// changing file_info later does not change what the getters return.
		if(this.fileInfo == null) {
			
			this.fileInfo = new FileInfoData();
			this.fileInfo.setFileInfo(this.file_info);
		}
		
		return this.fileInfo.filePath;
	}
	
	public  String getFileType(){

		if(this.fileInfo == null) {
			
			this.fileInfo = new FileInfoData();
			this.fileInfo.setFileInfo(this.file_info);
		}
		
		return this.fileInfo.fileType;
	}
	
	public  String getFileName(){

		if(this.fileInfo == null) {
			
			this.fileInfo = new FileInfoData();
			this.fileInfo.setFileInfo(this.file_info);
		}
		
		return this.fileInfo.fileName;
	}
}
