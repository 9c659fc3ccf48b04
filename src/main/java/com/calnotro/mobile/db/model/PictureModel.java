/*
 * Row model for a chat picture, with its upload state, progress percent and image sizes.
 */
package com.calnotro.mobile.db.model;

public class PictureModel extends BaseModel {

	/**
	 * The state codes are not contiguous: codes 4 to 6 are not defined here, and STATE_REMOTE 7
	 * comes before STATE_DELETE 8.
	 */
	public static final int STATE_LOCAL = 0;
	public static final int STATE_UPLOADING = 1;
	public static final int STATE_UPLOADED = 2;
	public static final int STATE_UPLOAD_ERROR = 3;
	public static final int STATE_DELETE = 8;
	public static final int STATE_REMOTE = 7;
	
	public String picture;
	public String thumnail;
	public long ts;
	public String roomId;
	public String chatterId;
	public int status;
	public int msg_index;
	public int sub_index;
	public int percent;

	public int picture_width;
	public int picture_height;
	public int thumnail_width;
	public int thumnail_height;


}
