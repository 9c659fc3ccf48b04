/*
 * Holds a 128-bit signed integer both as a SignedInt128 and as a byte buffer, built from a long, a
 * string or raw bytes, and read back as a BigInteger through its formal string.
 */
package com.calnotro.mobile.common.type;

import com.calnotro.mobile.common.utils.BufferUtils;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Int128 {

	private ByteBuffer mByteBuffer;
	private SignedInt128 mSignedInt128;

	public Int128(long value){
		mSignedInt128 = new SignedInt128(value);
		mByteBuffer = mSignedInt128.serializeTo128(ByteOrder.LITTLE_ENDIAN);
	}

	public Int128(byte bytes[]){
		mByteBuffer = BufferUtils.wrap(bytes);
		// Reads four ints from the start in the buffer's byte order, so bytes needs at least 16
		// entries.
		int p0 = mByteBuffer.getInt();
		int p1 = mByteBuffer.getInt();
		int p2 = mByteBuffer.getInt();
		int p3 = mByteBuffer.getInt();
		((Buffer) mByteBuffer).flip();
	    mSignedInt128 = new SignedInt128(p0, p1, p2, p3);
	}

	public Int128(String value){
		mSignedInt128 = new SignedInt128(value);
		mByteBuffer = mSignedInt128.serializeTo128(ByteOrder.LITTLE_ENDIAN);
	}

	public BigInteger getBigInteger(){
		return new BigInteger(mSignedInt128.toFormalString());
	}

	public byte[] getArray(){
		return mByteBuffer.array();
	}

	@Override
	public String toString(){
		return getBigInteger().toString();
	}
}
