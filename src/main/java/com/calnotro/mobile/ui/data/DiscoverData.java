/*
 * Holds a discovered contact: identifiers, names, index strings, favorite and block flags, a
 * primary phone number and email, extra numbers and emails as JSON arrays, and anonymous-contact
 * timing.
 */
package com.calnotro.mobile.ui.data;

import org.json.JSONArray;

public class DiscoverData {

	public static class PrimaryPn {

		public String m_id_62bin;
		public int flags;
		public String pn;
		public int status;
		public String ipn;
		public int int_pn;
	}

	public static class PrimaryEmail {

		public String m_id_62bin;
		public int flags;
		public String email;
		public int status;
	}

	public static class AnonyContact {

		public int contact_count;
		public long last_time;
		public JSONArray full_list;
	}

	public String some_id;
	public String nick_name;
	public int nation_code;
	public String display_name;
	public String call_name;
	public String cindex;
	public String sindex;
	public int favorite_flag;
	public int block_flag;

	public long anony_contact_time;
	public long anony_contact_time_out;
	public int id;
	public String ipn;
	public String email;
	/**
	 * The nested records are created eagerly, so primary_pn, primary_email and anony_contact are
	 * never null on a new instance and their fields start at defaults.
	 */
	public PrimaryPn primary_pn = new PrimaryPn();
	public PrimaryEmail primary_email = new PrimaryEmail();
	public JSONArray extra_pns;
	public JSONArray extra_emails;
	public long update_time;
	public AnonyContact anony_contact = new AnonyContact();
	public int private_flag;

	public long disableTime;
	public long lastTime;
}
