/*
 * Request updating both push ids, each sent with its own crc string.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SB_UPDATE_PUSH_ID_REQ extends BaseTcpRequest {
    public String push_id;
    public String push_id_crc;
    public String china_push_id;
    public String china_push_id_crc;
}
