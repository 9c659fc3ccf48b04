/*
 * Holds a friend entry for a header-style list: identifiers, names, index strings, several flags,
 * primary phone and email records, extra contacts as JSON arrays and anonymous-contact timing.
 */
package com.calnotro.mobile.ui.data;

import org.json.JSONArray;

public class FriendData extends HeaderListItemData {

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

	public String some_id;
	public String nick_name;
	public String nation_code;
	public String display_name;
	public String call_name;
	public String cindex;
	public String sindex;
	public int favorite_flag;
	public int block_flag;
	public int someid_flag;
	public int hide_flag;

	public long anony_contact_time;
	public long anony_contact_time_out;
	public int id;
	public String ipn;
	public String email;
	/**
	 * The nested records are created eagerly, so primary_pn and primary_email start non-null.
	 */
	public PrimaryPn primary_pn = new PrimaryPn();
	public PrimaryEmail primary_email = new PrimaryEmail();
	public JSONArray extra_pns;
	public JSONArray extra_emails;
	public int update_time;
	public boolean isHeaderItem;
	public int private_flag;

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if (o != null && o instanceof FriendData) {
			// Equality compares only the numeric id, so two entries with the same id match even if
			// every other field differs.
			if (this.id == ((FriendData) o).id) {
				ret = true;
			}
		}
		return ret;
	}

	public String getIpn() {
		return ipn;
	}

	public String getEmail() {
		return email;
	}
}
