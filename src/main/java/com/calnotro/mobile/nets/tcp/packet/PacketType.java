/*
 * Defines the table of message kinds for the TCP packet layer. Each PacketType instance pairs a
 * protocol group number with a packet number, plus a flag that marks notifications. The group
 * numbers are the int constants at the top, and every message kind is a shared static instance
 * built from one of them. A request takes a packet number, its acknowledgement takes the request
 * number plus one, and most families that have a notification place it at the request number plus
 * three. The fields are public, and all but name are final, so code elsewhere reads them directly.
 * isSomeProtocol separates the key-exchange group from every other value by the group number
 * alone.
 */
package com.calnotro.mobile.nets.tcp.packet;

public class PacketType {

	///////////////////////////////////////////////
	//프로토콜 기본
	public static final int SOME_BASE = 3333;
	/**
	 * Group numbers are compile-time constants, so the static PacketType fields below can use them
	 * wherever they are declared. A kind is identified only by the pair of its group and its
	 * packet number, so packet 1 appears in the SB, SV, SP, SC, BBS, SG and P2P groups without
	 * clashing.
	 */
	public static final int SOME_VERIFY = 22;
	public static final int SOME_PERSONAL = 333;
	public static final int SOME_BBS = 475743;
	public static final int SOME_CHAT = 4444;
	public static final int SOME_GAME = 666666;
	public static final int SOME_P2P = 828;
	public static final int SOME_SYSTEM = 999999999;
	/**
	 * KEY is the one group number for which isSomeProtocol returns false. If it were changed to
	 * equal another group's number, that group's packets would also test as false there.
	 */
	public static final int KEY = 1000;

	/**
	 * Holds one of the group constants above, but the constructors accept any int and do not check
	 * that it matches one of them.
	 */
	public final int protocol;	//위의 정의에 있는 프로토콜 타입
	/**
	 * This number is unique only within its group. Every (protocol, packet) pair declared in this
	 * class is distinct, so a new kind must take a packet number not yet used in its group.
	 */
	public final int packet;	//각 상수(아래 정의)
	/**
	 * Only the three-argument constructor sets this from an argument; the two-argument form stores
	 * false. Requests and acknowledgements therefore report false, as do the kinds named NOTI that
	 * pass false explicitly.
	 */
	public final boolean isNotification;

	/**
	 * This is the only non-final field, and neither constructor assigns it, so it is null until
	 * code elsewhere sets it. Because the instances are shared statics, a value set once is seen
	 * by every user of that kind.
	 */
	public String name;

	///////////////////////////////////////////////
	//기본 관련 프로토콜

	//초기 연결하고 서비스 수행하기 전에 필요한 기초 프로토콜
	public static final PacketType SB_NEW_CONNECTION_REQ = new PacketType(SOME_BASE, 1);
	/**
	 * Every REQ/ACK pair in this class places the acknowledgement at the request number plus one;
	 * here that is 1 and 2.
	 */
	public static final PacketType SB_NEW_CONNECTION_ACK = new PacketType(SOME_BASE, 2);

	//로그인 시 사용
	public static final PacketType SB_LOGIN_REQ = new PacketType(SOME_BASE, 3);
	public static final PacketType SB_LOGIN_ACK = new PacketType(SOME_BASE, 4);

	//내 프로필 정보를 서버로부터 받아올 경우
	public static final PacketType SB_GET_MY_PROFILE_REQ = new PacketType(SOME_BASE, 11);
	public static final PacketType SB_GET_MY_PROFILE_ACK = new PacketType(SOME_BASE, 12);

	//회원 탈퇴 요청 시 사용
	public static final PacketType SB_RETIRE_SERVICE_REQ = new PacketType(SOME_BASE, 101);
	public static final PacketType SB_RETIRE_SERVICE_ACK = new PacketType(SOME_BASE, 102);

	public static final PacketType SB_UPLOAD_INSECURE_PICTURE_REQ = new PacketType(SOME_BASE, 201);
	public static final PacketType SB_UPLOAD_INSECURE_PICTURE_ACK = new PacketType(SOME_BASE, 202);
	/**
	 * A second upload pair in the same group, 205 and 206, kept apart from 201 and 202 so the two
	 * kinds remain distinct pairs.
	 */
	public static final PacketType SB_UPLOAD_INSECURE_PICTURE_1_REQ = new PacketType(SOME_BASE, 205);
	public static final PacketType SB_UPLOAD_INSECURE_PICTURE_1_ACK = new PacketType(SOME_BASE, 206);

