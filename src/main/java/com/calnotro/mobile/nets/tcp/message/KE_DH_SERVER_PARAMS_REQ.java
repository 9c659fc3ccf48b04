/*
 * Key-exchange request whose getBuffer joins two independently built parts: a plain header with
 * serverNonceHash, p, q, fingerPrint and method, then a block encrypted with serverPublicKey
 * through CipherUtils.rsaEncrypt and serialized by RawPacket. p, q and serverNonceHash appear in
 * both parts, while pq, clientNonceHash and newClientNonce appear only inside the encrypted block.
 */
package com.calnotro.mobile.nets.tcp.message;

import com.calnotro.mobile.common.type.DynamicBuffer;
import com.calnotro.mobile.common.type.Int128;
import com.calnotro.mobile.common.utils.CipherUtils;
import com.calnotro.mobile.nets.tcp.packet.RawPacket;

import java.nio.ByteBuffer;

/**
[server_nonce_hash][P][Q][finger_print][method][encrypt_data]

encrypt_data is RSA-encrypted with the server public key:
			[pq]
			[p]
			[q]
			[client_nonce_hash]
			[server_nonce_hash]
			[new_client_nonce]
 *
 */
public class KE_DH_SERVER_PARAMS_REQ extends BaseKeyTcpRequest {
	public long p;
	public long q;
	public long serverNonceHash;
	public long clientNonceHash;
	public long fingerPrint;
	public Int128 pq;
	public String newClientNonce;
	public String serverPublicKey;
	
	public int method;
	
	@Override
	public ByteBuffer getBuffer() {
		DynamicBuffer buffer = new DynamicBuffer();
		buffer.putLong(serverNonceHash);
		buffer.putLong(p);
		buffer.putLong(q);
		buffer.putLong(fingerPrint);
		buffer.putInt(method);
		
		// Serialized up front so its bytes can be appended after the fixed-width values in the
		// encrypted block.
		ByteBuffer newClientNonceBuf = RawPacket.serializeString(newClientNonce);
		
		DynamicBuffer encBuffer = new DynamicBuffer();
		// int128 type
		encBuffer.putInt128(pq);
		// long type
		encBuffer.putLong(p);
		encBuffer.putLong(q);
		encBuffer.putLong(clientNonceHash);
		encBuffer.putLong(serverNonceHash);
		
		// string type
		encBuffer.put(newClientNonceBuf);
		
		byte[] edb = null;
		try {
			// An exception from encryption is printed and not rethrown, so getBuffer itself does
			// not throw from here.
			edb = CipherUtils.rsaEncrypt(serverPublicKey, encBuffer.array());
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		ByteBuffer encData = RawPacket.serializeBuffer(edb);
		DynamicBuffer body = new DynamicBuffer();
		// Header bytes first, then the serialized ciphertext.
		body.put(buffer.array());
		body.put(encData);
		return body.getByteBuffer(); 
	}
}
