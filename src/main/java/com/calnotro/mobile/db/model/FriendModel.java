/*
 * Maps a friend between FriendData and a flat row. The constructor serializes the primary phone
 * and email objects to JSON, stores the extra lists as JSON array text, flattens ipn and email
 * into their own columns and derives the sort and search fields from call_name. toData parses the
 * JSON parts back and copies the plain columns.
 */
package com.calnotro.mobile.db.model;

import android.text.TextUtils;

import com.calnotro.mobile.common.contact.ContactLocaleUtils;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.ui.data.FriendData;

import org.json.JSONArray;
import org.json.JSONException;

public class FriendModel extends BaseModel {
	
	public String sindex;
	public String cindex;
	public String call_name;
	public String display_name;
	public String nick_name;
	public String nation_code;
	public String primary_pn;
	public String extra_pns;
	public String primary_email;
	public String extra_emails;
	public int private_flag;
	public int block_flag;
	public int favorite_flag;
	public int hide_flag;
	public int someid_flag;
	public int update_time;
	public long anony_contact_time;
	public long anony_contact_time_out;
	public int encrypt;
	public String ipn;
	public String email;
	public String some_id;
	public int vote_count;
	
	/**
	 * The constructor derives these from call_name for grouping and ordering; toData does not copy
	 * them back.
	 */
	public String sort_section;
	public int sort_key;
	public String search_text;

	public FriendModel(){
		
	}
	
	/**
	 * Leaves _id unset, so the row id comes from the database or from setCursor.
	 */
	public FriendModel(FriendData data){
		sindex = data.sindex;
		cindex = data.cindex;
		call_name = data.call_name;
		display_name = data.display_name;
		nick_name = data.nick_name;
		nation_code = data.nation_code;
		primary_pn = ReflectionUtils.objectToJson(data.primary_pn);
		// extra_pns and extra_emails must be non-null here, or toString throws.
		extra_pns = data.extra_pns.toString();
		primary_email = ReflectionUtils.objectToJson(data.primary_email);
		extra_emails = data.extra_emails.toString();
		
		private_flag = data.private_flag;
		block_flag = data.block_flag;
		favorite_flag = data.favorite_flag;
		hide_flag = data.hide_flag;
		someid_flag = data.someid_flag;
		update_time = data.update_time;
		anony_contact_time = data.anony_contact_time;
		anony_contact_time_out = data.anony_contact_time_out;
		ipn = data.primary_pn.ipn;
		email = data.primary_email.email;
		some_id = data.some_id;

		// The shared locale helper computes the section label, bucket index and sort key from the
		// same call_name.
		ContactLocaleUtils instance = ContactLocaleUtils.getInstance(null);
		sort_section = instance.getLabel(call_name);
		sort_key = instance.getBucketIndex(call_name);
		search_text = instance.getSortKey(call_name);

	}
	
	public FriendData toData(){
		FriendData data = new FriendData();
		data.id=_id;
		data.cindex=String.valueOf(cindex);
		data.sindex=sindex;
		data.call_name = call_name;
		data.display_name = display_name;
		data.nick_name = nick_name;
		data.nation_code = nation_code;
		// Empty text is skipped so the FriendData defaults stay in place; a malformed JSON array
		// is logged and also leaves the default.
		if(!TextUtils.isEmpty(primary_pn))
			ReflectionUtils.jsonToObject(data.primary_pn, primary_pn);
		try {
		if(!TextUtils.isEmpty(extra_pns))
			data.extra_pns = new JSONArray(extra_pns);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		if(!TextUtils.isEmpty(primary_email))
			ReflectionUtils.jsonToObject(data.primary_email, primary_email);
		try {
		if(!TextUtils.isEmpty(extra_emails))
			data.extra_emails = new JSONArray(extra_emails);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// vote_count, encrypt and the sort fields are not carried into FriendData.
		data.private_flag = private_flag;
		data.block_flag = block_flag;
		data.favorite_flag = favorite_flag;
		data.hide_flag = hide_flag;
		data.someid_flag = someid_flag;
		data.update_time = update_time;
		data.anony_contact_time = anony_contact_time;
		data.anony_contact_time_out = anony_contact_time_out;
		data.ipn = ipn;
		data.email = email;
		data.some_id = some_id;
		return data;
	}
	
}
