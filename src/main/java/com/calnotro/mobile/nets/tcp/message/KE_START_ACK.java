/*
 * Decodes the first key-exchange reply in the order its header comment gives: response code,
 * server nonce bytes, client nonce hash, fingerprint, 128-bit pq and method. Each get advances the
 * buffer, so the reads must stay in this order, and because isSuccess is not overridden, success
 * means the responseCode read here is 0.
 */
package com.calnotro.mobile.nets.tcp.message;

import com.calnotro.mobile.common.type.Int128;
import com.calnotro.mobile.common.utils.BufferUtils;
import com.calnotro.mobile.nets.tcp.packet.RawPacket;

import java.nio.ByteBuffer;

/**
 * 
 int[response_code], binary[SN],long[CN_HASH],long[finger_print],128[pq],int[method] 
 *
 */
public class KE_START_ACK extends BaseKeyTcpResponse {
	public byte[] serverNonce;
	public long clientNonceHash;
	public long fingerPrint;
	public Int128 pq;
	public int method;

	@Override
	public void setBuffer(ByteBuffer buffer) {
		responseCode = buffer.getInt();
		serverNonce = RawPacket.deserializeBuffer(buffer);
		clientNonceHash = buffer.getLong();
		fingerPrint = buffer.getLong();
		pq = BufferUtils.getInt128(buffer);
		method = buffer.getInt();
	}

}
