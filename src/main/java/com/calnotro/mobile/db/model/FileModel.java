/*
 * Row model for a file transfer, where one status code tracks progress and also tells an upload
 * from a download.
 */
package com.calnotro.mobile.db.model;

public class FileModel extends BaseModel {

	public final static int STATUS_UPLOAD_PREPARE = 1;
	public final static int STATUS_UPLOAD_DEPLOY = 2;
	public final static int STATUS_UPLOADING = 3;
	public final static int STATUS_UPLOAD_PAUSE = 4;
	public final static int STATUS_UPLOAD_DEPLOY_CANCEL = 5;
	public final static int STATUS_UPLOAD_DEPLOY_EXPIRE = 6;
	
	/**
	 * Boundary between the two ranges: upload codes sit below 10 and download codes start at 11.
	 */
	public final static int STATUS_DIVISION = 10;
	public final static int STATUS_DOWNLOAD_PREPARE = 11;
	public final static int STATUS_DOWNLOADING = 12;
	public final static int STATUS_DOWNLOAD_PAUSE = 13;
	public final static int STATUS_DOWNLOAD_COMPLETE = 14;
	public final static int STATUS_DOWNLOAD_CANCEL = 15;
	public final static int STATUS_DOWNLOAD_EXPIRE = 16;
	
	public String fileType;
	public String filePath;
	public String fileName;
	public String fileThumnail;
	public long uploadTime;
	public long fileSize;
	public long downloadSize;
	public String roomId;
	public String chatterId;
	/**
	 * Compared against STATUS_DIVISION by isUpload and isDownload.
	 */
	public int status;
	public String downloadPeerId;
	public String peerId;

	/** 是否无效 */
	public boolean isInvalidate;

	/**
	 * For example, STATUS_UPLOAD_PAUSE 4 is an upload and STATUS_DOWNLOADING 12 is not.
	 */
	public boolean isUpload() {
		return status < STATUS_DIVISION;
	}
	
	/**
	 * Any status of 10 or more counts as a download, STATUS_DIVISION itself included.
	 */
	public boolean isDownload() {
		return !isUpload();
	}
	
}
