package com.calnotro.mobile;

import static com.calnotro.mobile.AppHarness.settleUntil;
import static com.calnotro.mobile.AppHarness.string;
import static com.calnotro.mobile.AppHarness.text;
import static com.calnotro.mobile.StubServerSupport.user;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotro.mobile.common.message.MessageManager;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.dao.FileDAO;
import com.calnotro.mobile.db.model.FileModel;
import com.calnotro.mobile.nets.webrtc.FilePeer;
import com.calnotro.mobile.nets.webrtc.FilePeerManager;
import com.calnotro.mobile.stub.device.DeviceMediaProvider;
import com.calnotro.mobile.stub.server.Room;
import com.calnotro.mobile.stub.server.ServerState;
import com.calnotro.mobile.stub.server.StubClient;
import com.calnotro.mobile.stub.server.StubServers;
import com.calnotro.mobile.stub.server.User;
import com.calnotro.mobile.ui.ChatsFileInfoActivity;
import com.calnotro.mobile.ui.ChatsRoomActivity;
import com.calnotro.mobile.ui.dialog.GalleryPopup;
import com.calnotro.mobile.ui.view.ChatsView;
import com.calnotro.mobile.ui.view.FileBaseListView;
import com.calnotro.mobile.ui.view.FileCompleteListView;
import com.calnotro.mobile.ui.view.FileDownloadListView;
import com.calnotro.mobile.ui.view.FileUploadListView;
import com.calnotro.mobile.ui.view.VideoGalleryView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * P2P file sharing, through the room, the file page and FilePeerManager as the app
 * joins them, against the stand-in server. The app is one user (AppHarness.MID); the other user
 * of the room is a StubClient with a FilePeerUser, which speaks FilePeer's signalling and data
 * channel over the org.webrtc stand-in, as the other app would.
 */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    /**
     * Chunk size the tests count in: after allow(n) the download row's downloadSize is expected to
     * reach n * CHUNK.
     */
    private static final int CHUNK = 65536;

    /**
     * Server handles for the app's user, the friend and the two-member room, set up fresh in
     * setUp.
     */
    private StubServers mServers;
    private ServerState mState;
    private User mMe;
    private User mFriend;
    private Room mRoom;
    /**
     * The friend's login, and the peer that speaks FilePeer's signalling for it.
     */
    private StubClient mFriendClient;
    private FilePeerUser mFriendPeer;
    private DeviceMediaProvider mMedia;
    /** The videos a test put in the device's media store. */
    private int mVideos;

    /**
     * The friend has a fixed mid and number; old rooms of the user are removed before the
     * "Weekend" group with both members is created.
     */
    @Before
    public void setUp() throws Exception {
        mServers = StubServerSupport.start();
        mState = mServers.state;
        synchronized (mState) {
            mMe = user(mState, AppHarness.MID, AppHarness.IPN);
            mFriend = user(mState, "300001", "15555550131");
            StubServerSupport.removeRooms(mState, mMe);
            mRoom = StubServerSupport.group(mState, "Weekend", mMe, mFriend);
        }
        // The friend logs in after the server state is ready, so it receives the room's
        // notifications.
        mFriendClient = StubClient.login(mServers, mFriend.mid, mFriend.ipn);
        mFriendPeer = new FilePeerUser(mFriendClient);
        mMedia = DeviceMediaProvider.install();
    }

    @After
    public void tearDown() throws Exception {
        mFriendPeer.close();
        StubServerSupport.disconnect();
    }

    /** Share a video from the room's gallery: its thumbnail to the picture server, the file announced in the room. */
    @Test
    public void shareVideoFromGallery() throws Exception {
        AppHarness.launchLoggedIn();
        // Wi-Fi must be on before sharing, or the app refuses downloads with not_wifi_error.
        setWifi(true);
        ChatsRoomActivity room = openRoom();
        // Three full chunks, 196608 bytes.
        byte[] bytes = randomBytes(3 * CHUNK);

        shareVideo(room, "clip.mp4", bytes);
        // The room message is awaited first, then the P2P start notice; each await takes the
        // friend's next packet of that name.
        JSONObject said = awaitFriend("SC_NEW_CHAT_MSG_NOTI").getJSONObject("msg");
        JSONObject announced = awaitFriend("P2P_START_UPLOAD_FILE_NOTI");
        FileModel shared = DatabaseManager.getInstance().getFileDAO().getDeployItem("clip.mp4", false);
        assertEquals(FileModel.STATUS_UPLOAD_DEPLOY, shared.status);
        assertEquals(bytes.length, shared.fileSize);
        // The thumbnail URL points at the local picture server, and its first four bytes are the
        // PNG signature.
        assertTrue(shared.fileThumnail, shared.fileThumnail.startsWith("http://127.0.0.1:"));
        try (InputStream in = new URL(shared.fileThumnail).openStream()) {
            byte[] signature = new byte[4];
            assertEquals(4, in.read(signature));
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, signature);
        }

        // The room message is a system message of type upload_p2p_file whose fields must match the
        // stored deploy row.
        JSONObject system = said.getJSONObject("system_msg");
        assertEquals("upload_p2p_file", system.getString("type"));
        JSONObject file = system.getJSONObject("msg");
        assertEquals("clip.mp4", file.getString("file_name"));
        assertEquals(bytes.length, file.getLong("file_size"));
        assertEquals(shared.peerId, file.getString("peer_id"));
        assertEquals(shared.fileThumnail, file.getString("thumbnail_image_url"));
        assertEquals(shared.peerId, announced.getString("peer_id"));
        assertEquals("A file was shared: clip.mp4", announced.getString("msg"));

        ListView messages = room.findViewById(R.id.lst_message);
        // The bubble shows once the message list rebinds; a new share shows a download count of 0.
        assertTrue(settleUntil(() -> fileRow(messages, "clip.mp4") != null));
        View row = fileRow(messages, "clip.mp4");
        assertEquals(View.VISIBLE, row.findViewById(R.id.rl_file_upload).getVisibility());
        assertTrue(text(row, R.id.txt_file_upload).startsWith("Downloading: 0"));
    }

    /** Download the other user's file from its row; cancel, then pause and resume; equal bytes. */
    @Test
    public void downloadFromOtherUser_cancelPauseResume() throws Exception {
        // No Wi-Fi change is needed here, since the app is the downloader.
        AppHarness.launchLoggedIn();
        ChatsRoomActivity room = openRoom();
        ListView messages = room.findViewById(R.id.lst_message);

        // 5 * 65536 + 1000 = 328680 bytes: five full chunks and a last one of 1000 bytes.
        byte[] bytes = randomBytes(5 * CHUNK + 1000);
        String uploaderPeerId = friendShares("song.mp3", "music", bytes);
        assertTrue(settleUntil(() -> fileRow(messages, "song.mp3") != null));

        // Cancel after the first chunk: the uploader hears it, the part is gone, the row offers the download again.
        mFriendPeer.allow(1);
        // allow(1) lets the friend's peer send only one chunk, so the download stops at 65536
        // bytes.
        fileRow(messages, "song.mp3").findViewById(R.id.btn_file_download).performClick();
        JSONObject tried = awaitFriend("P2P_TRY_DOWNLOAD_FILE_NOTI");
        assertEquals("song.mp3", tried.getString("file_name"));
        assertTrue(settleUntil(() -> downloadSize("song.mp3") == CHUNK));
        fileRow(messages, "song.mp3").findViewById(R.id.btn_file_cancel).performClick();
        // Cancel asks for confirmation; the friend then gets the stop notice and the peer records
        // "cancel".
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        JSONObject stopped = awaitFriend("P2P_FINISH_DOWNLOAD_FILE_NOTI");
        assertEquals("A download of your file stopped: song.mp3", stopped.getString("msg"));
        assertTrue(mFriendPeer.commands.contains("cancel"));
        // After the cancel there is no download row and no partial file, and the bubble shows its
        // download-prepare state again.
        assertNull(DatabaseManager.getInstance().getFileDAO().getDownloadItem("song.mp3"));
        assertFalse(downloadedFile("music", "song.mp3").exists());
        assertEquals(View.VISIBLE, fileRow(messages, "song.mp3").findViewById(R.id.rl_file_download_prepare).getVisibility());

        // Download again, pause after two chunks, resume from there to the end.
        mFriendPeer.allow(2);
        fileRow(messages, "song.mp3").findViewById(R.id.btn_file_download).performClick();
        assertTrue(settleUntil(() -> downloadSize("song.mp3") == 2 * CHUNK));
        // btn_file_pause toggles: this press pauses and the later one resumes from the saved
        // position.
        fileRow(messages, "song.mp3").findViewById(R.id.btn_file_pause).performClick();
        assertTrue(settleUntil(() -> mFriendPeer.commands.contains("pause")));
        assertEquals(FileModel.STATUS_DOWNLOAD_PAUSE, DatabaseManager.getInstance().getFileDAO().getDownloadItem("song.mp3").status);

        // No chunk limit, so the resumed download runs to the end.
        mFriendPeer.allow(Integer.MAX_VALUE);
        fileRow(messages, "song.mp3").findViewById(R.id.btn_file_pause).performClick();
        JSONObject finished = awaitFriend("P2P_FINISH_DOWNLOAD_FILE_NOTI");
        assertEquals("Your file was downloaded: song.mp3", finished.getString("msg"));
        // The finish notice names the uploader's peer id from friendShares, and the written file
        // equals the shared bytes.
        assertEquals(uploaderPeerId, finished.getString("uploader_peer_id"));
        assertEquals(FileModel.STATUS_DOWNLOAD_COMPLETE, DatabaseManager.getInstance().getFileDAO().getDownloadItem("song.mp3").status);
        assertArrayEquals(bytes, Files.readAllBytes(downloadedFile("music", "song.mp3").toPath()));
    }

    /** The file page from btn_chats_file lists downloads, shares and finished files; cancelling a share tells the room. */
    @Test
    public void filePage_listsBothSides_cancelShare() throws Exception {
        MainActivity main = AppHarness.launchLoggedIn().get();
        setWifi(true);
        ChatsRoomActivity room = openRoom();
        ListView messages = room.findViewById(R.id.lst_message);
        // The app shares one chunk; the friend shares half a chunk and three chunks.
        shareVideo(room, "clip.mp4", randomBytes(CHUNK));
        friendShares("song.mp3", "music", randomBytes(CHUNK / 2));
        friendShares("talk.mp3", "music", randomBytes(3 * CHUNK));
        assertTrue(settleUntil(() -> fileRow(messages, "song.mp3") != null && fileRow(messages, "talk.mp3") != null));
        // song.mp3 downloads fully before any chunk limit is set; talk.mp3 is then held at one
        // chunk and paused.
        fileRow(messages, "song.mp3").findViewById(R.id.btn_file_download).performClick();
        awaitFriend("P2P_FINISH_DOWNLOAD_FILE_NOTI");
        mFriendPeer.allow(1);
        fileRow(messages, "talk.mp3").findViewById(R.id.btn_file_download).performClick();
        assertTrue(settleUntil(() -> downloadSize("talk.mp3") == CHUNK));
        fileRow(messages, "talk.mp3").findViewById(R.id.btn_file_pause).performClick();
        assertTrue(settleUntil(() -> mFriendPeer.commands.contains("pause")));

        main.findViewById(R.id.btn_chats_file).performClick();
        Intent[] started = new Intent[1];
        // A lambda cannot assign a local, so a one-element array keeps the intent; once found, the
        // left test stops further searching.
        assertTrue(settleUntil(() -> started[0] != null || (started[0] = AppHarness.started(ChatsFileInfoActivity.class)) != null));
        // The captured intent is built into the activity here, as the test starts screens itself.
        ChatsFileInfoActivity page = Robolectric.buildActivity(ChatsFileInfoActivity.class, started[0]).setup().get();
        AppHarness.settle(500);
        assertEquals(string(R.string.chat_file_title), ((TextView) page.findViewById(R.id.txt_header_title)).getText().toString());
        ViewPager pager = page.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The last action was a download, so the page opens on the downloads.
        assertEquals(0, pager.getCurrentItem());
        assertTrue(((ViewGroup) page.findViewById(R.id.ll_header_menu)).getChildAt(0).isSelected());

        // Each file shows in its own list: the paused one under downloads, the finished one under
        // completed, the app's share under uploads.
        View paused = listRow(pager, FileDownloadListView.class, "talk.mp3");
        assertEquals(string(R.string.chat_file_text_pause), text(paused, R.id.txt_state));
        View finished = listRow(pager, FileCompleteListView.class, "song.mp3");
        assertNotNull(finished);
        View sharing = listRow(pager, FileUploadListView.class, "clip.mp4");
        assertEquals("Downloading: 0", text(sharing, R.id.txt_current));
        assertTrue(text(sharing, R.id.txt_state), text(sharing, R.id.txt_state).startsWith("Time left: 23:"));

        // Cancelling the share sends an "abort" state notice to the room, drops the row and marks
        // the row STATUS_UPLOAD_DEPLOY_CANCEL.
        sharing.findViewById(R.id.btn_cancel).performClick();
        JSONObject aborted = awaitFriend("P2P_UPDATE_FILE_TRANSFER_STATE_NOTI");
        assertEquals("clip.mp4", aborted.getString("upload_file_name"));
        assertEquals("abort", aborted.getString("upload_file_new_state"));
        assertTrue(settleUntil(() -> listRow(pager, FileUploadListView.class, "clip.mp4") == null));
        assertEquals(FileModel.STATUS_UPLOAD_DEPLOY_CANCEL, DatabaseManager.getInstance().getFileDAO().get("clip.mp4").status);
        // No longer shared: the server refuses a download of it.
        String myPeerId = DatabaseManager.getInstance().getFileDAO().get("clip.mp4").peerId;
        // The friend asks for the cancelled file anyway and the server answers with opcode
        // "no_such_file".
        mFriendClient.send("P2P_TRY_DOWNLOAD_FILE_REQ", tryDownload("clip.mp4", myPeerId, aborted.getString("chatter_id")));
        assertEquals("no_such_file", awaitFriend("P2P_TRY_DOWNLOAD_FILE_ACK").getString("opcode"));
    }

    /**
     * The uploader's checks on a request (FilePeerManager.onFileMessage), each answered with its
     * error code: not on Wi-Fi, not shared, shared 24 h ago, 99 downloaders already. A request
     * that passes them gets the file.
     */
    @Test
    public void uploaderChecks_answerWithErrorCodes() throws Exception {
        AppHarness.launchLoggedIn();
        setWifi(true);
        ChatsRoomActivity room = openRoom();
        // 2 * 65536 + 500 = 131572 bytes.
        byte[] bytes = randomBytes(2 * CHUNK + 500);
        shareVideo(room, "clip.mp4", bytes);
        JSONObject file = awaitFriend("SC_NEW_CHAT_MSG_NOTI").getJSONObject("msg").getJSONObject("system_msg").getJSONObject("msg");
        String uploaderPeerId = file.getString("peer_id");
        // The friend's try-download ACK gives the downloader peer id the requests below are sent
        // from.
        mFriendClient.send("P2P_TRY_DOWNLOAD_FILE_REQ", tryDownload("clip.mp4", uploaderPeerId, file.getString("chatter_id")));
        String peerId = awaitFriend("P2P_TRY_DOWNLOAD_FILE_ACK").getString("peer_id");
        // file_info is the JSON that FilePeer requests name the file by; copy receives the bytes.
        String fileInfo = file.getString("file_info");
        File copy = File.createTempFile("copy-", ".mp4");

        // On mobile data the request is refused with not_wifi_error; Wi-Fi is restored for the
        // next checks.
        setWifi(false);
        assertEquals("not_wifi_error", friendRequests(peerId, uploaderPeerId, fileInfo, bytes.length, copy));
        setWifi(true);

        // Same request with the file name changed to one the app never shared.
        String other = new JSONObject(fileInfo).put("filename", "other.mp4").toString();
        assertEquals("not_shared_error", friendRequests(peerId, uploaderPeerId, other, bytes.length, copy));

        FileDAO files = DatabaseManager.getInstance().getFileDAO();
        long uploadTime = files.getDeployItem("clip.mp4", false).uploadTime;
        ContentValues aged = new ContentValues();
        // Moving uploadTime back by 24 * 3600 = 86400 makes the share too old, giving
        // timeout_error; the original time is written back after.
        aged.put("uploadTime", uploadTime - 24 * 3600);
        files.update("clip.mp4", aged);
        assertEquals("timeout_error", friendRequests(peerId, uploaderPeerId, fileInfo, bytes.length, copy));
        aged.put("uploadTime", uploadTime);
        files.update("clip.mp4", aged);

        // null means the request was served; the friend's copy must equal the shared bytes.
        assertNull(friendRequests(peerId, uploaderPeerId, fileInfo, bytes.length, copy));
        assertTrue(settleUntil(() -> mFriendPeer.done));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

        // 99 other members' requests are being served; one more is refused.
        List<StubClient> others = new ArrayList<StubClient>();
        try {
            // 99 users, mids 310000 to 310098 and numbers from 15555560000, each added to the room
            // with a new chatter id.
            for (int i = 0; i < 99; i++) {
                User user;
                synchronized (mState) {
                    user = user(mState, String.valueOf(310000 + i), String.valueOf(15555560000L + i));
                    mRoom.addMember(mState.rooms.newChatterId(), user, false);
                }
                StubClient client = StubClient.login(mServers, user.mid, user.ipn);
                others.add(client);
                // The downloader_chatter_id from tryDownload is replaced with this member's own
                // id.
                client.send("P2P_TRY_DOWNLOAD_FILE_REQ", tryDownload("clip.mp4", uploaderPeerId, file.getString("chatter_id"))
                        .put("downloader_chatter_id", mRoom.memberOf(user).chatterId));
                String otherPeerId = await(client, "P2P_TRY_DOWNLOAD_FILE_ACK").getString("peer_id");
                // Each client asks from position 0 in the same message form FilePeer uses.
                JSONObject request = new JSONObject().put("action", "download").put("filename", fileInfo)
                        .put("command", "request").put("request", new JSONObject().put("position", 0));
                client.send("P2P_TALK_REQ", new JSONObject().put("from_peer_id", otherPeerId)
                        .put("to_peer_id", uploaderPeerId).put("msg", request.toString()).put("need_push", 0));
            }
            // Every one of the 99 gets a "response", so all count as being served when the friend
            // asks as the 100th.
            for (StubClient client : others) {
                assertEquals("response", new JSONObject(await(client, "P2P_TALK_NOTI").getString("msg")).getString("command"));
            }
            assertEquals("max_connections_error", friendRequests(peerId, uploaderPeerId, fileInfo, bytes.length, copy));
        } finally {
            // The 99 clients are closed even if an assertion fails.
            for (StubClient client : others) {
                client.close();
            }
        }
    }

    // ---- the other user ----

    /** The friend shares a file of its own in the room, as its app's uploadFile does; returns its peer id. */
    private String friendShares(String name, String type, byte[] bytes) throws Exception {
        // The file is written to a temp file whose path goes into file_info; after the ACK the
        // friend's peer serves it under the returned peer id.
        File file = File.createTempFile("shared-", "-" + name);
        Files.write(file.toPath(), bytes);
        String fileInfo = new JSONObject().put("filename", name).put("filepath", file.getPath()).put("filetype", type).toString();
        JSONObject req = new JSONObject();
        req.put("room_id", mRoom.id);
        req.put("chatter_id", mRoom.memberOf(mFriend).chatterId);
        req.put("file_name", name);
        req.put("file_size", bytes.length);
        req.put("file_info", fileInfo);
        req.put("thumbnail_image_url", "");
        mFriendClient.send("P2P_START_UPLOAD_FILE_REQ", req);
        String peerId = awaitFriend("P2P_START_UPLOAD_FILE_ACK").getString("peer_id");
        mFriendPeer.share(peerId, name, file);
        return peerId;
    }

    /** The friend's P2P_TRY_DOWNLOAD_FILE_REQ for a file the app shared in the room, as its app's download button sends it. */
    private JSONObject tryDownload(String name, String uploaderPeerId, String uploaderChatterId) throws Exception {
        return new JSONObject().put("downloader_chatter_id", mRoom.memberOf(mFriend).chatterId)
                .put("uploader_peer_id", uploaderPeerId).put("uploader_chatter_id", uploaderChatterId)
                .put("uploader_room_id", mRoom.id).put("file_name", name);
    }

    /** The friend asks the app for a file (FilePeer's request); returns the app's error code, null if it is being served. */
    private String friendRequests(String peerId, String uploaderPeerId, String fileInfo, long size, File into) throws Exception {
        // The wait ends on an error or when the last command is "response", since && binds before
        // ||; commands are cleared so the next call starts from none.
        mFriendPeer.download(peerId, uploaderPeerId, fileInfo, size, into);
        assertTrue(settleUntil(() -> mFriendPeer.error != null || mFriendPeer.commands.size() > 0
                && mFriendPeer.commands.get(mFriendPeer.commands.size() - 1).equals("response")));
        String error = mFriendPeer.error;
        mFriendPeer.commands.clear();
        return error;
    }

    /** The friend's next packet of that name, while the app runs. */
    private JSONObject awaitFriend(String name) throws Exception {
        return await(mFriendClient, name);
    }

    private static JSONObject await(StubClient client, String name) throws Exception {
        // Up to 200 polls of 20 ms each, with 50 ms settles between so the app's main thread can
        // run, roughly 14 s in all.
        for (int i = 0; i < 200; i++) {
            JSONObject json = client.await(name, 20);
            if (json != null) {
                return json;
            }
            AppHarness.settle(50);
        }
        throw new AssertionError(name + " not received");
    }

    // ---- the app's screens ----

    /** Opens the room as the app's other screens do (CHAT_ROOM_JOIN to ChatsView). */
    private ChatsRoomActivity openRoom() throws Exception {
        // The room screen opens through the app's own join message; the started intent is then
        // built into the activity with window focus.
        MessageManager.getInstance().send(MessageType.CHAT_ROOM_JOIN, mRoom.id, ChatsView.class);
        Intent[] started = new Intent[1];
        assertTrue(settleUntil(() -> started[0] != null || (started[0] = AppHarness.started(ChatsRoomActivity.class)) != null));
        ChatsRoomActivity room = Robolectric.buildActivity(ChatsRoomActivity.class, started[0]).setup()
                .windowFocusChanged(true).get();
        AppHarness.settle(500);
        return room;
    }

    /**
     * Shares a video as the user does: the input menu's video page of GalleryPopup lists the
     * device's videos, and a tap on one uploads it; returns once the app has it in FILE_LIST.
     */
    private void shareVideo(ChatsRoomActivity room, String name, byte[] bytes) throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Files.write(video.toPath(), bytes);
        mMedia.addVideo(video.getPath());
        mVideos++;
        // The frame the device's decoder would give for the thumbnail.
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000000, frame);

        // Input menu, then video button; the gallery is the application's latest popup, and the
        // video page is found by its class's simple name as tag.
        room.findViewById(R.id.btn_input_menu).performClick();
        AppHarness.settle(500);
        room.findViewById(R.id.btn_input_video).performClick();
        AppHarness.settle(500);
        GalleryPopup gallery = (GalleryPopup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        VideoGalleryView videos = (VideoGalleryView) gallery.findViewWithTag(VideoGalleryView.class.getSimpleName());
        AdapterView<?> grid = videos.findViewById(R.id.gridview);
        // Waits until the grid holds every video added so far, then taps the first cell.
        assertTrue(settleUntil(() -> grid.getAdapter().getCount() == mVideos));
        grid.getAdapter().getView(0, null, grid).performClick();
        // Returns only once the deploy row exists in FileDAO.
        assertTrue(settleUntil(() -> DatabaseManager.getInstance().getFileDAO().getDeployItem(name, false) != null));
    }

    /** The host's network: Wi-Fi or mobile, as the system announces a change. */
    private static void setWifi(boolean wifi) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the active network, sends the connectivity broadcast and waits until
        // FilePeerManager reports the new type.
        int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(settleUntil(() -> FilePeerManager.getInstance().isNetworkWifi() == wifi));
    }

    /** The newest file bubble of that name, freshly bound. */
    private static View fileRow(ListView messages, String name) {
        ListAdapter adapter = messages.getAdapter();
        // Scans from the newest row back; a null adapter starts the loop at -1 and gives null.
        // Views are bound with no recycled view, so text is current.
        for (int i = adapter == null ? -1 : adapter.getCount() - 1; i >= 0; i--) {
            View view = adapter.getView(i, null, messages);
            // Only rows with the file layout shown match, by either the download or the upload
            // name.
            if (view.findViewById(R.id.rl_file).getVisibility() == View.VISIBLE
                    && (name.equals(text(view, R.id.txt_file_download_name)) || name.equals(text(view, R.id.txt_file_upload_name)))) {
                return view;
            }
        }
        return null;
    }

    /** The row of that file in one of the file page's lists (null if none), freshly bound. */
    private static View listRow(ViewPager pager, Class<? extends FileBaseListView> type, String name) {
        // Only pager children of the requested list class are searched; each row is freshly bound.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) {
                ListView list = pager.getChildAt(i).findViewById(R.id.listview);
                for (int row = 0; row < list.getAdapter().getCount(); row++) {
                    View view = list.getAdapter().getView(row, null, list);
                    if (name.equals(text(view, R.id.txt_name))) {
                        return view;
                    }
                }
            }
        }
        return null;
    }

    private static long downloadSize(String name) {
        FileModel model = DatabaseManager.getInstance().getFileDAO().getDownloadItem(name);
        // -1 means no download row, unlike 0 for a row with nothing received.
        return model == null ? -1 : model.downloadSize;
    }

    private static File downloadedFile(String type, String name) {
        return new File(FilePeer.getDownloadDirectory(type), name);
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeded with the size, so equal sizes give equal bytes.
        new Random(size).nextBytes(bytes);
        return bytes;
    }
}
