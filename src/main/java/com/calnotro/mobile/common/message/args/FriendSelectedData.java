/*
 * Serializable holder for a contact's name, phone and email; all fields start null.
 */
package com.calnotro.mobile.common.message.args;

import java.io.Serializable;

public class FriendSelectedData implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public String phone;
	public String email;
	
}
