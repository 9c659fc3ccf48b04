/*
 * Holds a packet's payload and encodes it in one of two shapes chosen by protocol type. KEY
 * packets carry keyBuffer as raw bytes. Other packets write sequence, time and three strings
 * outbound, and read a response code and the same three strings inbound. RawPacket calls the
 * public overloads with the header's protocolType.
 */
package com.calnotro.mobile.nets.tcp.packet;

import com.calnotro.mobile.common.type.DynamicBuffer;
import com.calnotro.mobile.common.utils.BufferUtils;

import java.nio.ByteBuffer;

public class RawPacketBody {

    public ByteBuffer keyBuffer;

    public int messageSequence;
    public int messageTime;
    public String paramJson;
    public String bypassJson;
    public String dummyJson;

    public int responseCode;

    /**
     * A null string field throws NullPointerException inside RawPacket.serializeString.
     */
    private ByteBuffer serialize () {

        DynamicBuffer clientMessage = new DynamicBuffer();

        clientMessage.putInt(messageSequence);
        clientMessage.putInt(messageTime);
        clientMessage.put(RawPacket.serializeString(paramJson));
        clientMessage.put(RawPacket.serializeString(bypassJson));
        clientMessage.put(RawPacket.serializeString(dummyJson));

        return clientMessage.getByteBuffer();
    }

    public ByteBuffer serialize(int protocolType) {
        if (protocolType == PacketType.KEY) {
            return keyBuffer;
        }
        return serialize();
    }

    /**
     * Reads a response code where the outbound layout has sequence and time, so this method reads
     * only replies.
     */
    private void deserialize (ByteBuffer  b) {
        responseCode = b.getInt();
        paramJson = RawPacket.deserializeString(b);
        bypassJson = RawPacket.deserializeString(b);
        dummyJson = RawPacket.deserializeString(b);
    }

    public void deserialize (int protocolType, ByteBuffer  b) {
        if (protocolType == PacketType.KEY) {
            keyBuffer = BufferUtils.clone(b);
            return;
        }
        deserialize(b);
    }
}
