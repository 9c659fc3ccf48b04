// Stand-in for the app's picture server (TCP, default port 53002) and for the web host that
// serves the uploaded pictures, which can't be had. Written from PictureClient alone: it takes
// SB_UPLOAD_INSECURE_PICTURE(_1) uploads from a client with a valid temp session id, stores the
// files and answers with URLs served by its own small HTTP server. Listens on 127.0.0.1 only.
package com.calnotro.mobile.stub.server;

import com.calnotro.mobile.common.type.DynamicBuffer;
import com.calnotro.mobile.common.utils.BufferUtils;
import com.calnotro.mobile.nets.tcp.packet.PacketType;
import com.calnotro.mobile.nets.tcp.packet.RawPacket;
import com.calnotro.mobile.nets.tcp.packet.RawPacketHeader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.UUID;

public class PictureServer {
    private static final int MAX_UPLOAD = 64 * 1024 * 1024;

    private final ServerState mState;
    private final File mDir;
    private ServerSocket mServerSocket;
    private HttpServer mHttpServer;

    public PictureServer(ServerState state, File dir) {
        mState = state;
        mDir = dir;
    }

    /** Starts the upload server and the HTTP server; tells the main server where uploads go. */
    public void start(int port, int httpPort) throws IOException {
        mDir.mkdirs();

        mHttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpPort), 0);
        mHttpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                File file = new File(mDir, path.substring(path.lastIndexOf('/') + 1));
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] data = Files.readAllBytes(file.toPath());
                String type = URLConnection.guessContentTypeFromName(file.getName());
                exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                exchange.sendResponseHeaders(200, data.length);
                OutputStream out = exchange.getResponseBody();
                out.write(data);
                out.close();
            }
        });
        mHttpServer.start();

        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        mState.picturePort = mServerSocket.getLocalPort();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mServerSocket.isClosed()) {
                    try {
                        final Socket socket = mServerSocket.accept();
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                upload(socket);
                            }
                        }, "stub-picture-upload");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "stub-picture-accept");
        thread.setDaemon(true);
        thread.start();
        log("listening on 127.0.0.1:" + getPort() + ", pictures at " + getBaseUrl());
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    /** Where the stored pictures are served, ending in '/'. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mHttpServer.getAddress().getPort() + "/";
    }

    public void stop() {
        try {
            mServerSocket.close();
        } catch (IOException e) {
        }
        mHttpServer.stop(0);
    }

    /**
     * int64 length, header, string temp_session_id, int time_out, int use_option, string ext,
     * [201: int thumbnail_size, buffer thumbnail], int picture_size, buffer picture, string dummy.
     * An unknown session gets no reply: the connection is closed once the upload is read.
     */
    private void upload(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] lengthBytes = new byte[RawPacket.LENGTH_SIZE];
            in.readFully(lengthBytes);
            long length = BufferUtils.getLong(lengthBytes);
            if (length < 68 || length > MAX_UPLOAD) {
                log("bad upload length " + length);
                return;
            }
            byte[] packet = new byte[(int) length];
            in.readFully(packet);

            ByteBuffer request = BufferUtils.wrap(packet);
            RawPacketHeader header = new RawPacketHeader();
            header.deserialize(request);
            boolean isOne = header.packetType == PacketType.SB_UPLOAD_INSECURE_PICTURE_1_REQ.packet;
            if (header.protocolType != PacketType.SOME_BASE
                    || (!isOne && header.packetType != PacketType.SB_UPLOAD_INSECURE_PICTURE_REQ.packet)) {
                log("not an upload: " + header.protocolType + "/" + header.packetType);
                return;
            }

            String tempSessionId = RawPacket.deserializeString(request);
            int timeOut = request.getInt();
            int useOption = request.getInt();
            String ext = RawPacket.deserializeString(request);
            byte[] thumbnail = null;
            if (!isOne) {
                request.getInt(); // thumbnail_size
                thumbnail = RawPacket.deserializeBuffer(request);
            }
            request.getInt(); // picture_size
            byte[] picture = RawPacket.deserializeBuffer(request);

            if (mState.sessionByTempId(tempSessionId) == null) {
                log("unknown session " + tempSessionId + ", upload refused");
                return;
            }

            if (!ext.matches("[A-Za-z0-9]{1,8}")) {
                ext = "bin";
            }
            String name = UUID.randomUUID().toString();
            String pictureName = name + "." + ext;
            Files.write(new File(mDir, pictureName).toPath(), picture);
            String thumbnailName = pictureName;
            if (!isOne) {
                thumbnailName = name + "_t.png";
                Files.write(new File(mDir, thumbnailName).toPath(), thumbnail);
            }

            JSONObject extra = new JSONObject();
            extra.put("picture_url", getBaseUrl() + pictureName);
            if (!isOne) {
                extra.put("thumbnail_url", getBaseUrl() + thumbnailName);
            }

            DynamicBuffer body = new DynamicBuffer();
            body.putInt(0);
            body.put(RawPacket.serializeString(tempSessionId));
            body.putInt(timeOut);
            body.putInt(useOption);
            body.put(RawPacket.serializeString(pictureName));
            if (!isOne) {
                body.put(RawPacket.serializeString(thumbnailName));
            }
            body.put(RawPacket.serializeString(extra.toString()));
            byte[] bodyBytes = body.array();

            RawPacketHeader replyHeader = Session.newHeader(isOne ? PacketType.SB_UPLOAD_INSECURE_PICTURE_1_ACK
                    : PacketType.SB_UPLOAD_INSECURE_PICTURE_ACK);
            replyHeader.size1 = bodyBytes.length;
            replyHeader.size2 = bodyBytes.length;
            replyHeader.size3 = bodyBytes.length;
            replyHeader.size4 = bodyBytes.length;

            // One write: the client stops reading if its first read brings 8 bytes or fewer.
            OutputStream out = socket.getOutputStream();
            out.write(Session.frame(replyHeader, bodyBytes));
            out.flush();
            log("stored " + extra);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    static void log(String text) {
        System.out.println("[stub-picture] " + text);
    }
}
