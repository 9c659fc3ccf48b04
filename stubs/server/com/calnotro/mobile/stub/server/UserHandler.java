// Stand-in for the app's main server (see MainServer): one request that only a registered user may make.
package com.calnotro.mobile.stub.server;

import org.json.JSONObject;

/**
 * A session that is not logged in as a registered user is answered not_registered; else
 * handle(session, user, params) answers, as Handler.handle does.
 */
public abstract class UserHandler implements Handler {

    @Override
    public JSONObject handle(Session session, JSONObject params) throws Exception {
        if (session.user == null) {
            return MainServer.opcode("not_registered");
        }
        return handle(session, session.user, params);
    }

    protected abstract JSONObject handle(Session session, User user, JSONObject params) throws Exception;
}
