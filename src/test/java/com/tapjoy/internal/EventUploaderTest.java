/*
 * Tests EventUploader with real event files in a temporary folder and a StandInServer. Stored
 * events are sent and their files deleted once a connect succeeds. A failed send keeps the files
 * for the next request. An SDK event goes out on requestUpload() but not on wake(false). joined()
 * gives an uploader an HttpConnectManager sender without connecting, so each test decides when
 * uploads are requested.
 */
package com.tapjoy.internal;

import static com.tapjoy.internal.ConnectManagerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EventUploaderTest {
        @Rule
        public TemporaryFolder folder = new TemporaryFolder();

        private final int port = ConnectManagerTest.freePort();
        private final String url = "http://127.0.0.1:" + port;
        private final long now = System.currentTimeMillis();
        private StandInServer server;

        /**
         * Writes one properties file per argument, named event0, event1 and so on, with the test's
         * time, the argument as source and its index as data; store("APP", "SDK") yields events
         * sent as "<now> APP 0" and "<now> SDK 1".
         */
        private File store(String... events) throws Exception {
                File dir = folder.newFolder();
                for (int i = 0; i < events.length; i++) {
                        Files.write(new File(dir, "event" + i).toPath(), ("time=" + now + "\nsource=" + events[i] + "\ndata=" + i + "\n").getBytes());
                }
                return dir;
        }

        // Joined as a connect would join them, without the connect's own upload request.
        private EventUploader joined(File dir) {
                // Sets the context a connect would have set, so NetworkState.isConnected() has one
                // to query.
                NetworkState.context = RuntimeEnvironment.getApplication();
                EventUploader uploader = new EventUploader(dir);
                uploader.sender = new HttpConnectManager(url, uploader);
                return uploader;
        }

        @After
        public void stopServer() {
                if (server != null) {
                        server.stop();
                }
        }

        @Test
        public void storedEventsGoOutOnceConnected() throws Exception {
                final File dir = store("APP", "SDK");
                server = new StandInServer(port);
                // No listener is given; the test watches the folder instead.
                new HttpConnectManager(url, new EventUploader(dir)).connect(RuntimeEnvironment.getApplication(), "player", null, null);
                // The folder empties only once the sent events' files have been deleted.
                await(() -> dir.list().length == 0, 5000);
                // APP arrives before SDK because the queue sorts files by name, and event0 comes
                // before event1.
                assertEquals(Arrays.asList(now + " APP 0", now + " SDK 1"), server.events);
                // A new uploader over the same folder finds nothing left to read.
                assertTrue(new EventUploader(dir).queue.isEmpty());
        }

        @Test
        public void aFailedSendKeepsTheEventsForTheNextRequest() throws Exception {
                File dir = store("APP");
                EventUploader uploader = joined(dir);
                // No server is listening yet, so this send fails.
                uploader.requestUpload();
                Thread.sleep(500);
                // Half a second later the event's file is still there for the next request.
                assertEquals(1, dir.list().length);
                server = new StandInServer(port);
                uploader.requestUpload();
                await(() -> server.events.size() == 1, 5000);
        }

        @Test
        public void aHeldEventGoesOutOnRequestUpload() throws Exception {
                server = new StandInServer(port);
                EventUploader uploader = joined(store("SDK"));
                // The events list is still empty after 500 ms, which shows that wake(false) does
                // not send this SDK event.
                uploader.wake(false);
                Thread.sleep(500);
                assertTrue(server.events.isEmpty());
                uploader.requestUpload();
                await(() -> server.events.size() == 1, 5000);
        }
}
