/*
 * Payload carrying a page number and an enable flag for it.
 */
package com.calnotro.mobile.common.message.args;

public class ContactsAddHeaderData {

	public int page;
	public boolean enable;
	
	public ContactsAddHeaderData(int _page, boolean _enable) {
		this.page = _page;
		this.enable = _enable;
	}
	
}
