/*
 * Holds the user's rank on one question plus a link, text and image for sharing it.
 */
package com.calnotro.mobile.ui.data;

public class VoteMyRankData {

	public int no;
	public int rank;
	public String question;
	public String share_link;
	public String share_text;
	public String share_image;
}
