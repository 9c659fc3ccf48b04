/*
 * Holds a popup's running window, admin id, type, URL or HTML content, language and last update
 * time.
 */
package com.calnotro.mobile.ui.data;

public class PopupData {

	public long running_time_from;
	public long running_time_to;
	public String admin_id;
	public String type;
	public String url;
	public String html;
	public String contents_type;
	public String lang;
	public String last_datetime;
	public long last_epoch;
}
