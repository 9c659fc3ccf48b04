/*
 * Key-exchange request whose getBuffer writes fields straight into a binary body instead of JSON.
 * The caller fills the three nonce hashes, method and gb, plus the AES key and IV used for the
 * encrypted part. The encrypted part repeats the nonce hashes and the serialized gb but not
 * method, and the two parts are built in separate DynamicBuffers before being joined.
 */
package com.calnotro.mobile.nets.tcp.message;

import com.calnotro.mobile.common.type.DynamicBuffer;
import com.calnotro.mobile.common.utils.CipherUtils;
import com.calnotro.mobile.common.utils.MathUtils;
import com.calnotro.mobile.nets.tcp.packet.RawPacket;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 
[client_nonce_hash][new_client_nonce_hash][server_nonce_hash][method][gb][encrypt_data]
 *
 */
public class KE_DH_CLIENT_PARAMS_REQ extends BaseKeyTcpRequest {
	public long serverNonceHash;
	public long clientNonceHash;
	public long newClientNonceHash;
	public int method;
	public byte[] gb;
	public byte[] aesKey;
	public byte[] aesIV;
	
	/**
	 * Plain header followed by the AES-encrypted
	 * sha1(nonce hashes + gb) + nonce hashes + gb, zero-padded to 16 bytes.
	 */
	@Override
	public ByteBuffer getBuffer() {
		ByteBuffer gbb = RawPacket.serializeBuffer(gb);
		DynamicBuffer buffer = new DynamicBuffer();
		buffer.putLong(clientNonceHash);
		buffer.putLong(newClientNonceHash);
		buffer.putLong(serverNonceHash);
		buffer.putInt(method);
		buffer.put(gbb);
		
		((Buffer) gbb).rewind();
		DynamicBuffer encBuffer = new DynamicBuffer();
		encBuffer.putLong(clientNonceHash);
		encBuffer.putLong(newClientNonceHash);
		encBuffer.putLong(serverNonceHash);
		encBuffer.put(gbb);
		
		// The SHA-1 covers only the nonce hashes and gb; the padding added below is outside the
		// hash.
		byte[] hashValue = MathUtils.getSha1(encBuffer.array());
		int plainSize = hashValue.length + encBuffer.size();
		// Pads to the next multiple of 16: the 20-byte SHA-1 plus 24 bytes of hashes plus gb's
		// serialized size, e.g. plainSize 100 gives 100 % 16 = 4, so 12 zero bytes; plainSize 96
		// gives 16, which is reset to 0.
		int padBoundary = 16 - plainSize % 16;
		if (padBoundary == 16)
			padBoundary = 0;
		int padSize = plainSize + padBoundary;
		byte[] padBytes = new byte[padBoundary];
		
		DynamicBuffer encPlain = new DynamicBuffer();
		encPlain.put(hashValue);
		encPlain.put(encBuffer.array());
		// Order matters: hash first, then the hashed bytes, then the zero padding.
		encPlain.put(padBytes);
		
		byte[] encData = CipherUtils.aesEncrypt(aesKey, aesIV, encPlain.array());
		
		ByteBuffer encDataBuf = RawPacket.serializeBuffer(encData);
		DynamicBuffer body = new DynamicBuffer();
		// The plain header goes first, then the serialized ciphertext, so the encrypted part can
		// be located after the header.
		body.put(buffer.array());
		body.put(encDataBuf);
		
		return body.getByteBuffer(); 
	}
}
