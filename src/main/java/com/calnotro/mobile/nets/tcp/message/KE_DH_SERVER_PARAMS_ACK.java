/*
 * Reads the reply to the server-params request: a response code, then three byte arrays
 * deserialized in sequence from the buffer's current position. encryptData stays as raw bytes;
 * nothing here decrypts it.
 */
package com.calnotro.mobile.nets.tcp.message;

import com.calnotro.mobile.nets.tcp.packet.RawPacket;

import java.nio.ByteBuffer;

/**
 * 
int[response_code], binary[clientNonce], binary[serverNonce], binary[encryptData]
 *
 */
public class KE_DH_SERVER_PARAMS_ACK extends  BaseKeyTcpResponse {
	public byte[] clientNonce;
	public byte[] serverNonce;
	public byte[] encryptData;
	
	@Override
	public void setBuffer(ByteBuffer buffer) {
		responseCode = buffer.getInt();
		clientNonce = RawPacket.deserializeBuffer(buffer);
		serverNonce = RawPacket.deserializeBuffer(buffer);
		encryptData = RawPacket.deserializeBuffer(buffer);
	}
}
