// Stand-in for the app's main server (see MainServer): one client connection.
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

/**
 * Reads packets (int64 length, 68-byte header, body), runs the key exchange, decrypts the other
 * requests and hands them to MainServer.dispatch; send() encrypts and writes a reply or NOTI.
 */
public class Session implements Runnable {
    public final MainServer server;
    /** The logged-in user, or null (not logged in, or not registered). */
    public User user;
    public String salt = "";
    public String tempSessionId = "";
    /** "[p,q]" of the quiz sent in SB_NEW_CONNECTION_ACK, checked by SB_LOGIN. */
    public String quizAnswer;
    /** device_id from SB_LOGIN_REQ (tells the register handlers a new device from a known one). */
    public String deviceId;

    byte[] authId;
    byte[] sharedKey;

    private final Socket mSocket;
    private final OutputStream mOut;
    private final KeyExchange mKeyExchange;

    Session(MainServer server, Socket socket) throws IOException {
        this.server = server;
        mSocket = socket;
        mOut = socket.getOutputStream();
        mKeyExchange = new KeyExchange(this);
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(mSocket.getInputStream());
            while (true) {
                byte[] lengthBytes = new byte[RawPacket.LENGTH_SIZE];
                in.readFully(lengthBytes);
                long length = BufferUtils.getLong(lengthBytes);
                if (length < 68 || length > RawPacket.MAX_SIZE) {
                    MainServer.log("bad packet length " + length);
                    break;
                }
                byte[] packet = new byte[(int) length];
                in.readFully(packet);
                if (!onPacket(BufferUtils.wrap(packet))) {
                    break;
                }
            }
        } catch (IOException e) {
            // client closed
        } catch (Exception e) {
            e.printStackTrace();
        }
        close();
    }

    private boolean onPacket(ByteBuffer packet) throws Exception {
        RawPacketHeader header = new RawPacketHeader();
        header.deserialize(packet);
        ByteBuffer body = BufferUtils.clone(packet);

        if (header.protocolType == PacketType.KEY) {
            return mKeyExchange.onPacket(header.packetType, body);
        }

        String authHex = ByteUtils.byteArrayToHex(header.authKeyID.getArray());
        byte[] key = server.state.authKeys.get(authHex);
        if (key == null) {
            MainServer.log("unknown authId " + authHex);
            return false;
        }
        authId = header.authKeyID.getArray();
        sharedKey = key;

        byte[] messageKey = header.messageKeyID.getArray();
        byte[] plain = CipherUtils.aesDecrypt(aesKey(sharedKey, messageKey), aesIV(sharedKey, messageKey), body.array());
        if (plain == null) {
            return false;
        }
        ByteBuffer data = header.compressType == 1 ? BufferUtils.decompress(plain) : BufferUtils.wrap(plain);
        data.getInt(); // messageSequence
        data.getInt(); // messageTime
        String paramJson = RawPacket.deserializeString(data);

        String name = server.nameOf(header.protocolType, header.packetType);
        MainServer.log("<- " + name + " " + paramJson);
        if (name == null) {
            return true;
        }
        server.dispatch(this, name, new JSONObject(paramJson));
        return true;
    }

    /** Sends one JSON packet (a reply or a NOTI, by message class name) to this client. */
    public synchronized void send(String name, JSONObject json) {
        PacketType type = server.type(name);
        if (type == null || sharedKey == null) {
            MainServer.log("can't send " + name);
            return;
        }
        DynamicBuffer body = new DynamicBuffer();
        body.putInt(0);
        body.put(RawPacket.serializeString(json.toString()));
        body.put(RawPacket.serializeString(""));
        body.put(RawPacket.serializeString(""));
        byte[] plain = body.array();

        DynamicBuffer keySource = new DynamicBuffer();
        keySource.put(plain);
        keySource.put(salt.getBytes());
        keySource.put(tempSessionId.getBytes());
        byte[] messageKey = MathUtils.getSha1ToKey(keySource.array());

        int padding = (16 - plain.length % 16) % 16;
        byte[] padded = new byte[plain.length + padding];
        System.arraycopy(plain, 0, padded, 0, plain.length);
        byte[] encrypted = CipherUtils.aesEncrypt(aesKey(sharedKey, messageKey), aesIV(sharedKey, messageKey), padded);

        RawPacketHeader header = newHeader(type);
        header.authKeyID = new Int128(authId);
        header.messageKeyID = new Int128(messageKey);
        header.size1 = plain.length;
        header.size2 = plain.length;
        header.size3 = encrypted.length;
        header.size4 = encrypted.length;
        MainServer.log("-> " + name + " " + json);
        write(header, encrypted);
    }

    /** Sends one key-exchange packet (raw body, no encryption). */
    synchronized void sendKey(PacketType type, byte[] body) {
        RawPacketHeader header = newHeader(type);
        header.size1 = body.length;
        header.size2 = body.length;
        header.size3 = body.length;
        header.size4 = body.length;
        write(header, body);
    }

    /** A header with the fields every packet of the protocol carries (as RawPacket sets them). */
    static RawPacketHeader newHeader(PacketType type) {
        RawPacketHeader header = new RawPacketHeader();
        header.setPacketType(type);
        header.protocolVersion = 2;
        header.appSignature = 9834;
        header.networkPeerType = 1;
        header.compressType = 0;
        header.h1 = 's';
        header.h2 = 'w';
        header.h3 = 'd';
        return header;
    }

    /** One packet as it goes on the wire: its length (int64), the header and the body. */
    static byte[] frame(RawPacketHeader header, byte[] body) {
        byte[] head = header.serialize().array();
        ByteBuffer packet = BufferUtils.allocate(RawPacket.LENGTH_SIZE + head.length + body.length);
        packet.putLong(head.length + body.length);
        packet.put(head);
        packet.put(body);
        return packet.array();
    }

    private void write(RawPacketHeader header, byte[] body) {
        try {
            mOut.write(frame(header, body));
            mOut.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** A message's AES key, from the shared key and the message key (as RawPacket makes it). */
    static byte[] aesKey(byte[] sharedKey, byte[] messageKey) {
        DynamicBuffer buffer = new DynamicBuffer();
        buffer.put(sharedKey);
        buffer.put(messageKey);
        return MathUtils.getSha1ToKey(buffer.array());
    }

    /** A message's AES IV, from the message key and the shared key (as RawPacket makes it). */
    static byte[] aesIV(byte[] sharedKey, byte[] messageKey) {
        DynamicBuffer buffer = new DynamicBuffer();
        buffer.put(messageKey);
        buffer.put(sharedKey);
        return MathUtils.getSha1ToKey(buffer.array());
    }

    public void close() {
        server.state.sessions.remove(this);
        try {
            mSocket.close();
        } catch (IOException e) {
        }
    }
}
