/*
 * Section header row for the friend list that marks itself as a header and carries a title.
 */
package com.calnotro.mobile.ui.data;

public class FriendHeaderData extends HeaderListItemData {

	public String title;
	public int index;

	public FriendHeaderData() {
		this.isHeader = true;
	}

	public FriendHeaderData(String title) {

		this();
		this.title = title;
	}
}
