/*
 * Row model of a rank change, with MOVEMENT codes naming same, up and down.
 */
package com.calnotro.mobile.db.model;

public class VoteRankModel extends BaseModel {
	
	public final static int MOVEMENT_SAME = 0;
	public final static int MOVEMENT_UP = 1;
	public final static int MOVEMENT_DOWN = 2;
	
	public int rank;
	public int new_rank;
	public long ts;
	public int no;

}
