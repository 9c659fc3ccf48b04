/*
 * Builds and parses framed TCP packets from a header and a body. setRequest fills both from a
 * request. serialize encodes the body, optionally compresses it, and encrypts it for protocols
 * accepted by PacketType.isSomeProtocol; it then writes a 64-bit length, the header and the body.
 * deserialize runs the reverse path, reading the header first and then decrypting before
 * decompressing. AES keys combine the KeyExchangeHelper shared key with a per-message key whose ID
 * travels in the header, so both directions must build key and IV in the same byte order.
 */
package com.calnotro.mobile.nets.tcp.packet;

import com.calnotro.mobile.common.type.DynamicBuffer;
import com.calnotro.mobile.common.type.Int128;
import com.calnotro.mobile.common.utils.BufferUtils;
import com.calnotro.mobile.common.utils.ByteUtils;
import com.calnotro.mobile.common.utils.CipherUtils;
import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.MathUtils;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.nets.tcp.KeyExchangeHelper;
import com.calnotro.mobile.nets.tcp.message.BaseTcpRequest;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class RawPacket {
    /**
     * Eight bytes: the long frame length in serialize, or the two ints that lead each value in
     * serializeString and serializeBuffer.
     */
    public static final int LENGTH_SIZE = 8;
    public static final int MAX_SIZE = 512 * 1024;

    private KeyExchangeHelper mKey = KeyExchangeHelper.getInstance();

    public RawPacketHeader packetHeader = new RawPacketHeader();
    public RawPacketBody packetBody = new RawPacketBody();

    /**
     * setPacketType must run before the isSomeProtocol check because it sets protocolType.
     * Sequence and time are filled only for those protocols; otherwise they keep whatever values
     * they had.
     */
    public void setRequest(BaseTcpRequest request) {
        packetHeader.setPacketType(request.getPacketType());

        packetHeader.protocolVersion = 2;
        packetHeader.appSignature = 9834;
        packetHeader.networkPeerType = 1;
        packetHeader.compressType = (byte)(request.useCompress() ? 1 : 0);
        packetHeader.h1 = 's';
        packetHeader.h2 = 'w';
        packetHeader.h3 = 'd';
        if (PacketType.isSomeProtocol(packetHeader.protocolType)) {
            packetBody.messageSequence = request.getSequence();
            packetBody.messageTime = (int)TimeUtils.getNow();
        }
    }

    /**
     * Each stage's length is recorded: size1 is the plain body, size2 the body after optional
     * compression, and size3 and size4 the body after encryption. All four equal bodyLen when
     * neither step applies.
     */
    public ByteBuffer serialize () {
        ByteBuffer body = packetBody.serialize(packetHeader.protocolType);
        int bodyLen = body.limit();
        int compressLen = bodyLen;

        if (packetHeader.compressType == 1) {
            byte[] bodyArray = body.array();
            body = BufferUtils.compress(bodyArray);
            compressLen = body.limit();
        }

        int encryptLen = compressLen;
        Int128 messageKeyID = new Int128(0);
        if (PacketType.isSomeProtocol(packetHeader.protocolType)) {

            // The message key is generated from the possibly compressed body. Its bytes become
            // messageKeyID so the receiver can rebuild the same AES key and IV.
            byte[] messageKey = mKey.generateMessageKey(body);
            byte[] netSharedKey = mKey.getNetSharedKey();
            messageKeyID = new Int128(messageKey);
            DynamicBuffer keyBuffer = new DynamicBuffer();
            keyBuffer.put(netSharedKey);
            keyBuffer.put(messageKey);
            // The key hashes the shared key followed by the message key, while the IV hashes the
            // same two in reverse order. deserialize repeats exactly this order.
            byte[] aesKey = MathUtils.getSha1ToKey(keyBuffer.array());
            DynamicBuffer ivBuffer = new DynamicBuffer();
            ivBuffer.put(messageKey);
            ivBuffer.put(netSharedKey);
            byte[] aesIV = MathUtils.getSha1ToKey(ivBuffer.array());

            // Pads with zero bytes to a multiple of 16. For example, 37 bytes gives 16 - 5 = 11
            // padding bytes, making 48; 32 bytes gives 16, which is reset to 0.
            int paddingLen = (16 - (encryptLen % 16));
            if (paddingLen == 16) {
                paddingLen = 0;
            }
            byte[] padding = new byte[paddingLen];

            DynamicBuffer bodyBuffer = new DynamicBuffer();
            bodyBuffer.put(body.array());
            bodyBuffer.put(padding);
            byte[] encryptData = CipherUtils.aesEncrypt(aesKey, aesIV, bodyBuffer.array());
            encryptLen = encryptData.length;
            body = BufferUtils.wrap(encryptData);
        }
        packetHeader.messageKeyID = messageKeyID;
        packetHeader.authKeyID = mKey.getAuthKey();
        packetHeader.size1 = bodyLen;
        packetHeader.size2 = compressLen;
        packetHeader.size3 = encryptLen;
        packetHeader.size4 = encryptLen;

        ByteBuffer header = packetHeader.serialize();
        // The length prefix excludes its own 8 bytes: a 100-byte header plus a 48-byte body writes
        // 148 into a 156-byte buffer.
        long length = header.limit() + body.limit();
        ByteBuffer packet = BufferUtils.allocate((int)(LENGTH_SIZE + length));
        packet.putLong(length);
        packet.put(header);
        packet.put(body);
        ((Buffer) packet).flip();
        // The packet is flipped before it is returned, so readers start at position 0 and the
        // limit sits at the frame end. Flipping through Buffer keeps the call bound to
        // Buffer.flip.
        return packet;
    }

    /**
     * Reads the header from b's current position and treats the rest of b as the body. Returns
     * false when no shared key is available, or when decryption yields null, in which case
     * responseCode is set to -1. Otherwise it fills packetBody and returns true.
     */
    public boolean deserialize (ByteBuffer b) {
        packetHeader.deserialize(b);
        ByteBuffer body = b;

        if (PacketType.isSomeProtocol(packetHeader.protocolType)) {

            byte[] messageKeyBytes = packetHeader.messageKeyID.getArray();

            byte[] sharedKeyBytes = mKey.getNetSharedKey();
            if (sharedKeyBytes == null || sharedKeyBytes.length == 0)
                return false;

            DynamicBuffer keyBuffer = new DynamicBuffer();
            keyBuffer.put(sharedKeyBytes);
            keyBuffer.put(messageKeyBytes);
            byte[] aesKey = MathUtils.getSha1ToKey(keyBuffer.array());
            DynamicBuffer ivBuffer = new DynamicBuffer();
            ivBuffer.put(messageKeyBytes);
            ivBuffer.put(sharedKeyBytes);
            byte[] aesIV = MathUtils.getSha1ToKey(ivBuffer.array());

            ByteBuffer encryptBuffer = BufferUtils.clone(body);
            byte[] encryptData = encryptBuffer.array();
            byte[] decryptData = CipherUtils.aesDecrypt(aesKey, aesIV, encryptData);
            if (decryptData == null) {
                Debug.d("RawPacket", "deserialize =-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
                Debug.d("RawPacket", "encryptData = " + ByteUtils.byteArrayToHex(encryptData));
                Debug.d("RawPacket", "messageKeyBytes = " + ByteUtils.byteArrayToHex(messageKeyBytes));
                Debug.d("RawPacket", "=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");

                packetBody.responseCode = -1;
                return false;
            }
            body = BufferUtils.wrap(decryptData);
        }

        // Decompression comes after decryption, the inverse of serialize's compress-then-encrypt
        // order.
        if (packetHeader.compressType == 1) {
            body = BufferUtils.decompress(body.array());
        }
        packetBody.deserialize(packetHeader.protocolType, body);

        return true;
    }

    /**
     * The layout is the total length (8 plus the payload) as an int, then the payload length as an
     * int, then the bytes. For example, "abc" becomes 11, 3, and three bytes, 11 bytes in all. A
     * null string throws NullPointerException.
     */
    public static ByteBuffer serializeString (String str) {
        ByteBuffer buffer;

        // getBytes uses the platform default charset, the same one new String uses in
        // deserializeString, so both ends must share it.
        int len = str.getBytes().length;
        buffer = BufferUtils.allocate(LENGTH_SIZE + len);
        buffer.putInt(LENGTH_SIZE + len);
        buffer.putInt(len);
        buffer.put(str.getBytes());
        ((Buffer) buffer).flip();
        return buffer;
    }

    public static ByteBuffer serializeBuffer (byte[] buff) {
        ByteBuffer buffer;

        int len = buff.length;
        buffer = BufferUtils.allocate(LENGTH_SIZE + len);
        buffer.putInt(LENGTH_SIZE + len);
        buffer.putInt(len);
        buffer.put(buff);
        ((Buffer) buffer).flip();
        return buffer;
    }

    public static String deserializeString (ByteBuffer buffer) {
        buffer.getInt(); // total length including 8 byte length
        int len = readLength(buffer);
        byte[] buff = new byte[len];
        buffer.get(buff);
        return new String(buff);
    }

    public static byte[] deserializeBuffer (ByteBuffer buffer) {
        buffer.getInt(); // total length including 8 byte length
        int len = readLength(buffer);
        byte[] buff = new byte[len];
        buffer.get(buff);
        return buff;
    }

    /**
     * Throws BufferUnderflowException for a negative length or one longer than the bytes left,
     * before any array is allocated, so a corrupt length cannot cause a huge allocation.
     */
    private static int readLength (ByteBuffer buffer) {
        int len = buffer.getInt();
        if (len < 0 || len > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        return len;
    }
}