	//신규 푸시아이디를 서버에 업로드하는 프로토콜
	public static final PacketType SB_UPDATE_PUSH_ID_REQ = new PacketType(SOME_BASE, 91);
	/**
	 * Numbers do not follow declaration order: 91 and 92 are declared between 206 and 301. Finding
	 * the next free number therefore means checking the whole group, not just the last line.
	 */
	public static final PacketType SB_UPDATE_PUSH_ID_ACK = new PacketType(SOME_BASE, 92);

	//임의의 접속자의 프로필 정보를 얻어오기 위해 사용
	public static final PacketType SB_GET_PROFILE_REQ = new PacketType(SOME_BASE, 301);
	public static final PacketType SB_GET_PROFILE_ACK = new PacketType(SOME_BASE, 302);

	/*** 연락처 관련 프로토콜 */
	//나에게 신규 연락처를 발급하는 프로토콜
	public static final PacketType SB_ISSUE_MY_NEW_CONTACT_REQ  = new PacketType(SOME_BASE, 401);
	public static final PacketType SB_ISSUE_MY_NEW_CONTACT_ACK = new PacketType(SOME_BASE, 402);
	//나에게 발급된 연락처 리스팅 받기
	public static final PacketType SB_LIST_MY_CONTACTS_REQ = new PacketType(SOME_BASE, 403);
	public static final PacketType SB_LIST_MY_CONTACTS_ACK = new PacketType(SOME_BASE, 404);
	//나에게 발급된 연락처 삭제 시 사용
	public static final PacketType SB_DELETE_MY_CONTACT_REQ  = new PacketType(SOME_BASE, 405);
	public static final PacketType SB_DELETE_MY_CONTACT_ACK = new PacketType(SOME_BASE, 406);

	// 연락처를 이용한 프로필 정보 얻기
	public static final PacketType SB_GET_CONTACT_REQ  = new PacketType(SOME_BASE, 407);
	public static final PacketType SB_GET_CONTACT_ACK = new PacketType(SOME_BASE, 408);


	///////////////////////////////////////////////
	//본인 인증 관련 프로토콜
	public static final PacketType SV_TRY_VERIFY_PN_REQ = new PacketType(SOME_VERIFY, 1);
	public static final PacketType SV_TRY_VERIFY_PN_ACK = new PacketType(SOME_VERIFY, 2);

	public static final PacketType SV_CONFIRM_VERIFY_PN_REQ = new PacketType(SOME_VERIFY, 3);
	public static final PacketType SV_CONFIRM_VERIFY_PN_ACK = new PacketType(SOME_VERIFY, 4);

	public static final PacketType SV_CONFIRM_VERIFY_DEVICE_REQ = new PacketType(SOME_VERIFY, 13);
	public static final PacketType SV_CONFIRM_VERIFY_DEVICE_ACK = new PacketType(SOME_VERIFY, 14);

	//이메일 검증 프로토콜
	public static final PacketType SV_TRY_VERIFY_EMAIL_REQ = new PacketType(SOME_VERIFY, 15);
	public static final PacketType SV_TRY_VERIFY_EMAIL_ACK = new PacketType(SOME_VERIFY, 16);

	public static final PacketType SV_ALLOW_MULTI_DEVICE_AUTH_REQ = new PacketType(SOME_VERIFY, 21);
	public static final PacketType SV_ALLOW_MULTI_DEVICE_AUTH_ACK = new PacketType(SOME_VERIFY, 22);



	///////////////////////////////////////////////
	//개인 설정 관련 프로토콜
	public static final PacketType SP_UPLOAD_CONTACT_LIST_REQ = new PacketType(SOME_PERSONAL, 1);
	public static final PacketType SP_UPLOAD_CONTACT_LIST_ACK = new PacketType(SOME_PERSONAL, 2);
	/**
	 * Built with an explicit false, so isNotification is false for this kind even though its name
	 * ends in NOTI. Its number 6 lies outside the 1 to 4 used by the request and acknowledgement
	 * kinds of this family.
	 */
	public static final PacketType SP_UPLOAD_CONTACT_LIST_ACK_NOTI = new PacketType(SOME_PERSONAL, 6, false);
	public static final PacketType SP_GET_CONTACT_LIST_REQ = new PacketType(SOME_PERSONAL, 3);
	public static final PacketType SP_GET_CONTACT_LIST_ACK = new PacketType(SOME_PERSONAL, 4);	

