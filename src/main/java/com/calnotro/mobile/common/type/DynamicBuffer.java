/*
 * Collects bytes into a growing in-memory stream and hands them back as one array or as a flipped
 * ByteBuffer ready to read.
 */
package com.calnotro.mobile.common.type;

import com.calnotro.mobile.common.utils.BufferUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class DynamicBuffer {

    private ByteArrayOutputStream mStream = new ByteArrayOutputStream();

    /**
     * Failures are printed and swallowed, so callers see no exception.
     */
    private void writeStream(byte data[]) {
        try {
            mStream.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeStream(byte data) {
        mStream.write(data);
    }

    public void put(byte x) {
        writeStream(x);
    }

    public void put(byte[] src) {
        writeStream(src);
    }

    public void put(ByteBuffer src) {
        // Copies the whole backing array, ignoring the buffer's position and limit; a read-only or
        // array-less buffer makes array() throw.
        writeStream(src.array());
    }

    public void putShort(short value) {
        // Each fixed-width value is encoded through a fresh buffer of its exact size.
        writeStream(BufferUtils.allocate(2).putShort(value).array());
    }

    public void putInt(int value) {
        writeStream(BufferUtils.allocate(4).putInt(value).array());
    }

    public void putLong(long value) {
        writeStream(BufferUtils.allocate(8).putLong(value).array());
    }

    public void putInt128(Int128 value) {
        writeStream(value.getArray());
    }

    public ByteBuffer getByteBuffer() {
        // Sized exactly to the stream, so after flip the position is 0 and the limit equals
        // size().
        ByteBuffer result = BufferUtils.allocate(mStream.size());
        result.put(mStream.toByteArray());
        // Called through Buffer so the binary stays compatible with older runtimes
        ((Buffer) result).flip();
        return result;
    }

    public byte[] array() {
        ByteBuffer buffer = getByteBuffer();
        return buffer.array();
    }

    public int size() {
        return mStream.size();
    }
}
