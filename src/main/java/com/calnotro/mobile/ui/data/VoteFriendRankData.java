/*
 * List row ranking a friend by votes, with contact details and flags for selection and self.
 */
package com.calnotro.mobile.ui.data;

public class VoteFriendRankData extends HeaderListItemData {

	public int rank;
	public String ipn;
	public String email;
	public int vote_count;
	public String call_name;
	public boolean isSelected;
	public int no;
	public boolean isMe;
}
