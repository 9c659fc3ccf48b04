/*
 * Bundles a JSON array to upload with flags marking it as an update and as the last batch.
 */
package com.calnotro.mobile.ui.data;

import org.json.JSONArray;

public class UploadData {

	public JSONArray json;
	public boolean isUpdate;
	public boolean isLast;
	
	public UploadData() {
	
	}
	
	public UploadData(JSONArray json, boolean isUpdate, boolean isLast) {
	
		this.json = json;
		this.isUpdate = isUpdate;
		this.isLast = isLast;
	}
}
