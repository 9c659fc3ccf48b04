/*
 * Holds app-wide settings: feature switches, timeouts and expiry spans, request codes, limits,
 * page indexes, chat room types and server endpoints. As static final primitives and strings,
 * these values are inlined into each class that reads them, so changing one requires rebuilding
 * those callers too.
 */
package com.calnotro.mobile.common;

public class Constants
{
	/**
	 * Default Values
	 */
	public static final boolean USE_DEBUG                 = false;
	public static final boolean USE_SECURE                = true;
	public static final boolean USE_DEBUG_TOAST           = false;
	public static final boolean USE_DEBUG_LOG             = false;
	public static final boolean USE_EXCEPTION_LOG         = false;

	/**
	 * TIMEOUT, Expire
	 */
	public static final int     NETWORK_TIMEOUT           = 15 * 1000;
	/**
	 * The expiry values here and in the chat and advice groups below declare no unit; these two
	 * share the value 24.
	 */
	public static final int     FILE_DEPLOY_EXPIRE        = 24;
	public static final int     FRIENDS_NEW_EXPIRE        = 24;

	/**
	 * Request code
	 */
	public static final int     REQUEST_PUSH_ID           = 0;
	public static final int     REQUEST_FRIEND_SELECT     = 1;
	public static final int     REQUEST_TAKE_PHOTO        = 2;
	public static final int     REQUEST_COUNTRY_SELECT    = 3;

	/**
	 * File action
	 */
	public static final int     FILE_ACTION_DOWNLOAD      = 0;
	public static final int     FILE_ACTION_UPLOAD        = 1;

	/**
	 * Max Count
	 */
	public static final int     FRIENDS_UPLOAD_COUNT      = 100;
	public static final int     FILE_UPLOAD_MAX_COUNT     = 99;
	public static final int     FILE_DOWNLOAD_MAX_COUNT   = 99;
	public static final int     FILE_DEPLOY_MAX_COUNT     = 99;
	public static final int     FILE_DEPLOY_CONTINUE_COUNT = 10;
	public static final int     ADVICE_THUMBNAIL_WIDTH    = 1024;
	public static final int     ADVICE_LIST_PAGE_COUNT    = 30;
	public static final int     ADVICE_REPLY_PAGE_COUNT   = 30;
	public static final int     CONTACTS_EXTRACT_COUNT    = 100;

	/**
	 * MainPage
	 */
	public static final int     MAIN_PAGE_CONTACTS        = 0;
	public static final int     MAIN_PAGE_CHATS           = 1;
	public static final int     MAIN_PAGE_ADVICE          = 2;
	public static final int     MAIN_PAGE_VOTE            = 3;
	public static final int     MAIN_PAGE_SETTING         = 4;

	/**
	 * VotePage
	 */
	public static final int     VOTE_PAGE_GAME            = 0;
	public static final int     VOTE_PAGE_RANK            = 1;

	/**
	 * AdvicePage
	 */
	public static final int     ADVICE_PAGE_NEW           = 0;
	public static final int     ADVICE_PAGE_CATEGORY      = 1;
	public static final int     ADVICE_PAGE_MY            = 2;

	/**
	 * ContactsPage
	 */
	public static final int     CONTACTS_PAGE_ACCOUNT     = 0;
	public static final int     CONTACTS_PAGE_ADDRESS     = 1;

	/**
	 * ChatsPages
	 */
	public static final int     CHATS_MESSAGE_EXPIRE = 48;
	public static final int     CHATS_PICTURE_EXPIRE = 24;
	public static final int     CHATS_SYSTEM_MESSAGE_EXPIRE = 360;
	public static final int     CHATS_WRITE_MAX_LENHTH  = 1000;

	/**
	 * SMS Auth
	 */
	public static final int     SMS_AUTH_TIME_LITMIT      = 90;

	/**
	 * AdviceChat
	 */
	public static final int     ADVICE_REPLY_MAX_LENHTH   = 1000;
	/**
	 * Room type values run from 0 to 3, while the quick-button numbers below reuse 1 to 4 and 7 in
	 * a separate range, so a value such as 1 means different things depending on which group it is
	 * compared with.
	 */
	public static final int     CHATS_ROOM_SYSTEM         = 0;	// 시스템 광고 방
	public static final int     CHATS_ROOM_NORMAL         = 1;	// 1:1 및 그룹 설정 없이 그냥 임의의 채팅방
	public static final int     CHATS_ROOM_GROUP          = 2;	// 조건에 따른 그룹이 아닌 임의의 그룹
	public static final int     CHATS_ROOM_DISCOVER       = 3;	// Discover에서 변경 UI
	public static final int     CHATS_ROOM_NORMAL_ANONY_TO_REAL              = 1;	// 메세지 목록에서 간편 버튼 번호
	public static final int     CHATS_ROOM_NORMAL_ANONY_TO_SOME              = 2;	// 메세지 목록에서 간편 버튼 번호
	public static final int     CHATS_ROOM_NORMAL_SOME_TO_SOME               = 3;	// 메세지 목록에서 간편 버튼 번호
	public static final int     CHATS_ROOM_NORMAL_ANONY_TO_BBS               = 4;	// 메세지 목록에서 간편 버튼 번호
	public static final int     CHATS_ROOM_GROUP_BBS_TO_BBS               = 7;	// 메세지 목록에서 간편 버튼 번호

	public static final int     ADVICE_LOADING_DELAY = 800;

	/**
	 * Server
	 */
	public static final String WEB_URL =  "http://bbs.chatservice.example";
	public static final String HTTP_HOST = "192.168.1.27";
	public static final int HTTP_PORT = 8000;
	public static final String HTTP_PROTOCOL = "http";
	public static final String MAIN_HOST = "fs.chatservice.example";
	public static final int MAIN_PORT = 53001;
	public static final String PICTURE_HOST = "i.chatservice.example";
	public static final int PICTURE_PORT = 53002;

	/**
	 * Base
	 */
	public static final String DEVICE_TYPE_ANDROID          = "2";
	public static final String DEVICE_NAME_ANDROID          = "Android";

	/**
	 * 24 * 90 = 2160, which is 90 times the 24 used by FILE_DEPLOY_EXPIRE if both use the same
	 * unit.
	 */
	public static final int ADVICE_INFO_EXPIRE = 24 * 90;
	public static final int ADVICE_WRITE_MAX_IMAGE_COUNT = 5;
	public static final int ADVICE_WRITE_MAX_LENHTH = 1000;

	/**
	 * A limit of 1 allows a single choice per vote.
	 */
	public static final int VOTE_MAX_SELECT_COUNT = 1;

	/**
	 * Same caps as the advice writing limits: 1000 characters and 5 images.
	 */
	public static final int SETTINGS_FEEDBACK_MAX_LENHTH = 1000;
	public static final int SETTINGS_FEEDBACK_MAX_IMAGE_COUNT = 5;

}
