/*
 * Checks the byte-level rules the network code relies on through the classes that use them. A
 * key-exchange request is framed by RawPacket and parsed back, Int128 values go to bytes and back,
 * and an auth key stored in UserManager is read back through KeyExchangeHelper. TimeUtils' server
 * clock offset is also checked. The clock test restores the offset in a finally block, because the
 * rest of the suite runs in the same process.
 */
package com.calnotro.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.type.Int128;
import com.calnotro.mobile.common.utils.BufferUtils;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.nets.tcp.KeyExchangeHelper;
import com.calnotro.mobile.nets.tcp.message.KE_START_REQ;
import com.calnotro.mobile.nets.tcp.packet.PacketType;
import com.calnotro.mobile.nets.tcp.packet.RawPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/** The byte rules the network code rests on (BufferUtils, ByteUtils, SignedInt128) and its server clock, through the code that uses them. */
@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest {

    @Test
    public void packetSerialisedAndReadBackThroughRawPacket() {
        KE_START_REQ request = new KE_START_REQ();
        request.clientNonce = "client-nonce";
        RawPacket packet = new RawPacket();
        packet.setRequest(request);
        // The request's serialized form goes into the body's keyBuffer, and the read side decodes
        // that buffer back to the nonce below.
        packet.packetBody.keyBuffer = request.getBuffer();

        ByteBuffer wire = packet.serialize();
        // The leading long is the length prefix and counts only the bytes after the prefix itself.
        // For a wire limit of N it must read N - LENGTH_SIZE.
        assertEquals(wire.limit() - RawPacket.LENGTH_SIZE, wire.getLong());
        RawPacket read = new RawPacket();
        read.deserialize(BufferUtils.clone(wire));

        assertEquals(PacketType.KE_START_REQ.protocol, read.packetHeader.protocolType);
        assertEquals(PacketType.KE_START_REQ.packet, read.packetHeader.packetType);
        // The header's fixed fields must come back as 9834 and 'd'. authKeyID reads "0" because
        // this test sets no auth key.
        assertEquals(9834, read.packetHeader.appSignature);
        assertEquals('d', read.packetHeader.h3);
        assertEquals("0", read.packetHeader.authKeyID.toString());
        assertEquals("client-nonce", RawPacket.deserializeString(read.packetBody.keyBuffer));
    }

    @Test
    public void int128RoundTrip() {
        Int128 value = new Int128("-123456789012345678901234567");
        // A negative value beyond the 64-bit range must survive the trip to its byte array and
        // back to the same decimal string.
        assertEquals("-123456789012345678901234567", new Int128(value.getArray()).toString());
        // The array holds 16 bytes with the least significant byte first, so the value 1 sets only
        // byte 0.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, new Int128(1L).getArray());
    }

    @Test
    public void hexRoundTripAndEmptyKey() {
        UserManager user = UserManager.getInstance();
        // With no key stored, UserManager returns null and KeyExchangeHelper's auth key reads as
        // zero.
        assertNull(user.getNetAuthKey());
        assertEquals("0", KeyExchangeHelper.getInstance().getAuthKey().toString());

        // 0xfe and 0xff are stored as negative Java bytes, which checks that high bytes survive
        // storage unchanged.
        byte[] authId = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, (byte) 0xfe, (byte) 0xff};
        user.setNetAuthKey(authId);
        assertArrayEquals(authId, user.getNetAuthKey());
        // KeyExchangeHelper returns the same 16 bytes that were set through UserManager, so both
        // read one stored key.
        assertArrayEquals(authId, KeyExchangeHelper.getInstance().getAuthKey().getArray());
    }

    /** The key exchange sets the server's clock; "now" follows it, however often it is set. */
    @Test
    public void nowFollowsTheServerClock() {
        // The offset is TimeUtils.HOUR times 1000, on the same millisecond scale as
        // currentTimeMillis.
        long hour = TimeUtils.HOUR * 1000;
        try {
            TimeUtils.setServerTime(System.currentTimeMillis() + hour);
            // The same clock is set twice, so the offset must be replaced, not added to. If it
            // accumulated, now would run two offsets ahead and miss the 1000 ms tolerance.
            TimeUtils.setServerTime(System.currentTimeMillis() + hour);
            assertEquals(System.currentTimeMillis() + hour, TimeUtils.getNowMillis(), 1000);
        } finally {
            // Resetting to the local clock keeps the offset from leaking into later tests in the
            // same process.
            TimeUtils.setServerTime(System.currentTimeMillis());
        }
    }
}
