/*
 * Serializable vote summary: two vote counts, the best-ranked question's number, rank and ranking
 * text, and the latest voted question's number and ranking text.
 */
package com.calnotro.mobile.ui.data;

import java.io.Serializable;

public class VoteProfileData implements Serializable {

	private static final long serialVersionUID = 1L;

	public int my_votee_count;
	public int my_vote_count;
	public int best_rank_question_no;
	public int best_rank_question_rank;
	public String best_rank_question_ranking_text;
	public int latest_voted_question_no;
	public String latest_voted_question_ranking_text;
}