	public static final PacketType SP_UPDATE_PROFILE_REQ = new PacketType(SOME_PERSONAL, 1001);
	public static final PacketType SP_UPDATE_PROFILE_ACK = new PacketType(SOME_PERSONAL, 1002);
	public static final PacketType SP_GET_PROFILE_REQ = new PacketType(SOME_PERSONAL, 1003);
	public static final PacketType SP_GET_PROFILE_ACK = new PacketType(SOME_PERSONAL, 1004);

	///////////////////////////////////////////////
	//채팅 관련 프로토콜
	//실명제 -> 1:1 
	public static final PacketType SC_ANONYMOUS_CONTACT_TO_REAL_NAME_REQ = new PacketType(SOME_CHAT, 1);
	public static final PacketType SC_ANONYMOUS_CONTACT_TO_REAL_NAME_ACK = new PacketType(SOME_CHAT, 2);
	/**
	 * Notification number 12 does not follow the request-plus-three spacing. Request 1 plus three
	 * would give 4, which SC_LIST_CHAT_ROOMS_ACK already uses in this group.
	 */
	public static final PacketType SC_ANONYMOUS_CONTACT_TO_REAL_NAME_NOTI = new PacketType(SOME_CHAT, 12, true);	


	public static final PacketType SC_LIST_CHAT_ROOMS_REQ = new PacketType(SOME_CHAT, 3);
	public static final PacketType SC_LIST_CHAT_ROOMS_ACK = new PacketType(SOME_CHAT, 4);

	public static final PacketType SC_SAY_CHAT_ROOM_REQ = new PacketType(SOME_CHAT, 5);
	public static final PacketType SC_SAY_CHAT_ROOM_ACK = new PacketType(SOME_CHAT, 6);

	//임의의 유저의 채팅방 오픈 요청 시 사용
	public static final PacketType SC_ACCEPT_CHAT_REQ = new PacketType(SOME_CHAT, 7);
	public static final PacketType SC_ACCEPT_CHAT_ACK = new PacketType(SOME_CHAT, 8);
	/**
	 * Here the spacing does hold: request 7, acknowledgement 8, notification 10.
	 */
	public static final PacketType SC_ACCEPT_CHAT_NOTI = new PacketType(SOME_CHAT, 10, true);	

	//채팅방 접속 시 사용
	public static final PacketType SC_ENTER_CHAT_ROOM_REQ = new PacketType(SOME_CHAT, 21);
	public static final PacketType SC_ENTER_CHAT_ROOM_ACK = new PacketType(SOME_CHAT, 22);
	/**
	 * A typical full family: request 21, acknowledgement 22, and notification 24 with
	 * isNotification true. Number 23 is not used in this group.
	 */
	public static final PacketType SC_ENTER_CHAT_ROOM_NOTI = new PacketType(SOME_CHAT, 24, true);	

	//과거 대화 내용 히스토리 요청 시 사용
	public static final PacketType SC_LOAD_CHAT_HISTORY_REQ = new PacketType(SOME_CHAT, 31);
	public static final PacketType SC_LOAD_CHAT_HISTORY_ACK = new PacketType(SOME_CHAT, 32);

	//임의의 친구를 대화에 참여시키기 위해 사용함.. 
	public static final PacketType SC_INVITE_FRIEND_JOIN_IN_CHAT_ROOM_REQ = new PacketType(SOME_CHAT, 41);
	public static final PacketType SC_INVITE_FRIEND_JOIN_IN_CHAT_ROOM_ACK = new PacketType(SOME_CHAT, 42);

	public static final PacketType SC_STAY_CHAT_ROOM_REQ = new PacketType(SOME_CHAT, 51);
	public static final PacketType SC_STAY_CHAT_ROOM_ACK = new PacketType(SOME_CHAT, 52);
	/**
	 * Same layout as the entry family, shifted by 30: 51, 52 and 54.
	 */
	public static final PacketType SC_STAY_CHAT_ROOM_NOTI = new PacketType(SOME_CHAT, 54, true);

