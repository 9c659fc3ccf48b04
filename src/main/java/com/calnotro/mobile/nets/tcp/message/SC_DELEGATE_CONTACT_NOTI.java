package com.calnotro.mobile.nets.tcp.message;

/**
 * 대리 리스트 갱신 등의 동기화 메시지
 * @see	
SC >> CA Notification
CS: SC_DELEGATE_CONTACT_NOTI

Client should send SC_GET_CONTACT_LIST_REQ to update contact-list and open profile view to delegte.

The opened-by information will be received from notification or received message after successful re-delegation.
 *
 */
public class SC_DELEGATE_CONTACT_NOTI extends BaseTcpNotification {

}
