package com.calnotro.mobile.nets.tcp;

import java.nio.channels.SocketChannel;

/**
 * A pending selector registration for TcpClient: register socket with ops.
 */
public class ChangeData {
    public SocketChannel socket;
    public int ops;

    public ChangeData(SocketChannel socket, int type, int ops) {
        this.socket = socket;
        this.ops = ops;
    }
}