	//대화방 신고하기
	public static final PacketType SC_BLAME_CHAT_ROOM_REQ = new PacketType(SOME_CHAT, 61);
	public static final PacketType SC_BLAME_CHAT_ROOM_ACK = new PacketType(SOME_CHAT, 62);
	public static final PacketType SC_BLAME_CHAT_ROOM_NOTI = new PacketType(SOME_CHAT, 64, true);

	//대화방 나가기
	public static final PacketType SC_LEAVE_CHAT_ROOM_REQ = new PacketType(SOME_CHAT, 71);
	public static final PacketType SC_LEAVE_CHAT_ROOM_ACK = new PacketType(SOME_CHAT, 72);
	public static final PacketType SC_LEAVE_CHAT_ROOM_NOTI = new PacketType(SOME_CHAT, 74, true);


	//미확인 대화정보 조회
	public static final PacketType SC_UNREAD_FRIENDS_REQ = new PacketType(SOME_CHAT, 91);
	public static final PacketType SC_UNREAD_FRIENDS_ACK = new PacketType(SOME_CHAT, 92);
	public static final PacketType SC_INVITE_UNREAD_FRIENDS_REQ = new PacketType(SOME_CHAT, 93);
	public static final PacketType SC_INVITE_UNREAD_FRIENDS_ACK = new PacketType(SOME_CHAT, 94);

	public static final PacketType SC_BLOCK_ANONY_CONTACTS_REQ = new PacketType(SOME_CHAT, 601);
	/**
	 * Numbers 601 and 602 share the SOME_CHAT group with the low chat numbers. Only the packet
	 * number separates them from the other SC kinds.
	 */
	public static final PacketType SC_BLOCK_ANONY_CONTACTS_ACK = new PacketType(SOME_CHAT, 602);

	/*** 그룹/채팅 새 메시지 노티 */
	public static final PacketType SC_NEW_CHAT_MSG_NOTI = new PacketType(SOME_CHAT, 100, false);	

	///////////////////////////////////////////////
	//'그룹'대화 관련 프로토콜		
	//생성 시 사용
	public static final PacketType SC_CREATE_ANONY_GROUP_CHAT_ROOM_REQ = new PacketType(SOME_CHAT, 2001);
	/**
	 * Group-room kinds use numbers from 2001 upward in the same SOME_CHAT group, so they are told
	 * apart from the lower chat kinds by packet number, not by a separate group.
	 */
	public static final PacketType SC_CREATE_ANONY_GROUP_CHAT_ROOM_ACK = new PacketType(SOME_CHAT, 2002);
	//친구가 신규 그룹방을 만든 경우 전파 용도
	public static final PacketType SC_CREATE_ANONY_GROUP_CHAT_ROOM_NOTI = new PacketType(SOME_CHAT, 2006, true);

	//초대하기 요청 시 사용
	public static final PacketType SC_INVITE_REQ = new PacketType(SOME_CHAT, 2011);
	public static final PacketType SC_INVITE_ACK = new PacketType(SOME_CHAT, 2012);
	//초대에 의해서 새로운 사람들이 그룹방에 입장한 경우 전파 용도
	public static final PacketType SC_INVITE_NOTI = new PacketType(SOME_CHAT, 2014, true);

	//그룹 채팅방 정보 변경 요청 시 사용
	public static final PacketType SC_CHANGE_ROOM_INFO_REQ = new PacketType(SOME_CHAT, 2021);
	public static final PacketType SC_CHANGE_ROOM_INFO_ACK = new PacketType(SOME_CHAT, 2022);
	//그룹 채팅방 정보 변경 시 전파용도
	public static final PacketType SC_CHANGE_ROOM_INFO_NOTI = new PacketType(SOME_CHAT, 2024, true);

	//닉네임 번호 프로필 사진 등 개인 정보 수정 시 사용
	public static final PacketType SC_CHANGE_MY_INFO_REQ = new PacketType(SOME_CHAT, 2031);
	public static final PacketType SC_CHANGE_MY_INFO_ACK = new PacketType(SOME_CHAT, 2032);
	//개인 정보 변경 전파 용도
	public static final PacketType SC_CHANGE_MY_INFO_NOTI = new PacketType(SOME_CHAT, 2034, true);

	//그룹 채팅방 기본 정보 확인 요청 시 사용
	public static final PacketType SC_GET_ROOM_INFO_REQ = new PacketType(SOME_CHAT, 2041);
	public static final PacketType SC_GET_ROOM_INFO_ACK = new PacketType(SOME_CHAT, 2042);

