// Stand-in for the app's main server (see MainServer): the server side of the key exchange that
// KeyExchangeHelper runs (KE_START, KE_DH_SERVER_PARAMS, KE_DH_CLIENT_PARAMS).
package com.calnotro.mobile.stub.server;

import com.calnotro.mobile.common.type.DynamicBuffer;
import com.calnotro.mobile.common.type.Int128;
import com.calnotro.mobile.common.utils.BufferUtils;
import com.calnotro.mobile.common.utils.ByteUtils;
import com.calnotro.mobile.common.utils.CipherUtils;
import com.calnotro.mobile.common.utils.MathUtils;
import com.calnotro.mobile.nets.tcp.packet.PacketType;
import com.calnotro.mobile.nets.tcp.packet.RawPacket;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

class KeyExchange {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int METHOD = 1;

    private final Session mSession;

    private byte[] mClientNonce;
    private byte[] mServerNonce;
    private long mPq;
    private long mFingerPrint;
    private String mNewClientNonce;
    private BigInteger mPrivate;

    KeyExchange(Session session) {
        mSession = session;
    }

    /** Answers one KE packet; false ends the connection. */
    boolean onPacket(int packetType, ByteBuffer body) throws Exception {
        if (packetType == PacketType.KE_START_REQ.packet) {
            start(body);
        } else if (packetType == PacketType.KE_DH_SERVER_PARAMS_REQ.packet) {
            serverParams(body);
        } else if (packetType == PacketType.KE_DH_CLIENT_PARAMS_REQ.packet) {
            clientParams(body);
        } else {
            return false;
        }
        return true;
    }

    // 1. string clientNonce -> int code, buffer serverNonce, int64 clientNonceHash, int64 fingerPrint, int128 pq, int32 method
    private void start(ByteBuffer body) {
        mClientNonce = RawPacket.deserializeBuffer(body);
        mServerNonce = new byte[16];
        RANDOM.nextBytes(mServerNonce);
        mPq = newPrime() * newPrime();
        mFingerPrint = MathUtils.getSha1ToLong(mSession.server.rsaKeyPair.getPublic().getEncoded());

        DynamicBuffer out = new DynamicBuffer();
        out.putInt(0);
        out.put(RawPacket.serializeBuffer(mServerNonce));
        out.putLong(MathUtils.getSha1ToLong(mClientNonce));
        out.putLong(mFingerPrint);
        out.putInt128(new Int128(mPq));
        out.putInt(METHOD);
        mSession.sendKey(PacketType.KE_START_ACK, out.array());
    }

    // 2. the RSA part holds pq, p, q, nonce hashes and the new client nonce -> the DH parameters,
    //    AES-encrypted with keys from the new client nonce and the server nonce
    private void serverParams(ByteBuffer body) throws Exception {
        long serverNonceHash = body.getLong();
        body.getLong(); // p
        body.getLong(); // q
        body.getLong(); // fingerPrint
        body.getInt(); // method
        byte[] rsa = RawPacket.deserializeBuffer(body);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, mSession.server.rsaKeyPair.getPrivate());
        ByteBuffer secret = BufferUtils.wrap(cipher.doFinal(rsa));
        long pq = BufferUtils.getInt128(secret).getBigInteger().longValue();
        long p = secret.getLong();
        long q = secret.getLong();
        secret.getLong(); // clientNonceHash
        secret.getLong(); // serverNonceHash
        mNewClientNonce = RawPacket.deserializeString(secret);

        if (pq != mPq || p * q != mPq || p <= 1 || q <= 1
                || serverNonceHash != MathUtils.getSha1ToLong(mServerNonce)) {
            MainServer.log("key exchange: bad proof of work");
            DynamicBuffer out = new DynamicBuffer();
            out.putInt(1);
            out.put(RawPacket.serializeBuffer(new byte[0]));
            out.put(RawPacket.serializeBuffer(new byte[0]));
            out.put(RawPacket.serializeBuffer(new byte[0]));
            mSession.sendKey(PacketType.KE_DH_SERVER_PARAMS_ACK, out.array());
            return;
        }

        mPrivate = new BigInteger(320, RANDOM);
        BigInteger y = MainServer.DH_G.modPow(mPrivate, MainServer.DH_P);

