/*
 * Converts a discovered contact between DiscoverData and a flat row, with the nested anonymous
 * contact stored as JSON text.
 */
package com.calnotro.mobile.db.model;

import android.text.TextUtils;

import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.ui.data.DiscoverData;

public class DiscoverModel extends BaseModel {
	
	public String sindex;
	public String cindex;
	public String call_name;
	public String ipn;
	public String email;
	public String some_id;
	public String anony_contact;
	public long lastTime;
	public long disableTime;

	public DiscoverModel() {
		
	}
	
	/**
	 * Copies data.id into _id, although toValues still leaves _id out; ipn and email are flattened
	 * out of the primary phone and email objects.
	 */
	public DiscoverModel(DiscoverData data) {
		_id = data.id;
		sindex = data.sindex;
		cindex = data.cindex;
		call_name = data.call_name;
		ipn = data.primary_pn.ipn;
		email = data.primary_email.email;
		some_id = data.some_id;
		anony_contact = ReflectionUtils.objectToJson(data.anony_contact);
		lastTime = data.lastTime;
		disableTime = data.disableTime;
	}

	public DiscoverData toData() {
		DiscoverData data = new DiscoverData();
		data.id = _id;
		data.sindex = sindex;
		data.cindex = cindex;
		data.call_name = call_name;
		data.ipn = ipn;
		data.email = email;
		data.some_id = some_id;
		// A null or empty column skips parsing, so data.anony_contact keeps whatever DiscoverData
		// gives it.
		if (!TextUtils.isEmpty(anony_contact))
			ReflectionUtils.jsonToObject(data.anony_contact, anony_contact);
		data.lastTime = lastTime;
		data.disableTime = disableTime;
		return data;
	}

}
