/*
 * Opening key-exchange request whose whole body is clientNonce as serialized by
 * RawPacket.serializeString, sent uncompressed as set by BaseKeyTcpRequest.
 */
package com.calnotro.mobile.nets.tcp.message;

import com.calnotro.mobile.nets.tcp.packet.RawPacket;

import java.nio.ByteBuffer;

public class KE_START_REQ extends BaseKeyTcpRequest {
	public String clientNonce;
	
	
	/**
	 * string[CN]
	 */
	@Override
	public ByteBuffer getBuffer() {
		ByteBuffer buffer = RawPacket.serializeString(clientNonce);
				
		return buffer;
	}

}
