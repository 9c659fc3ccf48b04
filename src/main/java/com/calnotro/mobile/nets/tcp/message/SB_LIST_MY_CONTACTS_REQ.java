/*
 * Request for the caller's contact list; it carries no fields of its own.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SB_LIST_MY_CONTACTS_REQ extends BaseTcpRequest {
}
