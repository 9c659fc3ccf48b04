/*
 * Holds the fixed-order packet header and converts it to and from bytes. deserialize reads fields
 * in exactly the order serialize writes them, so any new field must go at the same position in
 * both methods. RawPacket sets the sizes and key IDs just before serializing. After deserializing,
 * it reads protocolType and compressType to decide how to handle the body.
 */
package com.calnotro.mobile.nets.tcp.packet;

import com.calnotro.mobile.common.type.DynamicBuffer;
import com.calnotro.mobile.common.type.Int128;
import com.calnotro.mobile.common.utils.BufferUtils;

import java.nio.ByteBuffer;

public class RawPacketHeader {
    public int packetType;
    public int protocolType;
    public int protocolVersion;
    public short appSignature;
    public short networkPeerType;

    public byte compressType;
    public char h1;
    public char h2;
    public char h3;

    public Int128 authKeyID = new Int128(0);
    public Int128 messageKeyID = new Int128(0);

    public int size1;
    public int size2;
    public int size3;
    public int size4;

    /**
     * Copies both the packet number and its protocol, and RawPacket uses the protocol to choose
     * encryption and body layout.
     */
    public void setPacketType (PacketType packetType) {
        this.packetType = packetType.packet;
        this.protocolType = packetType.protocol;
    }

    public ByteBuffer serialize () {
        DynamicBuffer packetHeader = new DynamicBuffer();

        packetHeader.putInt(protocolVersion);
        packetHeader.putShort(appSignature);
        packetHeader.putShort(networkPeerType);
        packetHeader.putInt(protocolType);
        packetHeader.putInt(packetType);
        packetHeader.put(compressType);
        // Only the low byte of each char is written, and deserialize casts the byte read back to
        // char.
        packetHeader.put((byte)h1);
        packetHeader.put((byte)h2);
        packetHeader.put((byte)h3);
        packetHeader.putInt128(authKeyID);
        packetHeader.putInt128(messageKeyID);

        // Sizes are written from size4 down to size1, and deserialize reads them in the same
        // reversed order, so each value returns to its own field.
        packetHeader.putInt(size4);
        packetHeader.putInt(size3);
        packetHeader.putInt(size2);
        packetHeader.putInt(size1);

        return packetHeader.getByteBuffer();
    }
    public void deserialize (ByteBuffer b) {
        protocolVersion = b.getInt();
        appSignature = b.getShort();
        networkPeerType = b.getShort();
        protocolType = b.getInt();
        packetType = b.getInt();

        compressType = b.get();
        h1 = (char)b.get();
        h2 = (char)b.get();
        h3 = (char)b.get();
        authKeyID = BufferUtils.getInt128(b);
        messageKeyID = BufferUtils.getInt128(b);
        size4 = b.getInt();
        size3 = b.getInt();
        size2 = b.getInt();
        size1 = b.getInt();
    }
}
