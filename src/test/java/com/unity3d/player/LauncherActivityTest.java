/*
 * Runs the whole launch under Robolectric. It writes one APP event into the app's files/events
 * folder and starts StandInServer on the port of the server_url resource. It then builds
 * LauncherActivity and checks that the event reached the server and that the first log line under
 * the activity's tag reports a connection. The loop waits up to 5 s for both, since both come from
 * background threads.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.StandInServer;

// With -Drobolectric.logging=stdout this is the app's start: the stand-in server, then the Activity.
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
        @Test
        public void launchConnectsAndSendsAStoredEvent() throws Exception {
                Context app = RuntimeEnvironment.getApplication();
                File events = new File(app.getFilesDir(), "events");
                events.mkdirs();
                long now = System.currentTimeMillis();
                Files.write(new File(events, "1").toPath(), ("time=" + now + "\nsource=APP\ndata=launched\n").getBytes());
                // The port is taken from the same resource the activity connects to, so the two
                // meet.
                StandInServer server = new StandInServer(URI.create(app.getString(R.string.server_url)).getPort());
                try {
                        // setup() runs onCreate, which starts the connect that leads to the
                        // upload.
                        Robolectric.buildActivity(LauncherActivity.class).setup();
                        // The deadline counts from when the event was written, not from the
                        // activity's start.
                        long end = now + 5000;
                        while ((server.events.isEmpty() || ShadowLog.getLogsForTag("LauncherActivity").isEmpty()) && System.currentTimeMillis() < end) {
                                Thread.sleep(20);
                        }
                        assertEquals(Arrays.asList(now + " APP launched"), server.events);
                        assertTrue(ShadowLog.getLogsForTag("LauncherActivity").get(0).msg.startsWith("Connected"));
                } finally {
                        server.stop();
                }
        }
}
