/*
 * Creates, wraps and copies little-endian ByteBuffers, compresses data to zlib and inflates it
 * back into such buffers, and reads a 128-bit value or a long from them. Each buffer these helpers
 * create is set to ORDER, so later reads use the same byte order as the writes.
 */
package com.calnotro.mobile.common.utils;

import com.calnotro.mobile.common.type.Int128;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * ByteBuffer helpers. Every buffer uses one byte order, little-endian (the order Int128 and
 * MathUtils use), and compression is zlib.
 */
public class BufferUtils {
    public static final ByteOrder ORDER = ByteOrder.LITTLE_ENDIAN;

    public static ByteBuffer allocate(int capacity) {
        return ByteBuffer.allocate(capacity).order(ORDER);
    }

    public static ByteBuffer allocateDirect(int capacity) {
        return ByteBuffer.allocateDirect(capacity).order(ORDER);
    }

    public static ByteBuffer wrap(byte[] array) {
        return ByteBuffer.wrap(array).order(ORDER);
    }

    /**
     * A new heap buffer holding exactly the remaining bytes of src, at position 0. src does not move.
     */
    public static ByteBuffer clone(ByteBuffer src) {
        byte[] data = new byte[src.remaining()];
        // Reading through a duplicate uses its own position, which is what leaves src where it
        // was.
        src.duplicate().get(data);
        return wrap(data);
    }

    public static ByteBuffer compress(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        // finish marks the input as complete, so deflate keeps emitting until the stream end and
        // finished() turns true. Without it the loop below would not end.
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (!deflater.finished()) {
            int count = deflater.deflate(chunk);
            out.write(chunk, 0, count);
        }
        // end frees the native zlib memory at once instead of leaving it to garbage collection.
        deflater.end();
        return wrap(out.toByteArray());
    }

    /**
     * Inflates one zlib stream; bytes after its end (the AES zero padding) are ignored.
     */
    public static ByteBuffer decompress(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(chunk);
                // No output while more input or a dictionary is needed means the data ran out
                // before the stream end. Without this check the loop would spin forever.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IllegalArgumentException("Incomplete zlib stream");
                }
                out.write(chunk, 0, count);
            }
        } catch (DataFormatException e) {
            // Corrupt data is rethrown unchecked, like the truncated case above, so callers need
            // no checked exception handling.
            throw new IllegalArgumentException("Invalid zlib stream", e);
        } finally {
            inflater.end();
        }
        return wrap(out.toByteArray());
    }

    public static Int128 getInt128(ByteBuffer buffer) {
        byte[] bytes = new byte[16];
        // Consumes the next 16 bytes and advances the buffer. Fewer than 16 remaining throws
        // BufferUnderflowException.
        buffer.get(bytes);
        return new Int128(bytes);
    }

    public static long getLong(byte[] data) {
        // Reads the first 8 bytes little-endian and ignores any after them. Fewer than 8 throws
        // BufferUnderflowException.
        return wrap(data).getLong();
    }
}
