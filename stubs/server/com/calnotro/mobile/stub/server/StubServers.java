// Stand-in for the app's servers, which can't be had: starts the main TCP server (MainServer)
// and the picture server with its HTTP server (PictureServer) on 127.0.0.1.
package com.calnotro.mobile.stub.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Usage: StubServers [mainPort=53001] [picturePort=53002] [httpPort=53003] [dataDir=a new temp dir]
 * The server's RSA public key (the value for KeyExchangeHelper.SERVER_PUBLIC_KEY) is printed and
 * written to dataDir/server_public_key.txt.
 */
public class StubServers {
    public final ServerState state = new ServerState();
    public final MainServer main;
    public final PictureServer picture;
    public final File dataDir;

    public StubServers(File dataDir) throws Exception {
        this.dataDir = dataDir;
        main = new MainServer(state);
        picture = new PictureServer(state, new File(dataDir, "pictures"));
    }

    public void start(int mainPort, int picturePort, int httpPort) throws IOException {
        picture.start(picturePort, httpPort);
        main.start(mainPort);
        Files.write(new File(dataDir, "server_public_key.txt").toPath(), main.getPublicKey().getBytes());
    }

    public void stop() {
        main.stop();
        picture.stop();
    }

    public static void main(String[] args) throws Exception {
        int mainPort = args.length > 0 ? Integer.parseInt(args[0]) : 53001;
        int picturePort = args.length > 1 ? Integer.parseInt(args[1]) : 53002;
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 53003;
        File dataDir = args.length > 3 ? new File(args[3]) : Files.createTempDirectory("stub-servers").toFile();
        dataDir.mkdirs();

        StubServers servers = new StubServers(dataDir);
        servers.start(mainPort, picturePort, httpPort);
        System.out.println("[stub] server public key: " + servers.main.getPublicKey());
        Thread.currentThread().join();
    }
}
