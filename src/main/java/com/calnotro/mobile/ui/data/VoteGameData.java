/*
 * Serializable vote question row holding a status code, question number, text, rank and rank
 * movement.
 */
package com.calnotro.mobile.ui.data;

import java.io.Serializable;

public class VoteGameData implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int STATUS_NEW = 0;
	public static final int STATUS_VOTED = 1;
	public static final int STATUS_LOCKED = 2;

	public int status;
	public int no;
	public String text;
	public int rank;
	public int movement;

	public VoteGameData() {

	}

	/**
	 * The title argument is stored in the text field.
	 */
	public VoteGameData(int status, int no, String title, int rank, int movement) {

		this.status = status;
		this.no = no;
		this.text = title;
		this.rank = rank;
		this.movement = movement;
	}
}