	//채팅방 알림 끄기
	public static final PacketType SC_MUTE_CHAT_ROOM_REQ = new PacketType(SOME_CHAT, 2101);
	public static final PacketType SC_MUTE_CHAT_ROOM_ACK = new PacketType(SOME_CHAT, 2102);

	//화면 캡처 시도 시 사용
	public static final PacketType SC_TRY_SHOT_SCREEN_REQ = new PacketType(SOME_CHAT, 2103);
	public static final PacketType SC_TRY_SHOT_SCREEN_ACK = new PacketType(SOME_CHAT, 2104);
	/**
	 * Request 2103, acknowledgement 2104, notification 2106. This sits right after the mute pair
	 * 2101 and 2102, leaving no gap between the two families.
	 */
	public static final PacketType SC_TRY_SHOT_SCREEN_NOTI = new PacketType(SOME_CHAT, 2106, true);

	//메시지 삭제 시 사용
	public static final PacketType SC_DELETE_MSG_REQ = new PacketType(SOME_CHAT, 2111);
	public static final PacketType SC_DELETE_MSG_ACK = new PacketType(SOME_CHAT, 2112);
	public static final PacketType SC_DELETE_MSG_NOTI = new PacketType(SOME_CHAT, 2114, true);

	//연락처 위임 노티
	public static final PacketType SC_DELEGATE_CONTACT_NOTI = new PacketType(SOME_CHAT, 2220, true);

	////// #############읽음 확인#################
	//	내가 읽음 확인 체크시 사용
	public static final PacketType SC_CHECK_READ_REQ = new PacketType(SOME_CHAT, 2301);
	//	-> 채팅방의 멤버의 메시지별 읽음 확인인덱스를 받을 때 사용
	public static final PacketType SC_CHECK_READ_NOTI = new PacketType(SOME_CHAT, 2304, false);	
	// 채팅방 특정 멤버의 메시지별 읽음 확인 인덱스 얻음
	public static final PacketType SC_GET_CHAT_ROOMS_MSG_INDEX_REQ = new PacketType(SOME_CHAT, 2315);
	/**
	 * Like SC_CHECK_READ_NOTI, this kind is built with false and has no ACK kind. Its number 2318
	 * is request 2315 plus three.
	 */
	public static final PacketType SC_GET_CHAT_ROOMS_MSG_INDEX_NOTI = new PacketType(SOME_CHAT, 2318, false);	


	///////////////////////////////////////////////
	//게시판 게시물 관련 프로토콜
	//게시판 리스트 조회 시 사용
	public static final PacketType BBS_LIST_REQ = new PacketType(SOME_BBS, 1);
	/**
	 * Board kinds live in SOME_BBS. Post and reply numbers interleave (1 to 6 and 11 to 14), so
	 * free slots must be checked against the whole group.
	 */
	public static final PacketType BBS_LIST_ACK = new PacketType(SOME_BBS, 2);

	public static final PacketType BBS_POST_REQ = new PacketType(SOME_BBS, 3);
	public static final PacketType BBS_POST_ACK = new PacketType(SOME_BBS, 4);
	/**
	 * Notification 26 is not request 3 plus three. That would be 6, which BBS_POST_REPLY_ACK
	 * already takes.
	 */
	public static final PacketType BBS_POST_NOTI = new PacketType( SOME_BBS, 26, true);

	//게시물 정보 조회 시 사용
	public static final PacketType BBS_GET_REQ = new PacketType(SOME_BBS, 11);
	public static final PacketType BBS_GET_ACK = new PacketType(SOME_BBS, 12);

	public static final PacketType BBS_LIST_REPLY_REQ = new PacketType(SOME_BBS, 13);
	public static final PacketType BBS_LIST_REPLY_ACK = new PacketType(SOME_BBS, 14);

	public static final PacketType BBS_POST_REPLY_REQ = new PacketType(SOME_BBS, 5);
	public static final PacketType BBS_POST_REPLY_ACK = new PacketType(SOME_BBS, 6);
	/**
	 * Request 5, acknowledgement 6 and notification 8 follow the request-plus-three spacing.
	 */
	public static final PacketType BBS_POST_REPLY_NOTI = new PacketType( SOME_BBS, 8, true);	

