// Stand-in for the app's main TCP server (port 53001), which can't be had. Written from the
// client's code alone (the app's nets/tcp package): same framing, byte order, key exchange
// and per-message AES as RawPacket and KeyExchangeHelper. Listens on 127.0.0.1 only.
//
// How to add a handler:
//   1. Write (or extend) a per-area class in this folder, e.g. ChatHandlers implements HandlerArea,
//      and in register(server) call server.on("SC_SAY_CHAT_ROOM_REQ", new Handler() {...}).
//      The handler gets the session and the request's JSON params and returns the reply JSON,
//      sent as the matching _ACK (SC_SAY_CHAT_ROOM_ACK); return null when there is no reply or it
//      sent its replies itself with session.send(name, json). A request only a registered user may
//      make can take a UserHandler (not_registered otherwise), one of a room's member a MemberHandler
//      (no_such_room / mismatch_chatter otherwise).
//   2. List a new area class once in Areas.ALL.
//   Shared data lives in ServerState (server.state); push a NOTI to the other clients with
//   server.push(mid, "SC_..._NOTI", json) or otherSession.send(...). Handlers run one at a time
//   (under the state lock).
//   A request with no handler is answered with its _ACK and opcode "not_supported".
package com.calnotro.mobile.stub.server;

import com.calnotro.mobile.nets.tcp.packet.PacketType;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;

public class MainServer {
    /** RFC 3526 group 14 (2048-bit MODP), generator 2: the DH parameters this server hands out. */
    static final BigInteger DH_P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
            + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    static final BigInteger DH_G = BigInteger.valueOf(2);

    public final ServerState state;

    /** The names of the requests received, in order (for runs that check what the app sent). */
    public final List<String> received = new CopyOnWriteArrayList<String>();

    final KeyPair rsaKeyPair;

    private final Map<String, Handler> mHandlers = new HashMap<String, Handler>();
    private final Map<String, PacketType> mTypes = new HashMap<String, PacketType>();
    private final Map<String, String> mNames = new HashMap<String, String>();

    private ServerSocket mServerSocket;

    public MainServer(ServerState state) throws Exception {
        this.state = state;

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        rsaKeyPair = kpg.generateKeyPair();

        for (Field f : PacketType.class.getDeclaredFields()) {
            if (f.getType().equals(PacketType.class) && Modifier.isStatic(f.getModifiers())) {
                PacketType type = (PacketType) f.get(null);
                mTypes.put(f.getName(), type);
                mNames.put(type.protocol + "_" + type.packet, f.getName());
            }
        }

        for (HandlerArea area : Areas.ALL) {
            area.register(this);
        }
    }

    /** Registers the handler of one request, by its message class name (e.g. "SB_LOGIN_REQ"). */
    public void on(String requestName, Handler handler) {
        mHandlers.put(requestName, handler);
    }

    /** This server's RSA public key, Base64 X.509, the form KeyExchangeHelper.SERVER_PUBLIC_KEY takes. */
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(rsaKeyPair.getPublic().getEncoded());
    }

    public void start(int port) throws IOException {
        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mServerSocket.isClosed()) {
                    try {
                        Socket socket = mServerSocket.accept();
                        Session session = new Session(MainServer.this, socket);
                        state.sessions.add(session);
                        Thread t = new Thread(session, "stub-main-session");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "stub-main-accept");
        thread.setDaemon(true);
        thread.start();
        log("listening on 127.0.0.1:" + getPort());
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    public void stop() {
        try {
            mServerSocket.close();
        } catch (IOException e) {
        }
        for (Session s : state.sessions) {
            s.close();
        }
    }

    PacketType type(String name) {
        return mTypes.get(name);
    }

    String nameOf(int protocol, int packet) {
        return mNames.get(protocol + "_" + packet);
    }

    /** Runs the request's handler and answers it once with its _ACK. */
    void dispatch(Session session, String name, JSONObject params) {
        received.add(name);
        Handler handler = mHandlers.get(name);
        JSONObject reply;
        synchronized (state) {
            if (handler == null) {
                reply = opcode("not_supported");
            } else {
                try {
                    reply = handler.handle(session, params);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = opcode("server_error");
                }
            }
        }
        if (reply != null) {
            String ackName = name.replaceAll("_REQ$", "_ACK");
            if (type(ackName) != null) {
                session.send(ackName, reply);
            } else {
                log("no reply type for " + name);
            }
        }
    }

    /** Pushes a NOTI (or any packet) to every connected session of a user. */
    public void push(String mid, String name, JSONObject json) {
        for (Session s : state.sessionsOf(mid)) {
            s.send(name, json);
        }
    }

    /** {"opcode": opcode}, e.g. a failure reply. */
    public static JSONObject opcode(String opcode) {
        JSONObject json = new JSONObject();
        try {
            json.put("opcode", opcode);
        } catch (Exception e) {
        }
        return json;
    }

    static void log(String text) {
        System.out.println("[stub-main] " + text);
    }
}
