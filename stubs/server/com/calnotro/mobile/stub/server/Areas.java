// Stand-in for the app's main server (see MainServer): the one list of handler areas.
package com.calnotro.mobile.stub.server;

public class Areas {
    /** Add one line per area class. */
    public static final HandlerArea[] ALL = {
            new BaseHandlers(),
            new RegisterHandlers(),
            new ChatHandlers(),
            new ContactHandlers(),
            new AdviceHandlers(),
            new SettingsHandlers(),
            new P2PHandlers(),
            new VoteHandlers(),
            new ChatMoreHandlers(),
    };
}
