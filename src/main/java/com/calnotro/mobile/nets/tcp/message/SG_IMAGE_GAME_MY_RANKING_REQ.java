package com.calnotro.mobile.nets.tcp.message;

/**
 * CS: SG_IMAGE_GAME_MY_RANKING_REQ
*
*/
public class SG_IMAGE_GAME_MY_RANKING_REQ extends BaseTcpRequest {
	
}
