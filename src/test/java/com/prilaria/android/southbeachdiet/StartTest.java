package com.prilaria.android.southbeachdiet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import forumserver.ForumServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 1, and the start command of the README: starts the forum server stand-in, launches the app
 * from the manifest's launcher and leaves a screenshot of each screen it opens in
 * target/screenshots (the last one is on top).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensStartModuleThenSignupPrompt() throws Exception {
        ForumServer server = new ForumServer(ForumServer.DEFAULT_PORT, true).start();
        List<Activity> started;
        try {
            started = launch();
        } finally {
            server.stop();
        }
        assertEquals(2, started.size());
        assertTrue(started.get(0) instanceof TipsActivity);
        assertTrue(started.get(1) instanceof SignupActivity);
        for (int i = 0; i < started.size(); i++) {
            screenshot(started.get(i), "start-" + (i + 1) + "-" + started.get(i).getClass().getSimpleName());
        }
    }
}
