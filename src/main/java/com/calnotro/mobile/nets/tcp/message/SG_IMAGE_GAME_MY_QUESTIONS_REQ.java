package com.calnotro.mobile.nets.tcp.message;

/**
 * 나의 질문 리스트
 *
 */
public class SG_IMAGE_GAME_MY_QUESTIONS_REQ extends BaseTcpRequest {

}
