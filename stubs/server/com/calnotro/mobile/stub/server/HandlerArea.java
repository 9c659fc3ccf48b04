// Stand-in for the app's main server (see MainServer): a group of request handlers for one area.
package com.calnotro.mobile.stub.server;

/**
 * An area (base, chats, contacts, advice, ...) registers its handlers with server.on(name, handler).
 * Every area is listed once in Areas.ALL.
 */
public interface HandlerArea {
    void register(MainServer server);
}
