// Stand-in for a second user's app, for tests that need two users at once (the app under test is
// one user; NetworkManager is a singleton). It talks to MainServer over TCP like the app does
// (same framing and per-message AES as RawPacket), but, being the stand-in's own in-process client,
// it puts its shared key into ServerState.authKeys instead of running the key exchange.
package com.calnotro.mobile.stub.server;

import com.calnotro.mobile.common.type.DynamicBuffer;
import com.calnotro.mobile.common.type.Int128;
import com.calnotro.mobile.common.utils.BufferUtils;
import com.calnotro.mobile.common.utils.ByteUtils;
import com.calnotro.mobile.common.utils.CipherUtils;
import com.calnotro.mobile.common.utils.MathUtils;
import com.calnotro.mobile.nets.tcp.packet.PacketType;
import com.calnotro.mobile.nets.tcp.packet.RawPacket;
import com.calnotro.mobile.nets.tcp.packet.RawPacketHeader;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Usage: StubClient c = StubClient.login(servers, mid, ipn); c.send("SC_SAY_CHAT_ROOM_REQ", json);
 * JSONObject noti = c.await("SC_NEW_CHAT_MSG_NOTI", 10000); c.close().
 * Every packet the server sends is kept, by message class name, until await takes it.
 */
public class StubClient {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final MainServer mServer;
    private final Socket mSocket;
    private final OutputStream mOut;
    private final byte[] mAuthId = new byte[16];
    private final byte[] mSharedKey = new byte[256];
    private final List<Object[]> mReceived = new ArrayList<Object[]>();
    private int mSequence;

    public StubClient(MainServer server, int port) throws IOException {
        mServer = server;
        RANDOM.nextBytes(mAuthId);
        RANDOM.nextBytes(mSharedKey);
        server.state.authKeys.put(ByteUtils.byteArrayToHex(mAuthId), mSharedKey);
        mSocket = new Socket("127.0.0.1", port);
        mOut = mSocket.getOutputStream();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "stub-client");
        reader.setDaemon(true);
        reader.start();
    }

    /** Connects to the running main server and logs in as the user (created if unknown). */
    public static StubClient login(StubServers servers, String mid, String ipn) throws Exception {
        StubClient client = new StubClient(servers.main, servers.main.getPort());
        client.send("SB_NEW_CONNECTION_REQ", new JSONObject());
        JSONObject quiz = client.await("SB_NEW_CONNECTION_ACK", 10000);
        long pq = Long.parseLong(quiz.getString("quiz"));
        long p = 2;
        while (pq % p != 0) {
            p++;
        }
        JSONObject login = new JSONObject();
        login.put("quiz_answer", "[" + p + "," + (pq / p) + "]");
        login.put("mid", mid);
        login.put("ipn", ipn);
        client.send("SB_LOGIN_REQ", login);
        client.await("SB_LOGIN_ACK", 10000);
        return client;
    }

    /** Sends one request, by message class name. */
    public synchronized void send(String name, JSONObject params) throws IOException {
        PacketType type = mServer.type(name);
        DynamicBuffer body = new DynamicBuffer();
        body.putInt(++mSequence);
        body.putInt((int) (System.currentTimeMillis() / 1000L));
        body.put(RawPacket.serializeString(params.toString()));
        body.put(RawPacket.serializeString(""));
        body.put(RawPacket.serializeString(""));
        byte[] plain = body.array();

        byte[] messageKey = MathUtils.getSha1ToKey(plain);
        byte[] padded = new byte[plain.length + (16 - plain.length % 16) % 16];
        System.arraycopy(plain, 0, padded, 0, plain.length);
        byte[] encrypted = CipherUtils.aesEncrypt(Session.aesKey(mSharedKey, messageKey), Session.aesIV(mSharedKey, messageKey), padded);

        RawPacketHeader header = Session.newHeader(type);
        header.authKeyID = new Int128(mAuthId);
        header.messageKeyID = new Int128(messageKey);
        header.size1 = plain.length;
        header.size2 = plain.length;
        header.size3 = encrypted.length;
        header.size4 = encrypted.length;
        mOut.write(Session.frame(header, encrypted));
        mOut.flush();
    }

    /** Takes the first received packet of that name, waiting for it; null when none came in time. */
    public JSONObject await(String name, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (mReceived) {
            while (true) {
                for (int i = 0; i < mReceived.size(); i++) {
                    if (name.equals(mReceived.get(i)[0])) {
                        return (JSONObject) mReceived.remove(i)[1];
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                mReceived.wait(left);
            }
        }
    }

    public void close() {
        try {
            mSocket.close();
        } catch (IOException e) {
        }
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(mSocket.getInputStream());
            while (true) {
                byte[] lengthBytes = new byte[RawPacket.LENGTH_SIZE];
                in.readFully(lengthBytes);
                byte[] packet = new byte[(int) BufferUtils.getLong(lengthBytes)];
                in.readFully(packet);

                ByteBuffer buffer = BufferUtils.wrap(packet);
                RawPacketHeader header = new RawPacketHeader();
                header.deserialize(buffer);
                byte[] messageKey = header.messageKeyID.getArray();
                byte[] plain = CipherUtils.aesDecrypt(Session.aesKey(mSharedKey, messageKey), Session.aesIV(mSharedKey, messageKey),
                        BufferUtils.clone(buffer).array());
                ByteBuffer data = BufferUtils.wrap(plain);
                data.getInt(); // responseCode
                JSONObject json = new JSONObject(RawPacket.deserializeString(data));
                String name = mServer.nameOf(header.protocolType, header.packetType);
                synchronized (mReceived) {
                    mReceived.add(new Object[] {name, json});
                    mReceived.notifyAll();
                }
            }
        } catch (Exception e) {
            // closed
        }
    }
}
