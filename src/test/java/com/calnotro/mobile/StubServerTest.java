/*
 * Drives the app's own network client through NetworkManager against the StubServers. The tests
 * cover a key exchange and login, a login with a wrong quiz answer sent by hand, and a picture
 * upload whose URLs are fetched back. A second upload uses a session id the server never issued.
 * Each test starts from StubServerSupport.start(), which clears the cached shared key and swaps in
 * the new client. Each ends by dropping this class's message listener and disconnecting.
 */
package com.calnotro.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.message.MessageManager;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.db.model.PictureModel;
import com.calnotro.mobile.nets.NetworkManager;
import com.calnotro.mobile.nets.tcp.PictureClient;
import com.calnotro.mobile.nets.tcp.message.SB_LOGIN_ACK;
import com.calnotro.mobile.nets.tcp.message.SB_LOGIN_REQ;
import com.calnotro.mobile.nets.tcp.message.SB_NEW_CONNECTION_ACK;
import com.calnotro.mobile.nets.tcp.message.SB_NEW_CONNECTION_REQ;
import com.calnotro.mobile.stub.server.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The app's network client (NetworkManager, TcpClient, KeyExchangeHelper, PictureClient) against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StubServerTest {
    /**
     * Shared by the whole sandbox; keys and sessions from earlier tests stay in its state, so
     * counts are read relative to a starting value.
     */
    private StubServers mServers;

    @Before
    public void setUp() throws Exception {
        mServers = StubServerSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        // Removes the listener keyed by this class, so a later test's replies are not collected
        // into a finished test's list.
        MessageManager.getInstance().removeListener(StubServerTest.class);
        StubServerSupport.disconnect();
    }

    @Test
    public void keyExchangeAndLogin_thenSecondConnectionReusesTheKey() throws Exception {
        NetworkManager network = NetworkManager.getInstance();
        // Read before logging in, since earlier tests in the sandbox may already have stored keys
        // on the server.
        int keys = mServers.state.authKeys.size();

        assertTrue(StubServerSupport.login());
        String tempSessionId = network.getTempSessionId();
        assertNotNull(tempSessionId);
        assertNotNull(mServers.state.sessionByTempId(tempSessionId));
        // A fresh exchange adds exactly one key on the server, and the client keeps it as its net
        // auth key.
        assertEquals(keys + 1, mServers.state.authKeys.size());
        assertNotNull(UserManager.getInstance().getNetAuthKey());

        // After a disconnect the stored key is reused: the key count stays at keys + 1, but the
        // new login gets a different temporary session id.
        StubServerSupport.disconnect();
        assertTrue(StubServerSupport.login());
        assertEquals(keys + 1, mServers.state.authKeys.size());
        assertNotEquals(tempSessionId, network.getTempSessionId());
    }

    @Test
    public void wrongQuizAnswerIsRefused() throws Exception {
        assertTrue(StubServerSupport.login());
        final List<Object> replies = new ArrayList<Object>();
        // Collects NETWORK_RESPONSE payloads in arrival order: index 0 is the quiz ack, index 1
        // the login ack.
        MessageManager.getInstance().addListener(StubServerTest.class, data -> {
            if (data.type == MessageType.NETWORK_RESPONSE) {
                replies.add(data.data);
            }
        });
        NetworkManager network = NetworkManager.getInstance();

        // Asks for a connection quiz by hand, outside NetworkManager's own login, with the ack
        // routed to this class.
        network.sendWithTarget(new SB_NEW_CONNECTION_REQ(), StubServerTest.class, SB_NEW_CONNECTION_ACK.class);
        assertTrue(StubServerSupport.waitFor(() -> replies.size() == 1, 10000));
        SB_NEW_CONNECTION_ACK quiz = (SB_NEW_CONNECTION_ACK) replies.get(0);
        assertTrue(Long.valueOf(quiz.quiz) > 1);

        SB_LOGIN_REQ login = new SB_LOGIN_REQ();
        // For a quiz of 7 the answer reads "[1,7]", pairing 1 with the quiz itself; the server
        // answers with opcode wrong_quiz_answer and no id.
        login.quiz_answer = "[1," + quiz.quiz + "]";
        network.sendWithTarget(login, StubServerTest.class, SB_LOGIN_ACK.class);
        assertTrue(StubServerSupport.waitFor(() -> replies.size() == 2, 10000));
        SB_LOGIN_ACK refused = (SB_LOGIN_ACK) replies.get(1);
        assertEquals("wrong_quiz_answer", refused.opcode);
        assertNull(refused.id);
    }

    @Test
    public void pictureUploadReturnsUrlsOfTheFile_unknownSessionRefused() throws Exception {
        assertTrue(StubServerSupport.login());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "upload.png");
        // A 64x48 solid red PNG written to the cache dir gives a real file to upload; the class's
        // NATIVE graphics mode lets compress produce real PNG bytes.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        PictureModel model = new PictureModel();
        model.picture = file.getAbsolutePath();
        Result result = new Result();
        // On success the upload fills model.picture and model.thumnail with URLs, which replace
        // the local path and are fetched back below.
        NetworkManager.getInstance().uploadPicture(PictureClient.UseOption.CHAT, model, result);
        assertTrue(StubServerSupport.waitFor(() -> result.completed || result.error != null, 20000));
        assertNull(result.error);
        // The bytes served at the picture URL must match the uploaded file exactly.
        assertArrayEquals(Files.readAllBytes(file.toPath()), fetch(model.picture));
        assertTrue(fetch(model.thumnail).length > 0);

        PictureModel refusedModel = new PictureModel();
        refusedModel.picture = file.getAbsolutePath();
        Result refused = new Result();
        // Built directly rather than through NetworkManager, so the unknown session id reaches the
        // server; the wait ends on onError, never onCompleted.
        PictureClient client = new PictureClient(refused);
        client.setTempSessionId("no-such-session");
        client.setUserOption(PictureClient.UseOption.CHAT);
        client.uploadFile(refusedModel, false);
        assertTrue(StubServerSupport.waitFor(() -> refused.completed || refused.error != null, 20000));
        assertFalse(refused.completed);
    }

    /**
     * Reads a URL's whole body; the finally closes the stream even when reading fails.
     */
    private static byte[] fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /**
     * Records how an upload ends for waitFor to poll: completed on success, error with onError's
     * message, while onProgress is ignored.
     */
    private static class Result implements PictureClient.OnPictureClientListener {
        boolean completed;
        String error;

        @Override
        public void onProgress(PictureModel model) {
        }

        @Override
        public void onCompleted(PictureModel model) {
            completed = true;
        }

        @Override
        public void onError(PictureModel model, String msg) {
            error = msg;
        }
    }
}
