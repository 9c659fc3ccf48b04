/*
 * Row model for a contact, where command records the pending change.
 */
package com.calnotro.mobile.db.model;

public class ContactModel extends BaseModel {
	
	public static final int COMMAND_NONE = 0;
	public static final int COMMAND_ADD = 1;
	public static final int COMMAND_DEL = 2;
	public static final int COMMAND_MODIFY = 3;
	
	/**
	 * Each upload variant is its base command plus ten: COMMAND_ADD 1 becomes COMMAND_ADD_UPLOAD
	 * 11.
	 */
	public static final int COMMAND_ADD_UPLOAD = 11;
	public static final int COMMAND_DEL_UPLOAD = 12;
	public static final int COMMAND_MODIFY_UPLOAD = 13;
	
	/**
	 * Both indexes default to "-1" until assigned.
	 */
	public String cindex = "-1";
	public String sindex = "-1";
	public String name;
	public String phone;
	public String email;
	public String extra_phone;
	public String extra_email;
	public int copy;
	public int encrypt;
	public int command = COMMAND_NONE;
	
}
