/*
 * Uploads one picture to the image server over a raw TCP socket on a background thread, and
 * reports progress, completion or errors to the listener through a Handler. A caller sets the
 * session id and use option, then calls uploadFile or uploadBitmap. That call picks the
 * request/ack message pair and starts a thread whose run calls process. process gathers size and
 * extension, optionally builds a thumbnail, serializes body, footer and header, and prefixes an
 * 8-byte total before sendPacket writes it. For a file source, the file bytes are streamed between
 * the body and the footer, and the server reply is parsed back into the model's picture and
 * thumbnail fields.
 */
package com.calnotro.mobile.nets.tcp;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.type.DynamicBuffer;
import com.calnotro.mobile.common.utils.BitmapUtils;
import com.calnotro.mobile.common.utils.BufferUtils;
import com.calnotro.mobile.common.utils.StringUtils;
import com.calnotro.mobile.db.model.PictureModel;
import com.calnotro.mobile.nets.tcp.message.BasePictureRequest;
import com.calnotro.mobile.nets.tcp.message.BasePictureResponse;
import com.calnotro.mobile.nets.tcp.message.SB_UPLOAD_INSECURE_PICTURE_1_ACK;
import com.calnotro.mobile.nets.tcp.message.SB_UPLOAD_INSECURE_PICTURE_1_REQ;
import com.calnotro.mobile.nets.tcp.message.SB_UPLOAD_INSECURE_PICTURE_ACK;
import com.calnotro.mobile.nets.tcp.message.SB_UPLOAD_INSECURE_PICTURE_REQ;
import com.calnotro.mobile.nets.tcp.packet.PacketType;
import com.calnotro.mobile.nets.tcp.packet.RawPacket;
import com.calnotro.mobile.nets.tcp.packet.RawPacketHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureClient implements Runnable {
    /**
     * Default thumbnail width, kept until setThumbnailWidth receives a positive value.
     */
    public static final int THUMBNAIL_MAX_WIDTH = 640;
    private static final int THUMBNAIL_QUALITY = 80;
    public static final Bitmap.CompressFormat THUMBNAIL_FORMAT = Bitmap.CompressFormat.PNG;
    /**
     * Chunk size shared by socket writes from the prefixed buffer, by file reads and by socket
     * reads.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    private File mFile;
    private Bitmap mBitmap;
    /**
     * PNG bytes of mBitmap, filled by getBitmapInfo and embedded directly in the body.
     */
    private byte[] mBitmapBytes;
    private PictureModel mModel;
    private BasePictureRequest mRequest;
    private BasePictureResponse mResponse;
    private String mTempSessionId;
    private String mServerHost;
    private int mServerPort;
    private int mUseOption;
    private int mThumbnailWidth;
    /**
     * Header length plus body, footer and (for file sources) picture bytes; updateProgress divides
     * by it.
     */
    private int mTotalSize;
    /**
     * Last reported percent, so PROGRESS is posted only when the percent rises.
     */
    private int mPrevPercent;
    /**
     * True selects the _1 message pair, whose request has no separate thumbnail field and whose
     * ack reuses the picture name as the thumbnail.
     */
    private boolean mIsOne;
    private final String TAG = getClass().getSimpleName();

    public static interface OnPictureClientListener {
        void onProgress(PictureModel model);

        void onCompleted(PictureModel model);

        void onError(PictureModel model, String msg);
    }

    public static class UseOption {
        public static final int CHAT = 1;
        public static final int GROUP_CHAT = 2;
        public static final int P2P = 3;
        public static final int BBS = 4;
        public static final int ICON = 5;
    }

    private OnPictureClientListener mListener;

    private static class Event {
        private static final int ERROR = 1;
        private static final int PROGRESS = 2;
        private static final int COMPLETED = 3;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * listener callbacks run there and not on the upload thread; that thread must have a looper.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Event.ERROR:
                    mListener.onError(mModel, (String) msg.obj);
                    break;

                case Event.PROGRESS:
                    mListener.onProgress(mModel);
                    break;

                case Event.COMPLETED:
                    mListener.onCompleted(mModel);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Host and port are read once here, so later changes in UserManager do not reach this
     * instance.
     */
    public PictureClient(OnPictureClientListener listener) {
        UserManager user = UserManager.getInstance();

        mServerHost = user.getImageServerIp();
        mServerPort = user.getImageServerPort();
        mListener = listener;
        mThumbnailWidth = THUMBNAIL_MAX_WIDTH;
    }

    public void setTempSessionId(String tempSessionId) {
        mTempSessionId = tempSessionId;
    }

    public void setUserOption(int option) {
        mUseOption = option;
    }

    /**
     * Zero or negative widths are ignored and the previous width stays.
     */
    public void setThumbnailWidth(int thumbnailWidth) {
        if(thumbnailWidth > 0) {
            mThumbnailWidth = thumbnailWidth;
        }
    }

    /**
     * Every call starts a new thread on this same instance, so mRequest, mResponse, mModel and the
     * other fields are shared with any upload already running.
     */
    private void upload(boolean isOne) {
        mIsOne = isOne;
        if(isOne) {
            mRequest = new SB_UPLOAD_INSECURE_PICTURE_1_REQ();
            mResponse = new SB_UPLOAD_INSECURE_PICTURE_1_ACK();
        }
        else {
            mRequest = new SB_UPLOAD_INSECURE_PICTURE_REQ();
            mResponse = new SB_UPLOAD_INSECURE_PICTURE_ACK();
        }

        new Thread(this).start();
    }

    /**
     * model.picture is read as a local file path; after a successful reply it is overwritten with
     * the server's picture name.
     */
    public void uploadFile(PictureModel model, boolean isOne) {
        mModel = model;
        mFile = new File(model.picture);

        upload(isOne);
    }

    /**
     * A bitmap upload creates a fresh PictureModel, so the listener's model carries only the
     * percent, picture and thumbnail set during this upload.
     */
    public void uploadBitmap(Bitmap bitmap, boolean isOne) {
        mBitmap = bitmap;
        mModel = new PictureModel();

        upload(isOne);
    }

    /**
     * Runs on the worker thread; any failing step posts ERROR and returns before a socket is
     * opened.
     */
    private void process() {
        ByteBuffer body, footer, header;
        mRequest.temp_session_id = mTempSessionId;
        mRequest.use_option = mUseOption;

        // 1. 썸네일 이미지 생성
        if (mIsOne && mBitmap == null) {
            String filePath = mFile.getAbsolutePath();
            int degree = BitmapUtils.getExifOrientation(filePath);
            Bitmap bitmap = BitmapUtils.decodeImageFile(filePath, mThumbnailWidth);

            mBitmap = BitmapUtils.getRotatedBitmap(bitmap, degree);
            if(mBitmap == null) {
                sendMessage(Event.ERROR, "썸네일 생성에 실패하였습니다.");
                return;
            }
        }

        // 2. 이미지 정보 획득
        if (mBitmap != null) {
            if (!getBitmapInfo()) {
                return;
            }
        } else if (!getPictureInfo()) {
            return;
        }

        // 2. 이미지에서 썸네일 생성 후 저장
        if (!mIsOne && !createThumbnail()) {
            return;
        }

        // 3. 전송할 BODY와 FOOTER 생성
        body = createPacketBody();
        footer = createPacketFooter();

        // Example: body 100 bytes, footer 10, file 5000 gives bodySize 5110; adding a header of H
        // bytes makes mTotalSize 5110 + H.
        int bodySize = body.limit() + footer.limit();
        if (mBitmap == null) {
            // 메모리 비트맵이 아니면 파일에서 이미지를 읽어야하므로 파일 크기도 더해줌
            bodySize += mRequest.picture_size;
        }

        // 4. 전체 데이터 크기를 계산하기 위해 HEADER 생성
        header = createPacketHeader(bodySize);
        mTotalSize = bodySize + header.limit();

        // 5. 패킷 크기와 헤더, BODY를 이어 붙임
        ByteBuffer buffer = BufferUtils.allocate(header.limit() + 8 + body.limit());
        buffer.putLong(mTotalSize);
        buffer.put(header);
        buffer.put(body);
        ((Buffer) buffer).flip();

        // 6. 서버로 전송
        sendPacket(buffer, footer);
    }

    /**
     * Requires a non-empty session id and an existing file; on failure it posts ERROR and returns
     * false.
     */
    private boolean getPictureInfo() {
        boolean retval = false;

        if (TextUtils.isEmpty(mTempSessionId)) {
            sendMessage(Event.ERROR, "연결에 오류가 있습니다.");
            retval = false;
        } else if (mFile != null && mFile.exists()) {
            // The long file length is narrowed to int to fit picture_size.
            mRequest.picture_size = (int) mFile.length();
            mRequest.ext = StringUtils.getFileExtension(mFile.getName());
            retval = true;
        } else {
            sendMessage(Event.ERROR, "파일이 존재하지 않습니다.");
            retval = false;
        }

        return retval;
    }

    private boolean getBitmapInfo() {
        boolean retval = false;

        if (TextUtils.isEmpty(mTempSessionId)) {
            sendMessage(Event.ERROR, "연결에 오류가 있습니다.");
            retval = false;
        } else {
            mBitmapBytes = BitmapUtils.bitmapToBytes(mBitmap, THUMBNAIL_FORMAT, THUMBNAIL_QUALITY);
            mRequest.picture_size = mBitmapBytes.length;
            // Yields "png" from the enum name.
            mRequest.ext = THUMBNAIL_FORMAT.toString().toLowerCase();
            retval = true;
        }

        return retval;
    }

    /**
     * Casts mRequest to the non-_1 request type, which holds because process calls this only when
     * mIsOne is false.
     */
    private boolean createThumbnail() {
        String filePath = mFile.getAbsolutePath();
        byte[] thumbnail = generateThumbnail(filePath, mThumbnailWidth);
        boolean retval = true;

        if (thumbnail == null || thumbnail.length == 0) {
            sendMessage(Event.ERROR, "썸네일 생성에 실패하였습니다.");
            retval = false;
        } else {
            ((SB_UPLOAD_INSECURE_PICTURE_REQ) mRequest).thumbnail_size = thumbnail.length;
            ((SB_UPLOAD_INSECURE_PICTURE_REQ) mRequest).thumbnail = thumbnail;
            retval = true;
        }

        return retval;
    }

    /**
     * Returns null when decoding or rotation yields no bitmap, and otherwise PNG bytes at
     * THUMBNAIL_QUALITY.
     */
    public byte[] generateThumbnail(String filePath, int reqWidth) {
        int degree = BitmapUtils.getExifOrientation(filePath);
        Bitmap bitmap = BitmapUtils.decodeImageFile(filePath, reqWidth);

        bitmap = BitmapUtils.getRotatedBitmap(bitmap, degree);
        if(bitmap == null) {
            return null;
        }

        return BitmapUtils.bitmapToBytes(bitmap, THUMBNAIL_FORMAT, THUMBNAIL_QUALITY);
    }


    /**
     * Field order is session id, time_out, use option and extension, then the optional thumbnail
     * size and bytes, then the picture size followed by either the inline bitmap bytes or three
     * ints.
     */
    private ByteBuffer createPacketBody() {
        BasePictureRequest request = mRequest;

        DynamicBuffer out = new DynamicBuffer();
        out.put(RawPacket.serializeString(request.temp_session_id));
        out.putInt(request.time_out);
        out.putInt(request.use_option);
        out.put(RawPacket.serializeString(request.ext));

        if (!mIsOne) {
            out.putInt(((SB_UPLOAD_INSECURE_PICTURE_REQ) request).thumbnail_size);
            out.put(RawPacket.serializeBuffer(((SB_UPLOAD_INSECURE_PICTURE_REQ) request).thumbnail));
        }

        if (mBitmap != null) {
            out.putInt(request.picture_size);
            out.put(RawPacket.serializeBuffer(mBitmapBytes));
        } else {
            // 이미지 데이터는 sendFile()에서 파일로부터 이어서 전송됨
            out.putInt(request.picture_size);
            // With picture_size 5000 this writes 5000, 5008 and 5000, and the file's bytes follow
            // on the wire.
            out.putInt(request.picture_size + 8);
            out.putInt(request.picture_size);
        }

        return out.getByteBuffer();
    }

    /**
     * The serialized dummy string is written last, after any streamed file bytes.
     */
    private ByteBuffer createPacketFooter() {
        BasePictureRequest request = mRequest;

        DynamicBuffer out = new DynamicBuffer();
        out.put(RawPacket.serializeString(request.dummy));

        return out.getByteBuffer();
    }

    /**
     * All four size fields get the same bodySize; the serialized buffer's limit is the header
     * length added into mTotalSize.
     */
    private ByteBuffer createPacketHeader(int bodySize) {
        RawPacketHeader header = new RawPacketHeader();

        if(mIsOne) {
            header.setPacketType(PacketType.SB_UPLOAD_INSECURE_PICTURE_1_REQ);
        } else {
            header.setPacketType(PacketType.SB_UPLOAD_INSECURE_PICTURE_REQ);
        }

        header.protocolVersion = 0x0002;
        header.appSignature = 0x00266A;

        header.networkPeerType = 0x0001;
        header.compressType = 0x0000;

        header.h1 = 's';
        header.h2 = 'w';
        header.h3 = 'd';

        header.size1 = bodySize;
        header.size2 = bodySize;
        header.size3 = bodySize;
        header.size4 = bodySize;

        return header.serialize();
    }

    /**
     * The header parameter is the full prefixed buffer from process. Connect times out after 10
     * seconds, but no read timeout is set, so receiveBuffer waits until the server answers or
     * closes. Any exception, including the RuntimeException from sendFile, posts ERROR. It always
     * returns null.
     */
    private String sendPacket(ByteBuffer header, ByteBuffer footer) {
        Socket socket = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;

        try {
            SocketAddress socketAddress = new InetSocketAddress(mServerHost, mServerPort);

            socket = new Socket();
            socket.connect(socketAddress, 10 * 1000);

            out = new BufferedOutputStream(socket.getOutputStream());
            in = new BufferedInputStream(socket.getInputStream());

            sendBuffer(out, header, footer);
            receiveBuffer(in);
        } catch (Exception e) {
            e.printStackTrace();
            sendMessage(Event.ERROR, "이미지 전송에 실패하였습니다.");
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    /**
     * Copies the rest of the buffer in 8 KB chunks with a progress update after each one; position
     * carries into sendFile so file bytes extend the same count.
     */
    private void sendBuffer(BufferedOutputStream out, ByteBuffer header, ByteBuffer footer) throws IOException {
        int limit, byteCount, position = 0;
        byte[] buffer = new byte[BUFFER_SIZE];

        updateProgress(position);

        while (true) {
            limit = header.limit() - header.position();
            byteCount = limit == 0 ? 0 : Math.min(BUFFER_SIZE, limit);
            if (byteCount == 0) {
                break;
            }

            header.get(buffer, 0, byteCount);
            out.write(buffer, 0, byteCount);

            position += byteCount;
            updateProgress(position);
        }

        // The file is streamed here, filling the slot createPacketBody left after the three size
        // ints.
        if (mBitmap == null) {
            // Body를 전송하고 이미지 전송 시작
            sendFile(out, buffer, position);
        }

        // The footer's whole backing array is written without a progress update.
        out.write(footer.array());
        out.flush();
    }

    /**
     * IOExceptions are wrapped in RuntimeException so they reach the catch in sendPacket; the file
     * stream is closed either way.
     */
    private void sendFile(BufferedOutputStream out, byte[] buffer, int position) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(mFile);

        try {
            while (true) {
                int byteCount = fis.read(buffer, 0, BUFFER_SIZE);
                if (byteCount == -1) {
                    break;
                }

                out.write(buffer, 0, byteCount);
                position += byteCount;
                updateProgress(position);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            try {
                fis.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads until the buffered bytes reach the leading long plus 8, or the stream ends; for
     * example, a prefix of 120 stops the loop once 128 bytes have arrived.
     */
    private void receiveBuffer(BufferedInputStream in) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        long totalSize = 0;

        while(true) {
            int byteCount = in.read(buffer, 0, BUFFER_SIZE);
            if(byteCount == -1) {
                break;
            }
            outputStream.write(buffer, 0, byteCount);

            int size = outputStream.size();
            if(size >= 8) {
                // Re-read from a fresh copy after every chunk once at least 8 bytes are present.
                totalSize = BufferUtils.getLong(outputStream.toByteArray()) + 8;
            }

            if(size >= 8 && size >= totalSize) {
                break;
            }
        }

        // Fewer than 8 bytes means the stream ended before a length prefix arrived.
        if(outputStream.size() < 8) {
            sendMessage(Event.ERROR, "이미지 전송에 실패하였습니다.");
            return;
        }

        ByteBuffer response = BufferUtils.wrap(outputStream.toByteArray());
        // Skips the length prefix so the header starts at the current position.
        response.getLong();

        RawPacketHeader header = new RawPacketHeader();
        header.deserialize(response);

        BasePictureResponse res = mResponse;
        String thumnail = null;

        res.opcode = response.getInt();
        res.temp_session_id = RawPacket.deserializeString(response);
        res.time_out = response.getInt();
        res.use_option = response.getInt();
        res.picture_full_name = RawPacket.deserializeString(response);

        // The _1 ack has no thumbnail field, so the picture name also serves as the thumbnail.
        if (mIsOne) {
            thumnail = res.picture_full_name;
        } else {
            thumnail = RawPacket.deserializeString(response);
            ((SB_UPLOAD_INSECURE_PICTURE_ACK) res).thumbnail_full_name = thumnail;
        }

        // A non-empty extra_json overrides the names with picture_url and thumbnail_url. A
        // JSONException keeps whatever was already assigned, and COMPLETED is still posted.
        res.extra_json = RawPacket.deserializeString(response);
        if(!TextUtils.isEmpty(res.extra_json)) {
            JSONObject json;

            try {
                json = new JSONObject(res.extra_json);
                res.picture_full_name = json.getString("picture_url");

                if (mIsOne) {
                    thumnail = res.picture_full_name;
                } else {
                    thumnail = json.getString("thumbnail_url");
                    ((SB_UPLOAD_INSECURE_PICTURE_ACK) res).thumbnail_full_name = thumnail;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mModel.picture = res.picture_full_name;
        mModel.thumnail = thumnail;

        sendMessage(Event.COMPLETED, null);
    }

    /**
     * Example: position 2555 of mTotalSize 5110 gives (int)(0.5 × 100) = 50.
     */
    private void updateProgress(int position) {
        int percent = (int) ((float) position / mTotalSize * 100);

        if (mPrevPercent < percent) {
            mModel.percent = percent;
            // The handler ignores obj for PROGRESS and passes mModel, whose percent was just set.
            sendMessage(Event.PROGRESS, mModel);
        }

        mPrevPercent = percent;
    }

    @Override
    public void run() {
        process();
    }

    /**
     * Posts to mHandler, moving the event from the upload thread to the handler's looper thread.
     */
    private void sendMessage(int event, Object obj) {
        Message message = mHandler.obtainMessage();
        message.what = event;
        message.obj = obj;
        mHandler.sendMessage(message);
    }
}
