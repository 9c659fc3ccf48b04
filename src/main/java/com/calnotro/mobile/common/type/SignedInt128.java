/*
 * Holds a signed 128-bit value as four 32-bit two's-complement words. The value can be built from
 * a long, a decimal string or the raw words. It comes back out as 16 bytes or as a signed decimal
 * string. Numbers are masked to 128 bits on the way in, and v3 is read as the signed top word on
 * the way out.
 */
package com.calnotro.mobile.common.type;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A signed 128-bit integer as four 32-bit words, v0 the lowest and v3 holding the sign.
 */
public class SignedInt128 {

    /**
     * All 128 bits set. And-ing with it turns a negative BigInteger into its two's-complement bit
     * pattern, so -1 becomes 2^128-1 and every word becomes 0xffffffff.
     */
    private static final BigInteger MASK = BigInteger.ONE.shiftLeft(128).subtract(BigInteger.ONE);

    private int v0;
    private int v1;
    private int v2;
    private int v3;

    public SignedInt128(long value) {
        this(BigInteger.valueOf(value));
    }

    public SignedInt128(int v0, int v1, int v2, int v3) {
        this.v0 = v0;
        this.v1 = v1;
        this.v2 = v2;
        this.v3 = v3;
    }

    public SignedInt128(String decimal) {
        this(new BigInteger(decimal));
    }

    private SignedInt128(BigInteger value) {
        BigInteger bits = value.and(MASK);
        // Each word takes the next 32 bits up, because intValue keeps only the low 32 bits of the
        // shifted value.
        v0 = bits.intValue();
        v1 = bits.shiftRight(32).intValue();
        v2 = bits.shiftRight(64).intValue();
        v3 = bits.shiftRight(96).intValue();
    }

    /**
     * Exactly 16 bytes, v0..v3 as int32 in the given order, at position 0.
     */
    public ByteBuffer serializeTo128(ByteOrder order) {
        ByteBuffer buffer = ByteBuffer.allocate(16).order(order);
        buffer.putInt(v0);
        buffer.putInt(v1);
        buffer.putInt(v2);
        buffer.putInt(v3);
        // flip sets the limit to 16 and the position to 0, so a reader sees all four words.
        buffer.flip();
        return buffer;
    }

    /**
     * Signed decimal.
     */
    public String toFormalString() {
        // v3 is sign-extended so the top word carries the sign, while the lower words are masked
        // with 0xffffffffL to count as unsigned. For example, four words of 0xffffffff give -1.
        BigInteger value = BigInteger.valueOf(v3);
        value = value.shiftLeft(32).or(BigInteger.valueOf(v2 & 0xffffffffL));
        value = value.shiftLeft(32).or(BigInteger.valueOf(v1 & 0xffffffffL));
        value = value.shiftLeft(32).or(BigInteger.valueOf(v0 & 0xffffffffL));
        return value.toString();
    }
}