        DynamicBuffer inner = new DynamicBuffer();
        inner.put(RawPacket.serializeBuffer(mClientNonce));
        inner.put(RawPacket.serializeBuffer(mServerNonce));
        inner.put(RawPacket.serializeBuffer(unsigned(MainServer.DH_G)));
        inner.put(RawPacket.serializeBuffer(unsigned(MainServer.DH_P)));
        inner.put(RawPacket.serializeBuffer(unsigned(y)));
        inner.putLong(System.currentTimeMillis() / 1000L);
        byte[] innerBytes = inner.array();

        DynamicBuffer plain = new DynamicBuffer();
        plain.put(MathUtils.getSha1(innerBytes));
        plain.put(innerBytes);
        plain.put(new byte[(16 - plain.size() % 16) % 16]);
        byte[] enc = CipherUtils.aesEncrypt(MathUtils.getSha1ToKey(mNewClientNonce.getBytes()),
                MathUtils.getSha1ToKey(mServerNonce), plain.array());

        DynamicBuffer out = new DynamicBuffer();
        out.putInt(0);
        out.put(RawPacket.serializeBuffer(mClientNonce));
        out.put(RawPacket.serializeBuffer(mServerNonce));
        out.put(RawPacket.serializeBuffer(enc));
        mSession.sendKey(PacketType.KE_DH_SERVER_PARAMS_ACK, out.array());
    }

    // 3. hashes, gb and their encrypted copy -> the shared key gb^a mod p, kept under a new authId
    private void clientParams(ByteBuffer body) throws Exception {
        body.getLong(); // clientNonceHash
        body.getLong(); // newClientNonceHash
        body.getLong(); // serverNonceHash
        body.getInt(); // method
        RawPacket.deserializeBuffer(body); // gb, also inside the encrypted part
        byte[] enc = RawPacket.deserializeBuffer(body);

        byte[] plain = CipherUtils.aesDecrypt(MathUtils.getSha1ToKey(mNewClientNonce.getBytes()),
                MathUtils.getSha1ToKey(mServerNonce), enc);
        ByteBuffer data = BufferUtils.wrap(plain);
        data.position(20);
        long clientNonceHash = data.getLong();
        long newClientNonceHash = data.getLong();
        long serverNonceHash = data.getLong();
        byte[] gb = RawPacket.deserializeBuffer(data);
        byte[] hash = Arrays.copyOfRange(plain, 0, 20);
        byte[] signed = Arrays.copyOfRange(plain, 20, data.position());

        BigInteger y = new BigInteger(gb);
        if (!Arrays.equals(hash, MathUtils.getSha1(signed))
                || clientNonceHash != MathUtils.getSha1ToLong(mClientNonce)
                || newClientNonceHash != MathUtils.getSha1ToLong(mNewClientNonce)
                || serverNonceHash != MathUtils.getSha1ToLong(mServerNonce)
                || y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(MainServer.DH_P.subtract(BigInteger.ONE)) >= 0) {
            MainServer.log("key exchange: bad client params");
            DynamicBuffer out = new DynamicBuffer();
            out.putInt(1);
            out.put(new byte[16]);
            out.put(RawPacket.serializeString(""));
            out.putLong(0);
            mSession.sendKey(PacketType.KE_DH_CLIENT_PARAMS_ACK, out.array());
            return;
        }

        // The shared key as the client's KeyAgreement gives it: big-endian, left-padded to the length of p.
        byte[] z = unsigned(y.modPow(mPrivate, MainServer.DH_P));
        byte[] sharedKey = new byte[unsigned(MainServer.DH_P).length];
        System.arraycopy(z, 0, sharedKey, sharedKey.length - z.length, z.length);

        byte[] authId = new byte[16];
        RANDOM.nextBytes(authId);
        mSession.server.state.authKeys.put(ByteUtils.byteArrayToHex(authId), sharedKey);
        mSession.authId = authId;
        mSession.sharedKey = sharedKey;

        DynamicBuffer out = new DynamicBuffer();
        out.putInt(0);
        out.put(authId);
        out.put(RawPacket.serializeString(""));
        out.putLong(System.currentTimeMillis() / 1000L);
        mSession.sendKey(PacketType.KE_DH_CLIENT_PARAMS_ACK, out.array());
        MainServer.log("key exchange done, authId " + ByteUtils.byteArrayToHex(authId));
    }

    /** Unsigned big-endian bytes, without the sign byte BigInteger may add. */
    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes;
    }

    /** A prime small enough for the client's trial division on its network thread. */
    static long newPrime() {
        return BigInteger.probablePrime(16, RANDOM).longValue();
    }
}
