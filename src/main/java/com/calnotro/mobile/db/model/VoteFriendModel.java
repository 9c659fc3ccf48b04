/*
 * Row model of a vote friend: name, ipn, email and no.
 */
package com.calnotro.mobile.db.model;

public class VoteFriendModel extends BaseModel {

	public String name;
	public String ipn;
	public String email;
	public int no;

}