	//게시물과 관련된 각종 동작 수행
	public static final PacketType BBS_ACTION_REQ = new PacketType( SOME_BBS, 21);
	public static final PacketType BBS_ACTION_ACK = new PacketType( SOME_BBS, 22);
	public static final PacketType BBS_ACTION_NOTI = new PacketType( SOME_BBS, 24, true);

	public static final PacketType BBS_MUTE_POST_REQ = new PacketType( SOME_BBS, 31);
	public static final PacketType BBS_MUTE_POST_ACK = new PacketType( SOME_BBS, 32);

	//댓글 작성자 차단 시 사용
	public static final PacketType BBS_BLOCK_REPLIER_REQ = new PacketType( SOME_BBS, 35);
	public static final PacketType BBS_BLOCK_REPLIER_ACK = new PacketType( SOME_BBS, 36);

	///////////////////////////////////////////////
	//게임 관련 프로토콜
	//이미지 맞추기 게임에 문제 풀때 사용 
	public static final PacketType SG_IMAGE_GAME_MY_RANDOM_QUESTION_REQ = new PacketType(SOME_GAME, 7);
	/**
	 * No game kind has a notification. Every one uses the two-argument constructor, so
	 * isNotification is false throughout SOME_GAME.
	 */
	public static final PacketType SG_IMAGE_GAME_MY_RANDOM_QUESTION_ACK = new PacketType(SOME_GAME, 8);

	public static final PacketType SG_IMAGE_GAME_VOTE_REQ = new PacketType(SOME_GAME, 1);
	public static final PacketType SG_IMAGE_GAME_VOTE_ACK = new PacketType(SOME_GAME, 2);
	//점수 정보 요청시 사용
	public static final PacketType SG_IMAGE_GAME_MY_RANKING_REQ = new PacketType(SOME_GAME, 3);
	public static final PacketType SG_IMAGE_GAME_MY_RANKING_ACK = new PacketType(SOME_GAME, 4);

	//친구들의 게임 랭킹 확인 시 사용
	public static final PacketType SG_IMAGE_GAME_FRIENDS_RANKING_REQ = new PacketType(SOME_GAME, 9);
	public static final PacketType SG_IMAGE_GAME_FRIENDS_RANKING_ACK = new PacketType(SOME_GAME, 10);

	//나 자신이 게임에 출제한 문제 목록 확인 시 사용
	public static final PacketType SG_IMAGE_GAME_MY_QUESTIONS_REQ = new PacketType(SOME_GAME, 11);
	public static final PacketType SG_IMAGE_GAME_MY_QUESTIONS_ACK = new PacketType(SOME_GAME, 12);


	///////////////////////////////////////////////
	//시스템 관련 프로토콜
	public static final PacketType SS_USER_ALARM_CONFIG_REQ = new PacketType(SOME_SYSTEM, 901);
	/**
	 * In SOME_SYSTEM, the settings and feedback pairs use 901 to 906, while the heartbeat uses
	 * 2000 and 2001.
	 */
	public static final PacketType SS_USER_ALARM_CONFIG_ACK = new PacketType(SOME_SYSTEM, 902);

	public static final PacketType SS_SEND_FEEDBACK_REQ = new PacketType(SOME_SYSTEM, 905);
	public static final PacketType SS_SEND_FEEDBACK_ACK = new PacketType(SOME_SYSTEM, 906);


	public static final PacketType SS_HEART_BEAT_REQ = new PacketType(SOME_SYSTEM, 2000);
	/**
	 * The heartbeat request number 2000 is even, unlike most requests here, but its
	 * acknowledgement still sits at request plus one.
	 */
	public static final PacketType SS_HEART_BEAT_ACK = new PacketType(SOME_SYSTEM, 2001);


	/////////////////////////////////////////////
	//P2P 관련 프로토콜 
	//파일 업로드 시작
	public static final PacketType P2P_START_UPLOAD_FILE_REQ = new PacketType(SOME_P2P, 1);
	/**
	 * Every P2P family with a NOTI uses the request-plus-three spacing: 1/4, 11/14, 101/104,
	 * 111/114, 121/124 and 141/144.
	 */
	public static final PacketType P2P_START_UPLOAD_FILE_ACK = new PacketType(SOME_P2P, 2);
	public static final PacketType P2P_START_UPLOAD_FILE_NOTI = new PacketType(SOME_P2P, 4, true);

