/*
 * Serializable rank entry for a vote question, holding its number, text, rank and movement.
 */
package com.calnotro.mobile.ui.data;

import java.io.Serializable;

public class VoteRankData implements Serializable {

	private static final long serialVersionUID = 1L;

	public int no;
	public int rank;
	public int movement;
	public String question;

	public VoteRankData() {

	}

	/**
	 * Arguments come in the order number, question, rank, movement.
	 */
	public VoteRankData(int no, String question, int rank, int movement) {

		this.no = no;
		this.question = question;
		this.rank = rank;
		this.movement = movement;
	}
}
