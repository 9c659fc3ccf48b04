/*
 * Request that opens a connection. It calls initSequence when constructed and returns false from
 * useCompress.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SB_NEW_CONNECTION_REQ extends BaseTcpRequest {
    public SB_NEW_CONNECTION_REQ() {
        initSequence();
    }

    @Override
    public boolean useCompress() {
        return false;
    }
}
