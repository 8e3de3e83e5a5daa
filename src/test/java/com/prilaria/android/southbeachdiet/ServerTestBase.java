package com.prilaria.android.southbeachdiet;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;

/** Tests against the server stand-in: a freshly seeded server for each test. */
public abstract class ServerTestBase extends AppTestBase {
    protected ForumServer server;

    @Before
    public void startServer() throws Exception {
        server = new ForumServer(ForumServer.DEFAULT_PORT, true).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