	// 다운로드 요청메시지
	public static final PacketType P2P_TRY_DOWNLOAD_FILE_REQ = new PacketType(SOME_P2P, 11);
	public static final PacketType P2P_TRY_DOWNLOAD_FILE_ACK = new PacketType(SOME_P2P, 12);
	public static final PacketType P2P_TRY_DOWNLOAD_FILE_NOTI = new PacketType(SOME_P2P, 14, true);

	//대화 시작 시 사용
	public static final PacketType P2P_TALK_REQ = new PacketType(SOME_P2P, 101);
	public static final PacketType P2P_TALK_ACK = new PacketType(SOME_P2P, 102);
	public static final PacketType P2P_TALK_NOTI = new PacketType(SOME_P2P, 104, true);

	//다운로드 시작!
	public static final PacketType P2P_BEGIN_DOWNLOAD_FILE_REQ = new PacketType(SOME_P2P, 111);
	public static final PacketType P2P_BEGIN_DOWNLOAD_FILE_ACK = new PacketType(SOME_P2P, 112);
	public static final PacketType P2P_BEGIN_DOWNLOAD_FILE_NOTI = new PacketType(SOME_P2P, 114, true);

	//다운로드 종료!
	public static final PacketType P2P_FINISH_DOWNLOAD_FILE_REQ = new PacketType(SOME_P2P, 121);
	public static final PacketType P2P_FINISH_DOWNLOAD_FILE_ACK = new PacketType(SOME_P2P, 122);
	public static final PacketType P2P_FINISH_DOWNLOAD_FILE_NOTI = new PacketType(SOME_P2P, 124, true);

	//내가 업로드,다운로드해야 하거나 하고 있는 파일들에 대한 리스트 요청시 사용
	public static final PacketType PACKET_TYPE_P2P_GET_TRANSFER_FILES_REQ = new PacketType(SOME_P2P, 131);
	/**
	 * These carry a PACKET_TYPE_ prefix unlike the other P2P kinds, but they are built the same
	 * way, in SOME_P2P with numbers 131 and 132.
	 */
	public static final PacketType PACKET_TYPE_P2P_GET_TRANSFER_FILES_ACK = new PacketType(SOME_P2P, 132);

	/**
	 * 파일 Transfer State를 바꾸고자 할경우 사용
	 */
	public static final PacketType P2P_UPDATE_FILE_TRANSFER_STATE_REQ = new PacketType(SOME_P2P, 141);
	public static final PacketType P2P_UPDATE_FILE_TRANSFER_STATE_ACK = new PacketType(SOME_P2P, 142);
	public static final PacketType P2P_UPDATE_FILE_TRANSFER_STATE_NOTI = new PacketType(SOME_P2P, 144, true);

	//////////////////////////////////////////
	// 키 교환
	public static final PacketType KE_START_REQ = new PacketType(KEY, 3);
	/**
	 * Key-exchange kinds sit in the KEY group, so isSomeProtocol(KE_START_REQ.protocol) returns
	 * false. Their numbers start at 3, and no kind here uses 1 or 2 in that group.
	 */
	public static final PacketType KE_START_ACK = new PacketType(KEY, 4);

	public static final PacketType KE_DH_SERVER_PARAMS_REQ = new PacketType(KEY, 5);
	public static final PacketType KE_DH_SERVER_PARAMS_ACK = new PacketType(KEY, 6);

	public static final PacketType KE_DH_CLIENT_PARAMS_REQ = new PacketType(KEY, 7);
	public static final PacketType KE_DH_CLIENT_PARAMS_ACK = new PacketType(KEY, 8);

	///////////////////////////////////////////////
	public static boolean isSomeProtocol(int protocol){
		// Compares only against KEY, so any other int returns true, including one that matches no
		// group above. For example, isSomeProtocol(1000) is false, while isSomeProtocol(3333) and
		// isSomeProtocol(7) are both true.
		return protocol != KEY;
	}

	/**
	 * Used for requests and acknowledgements. It delegates with false so that all three final
	 * fields are assigned in one place.
	 */
	public PacketType(int protocol, int packet){
		this(protocol,packet,false);
	}

	/**
	 * Performs no checks on its arguments. Every static instance above is built through here while
	 * the class initialises. equals is not overridden in this class, so two instances with the
	 * same numbers are distinct under equals.
	 */
	public PacketType(int protocol, int packet, boolean isNoty){	
		this.protocol = protocol;
		this.packet = packet;
		this.isNotification = isNoty;
	}
}
