package com.calnotro.mobile.nets.tcp.message;

/**
 * 나의 랜덤 질문
 *
 */
public class SG_IMAGE_GAME_MY_RANDOM_QUESTION_REQ extends BaseTcpRequest {

}
