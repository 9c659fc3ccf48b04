package com.calnotro.mobile.nets.tcp.message;

/**
 * ANSWER CONTEST.
CS: SG_IMAGE_GAME_FRIENDS_RANKING_REQ
- "no" :
 *
 */
public class SG_IMAGE_GAME_FRIENDS_RANKING_REQ extends BaseTcpRequest {

	/**
	 * Game item number sent under the no key; 0 if unset.
	 */
	public int no;
}
