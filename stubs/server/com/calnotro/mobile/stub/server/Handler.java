// Stand-in for the app's main server (see MainServer): one request handler.
package com.calnotro.mobile.stub.server;

import org.json.JSONObject;

/**
 * Handles one request type. Returns the JSON of the reply, which goes out as the request's _ACK
 * (X_REQ is answered by X_ACK), or null when the handler sent what it needed itself (with
 * session.send) or the request has no reply.
 */
public interface Handler {
    JSONObject handle(Session session, JSONObject params) throws Exception;
}
