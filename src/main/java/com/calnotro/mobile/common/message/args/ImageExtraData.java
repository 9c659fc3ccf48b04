/*
 * Payload with picture and thumbnail strings; note the constructor takes picture first, then
 * thumbnail.
 */
package com.calnotro.mobile.common.message.args;

public class ImageExtraData {

	public String thumbnail;
	public String picture;
	
	public ImageExtraData(String picture, String thumbnail) {
		this.thumbnail = thumbnail;
		this.picture = picture;
	}
	
}
