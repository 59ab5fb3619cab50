/*
 * Tests HttpConnectManager's connect path against a StandInServer on a free loopback port. It
 * covers success reported to the listener, a failure followed by retries that a connectivity
 * broadcast cuts short, and refusal of an empty name. The listener puts each outcome into a queue,
 * so a test waits for it with poll and a timeout. EventUploaderTest reuses freePort and await.
 */
package com.tapjoy.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tapjoy.TJConnectListener;

import java.io.File;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectManagerTest {
        private final Context context = RuntimeEnvironment.getApplication();
        private final BlockingQueue<Boolean> heard = new LinkedBlockingQueue<Boolean>();
        private final TJConnectListener listener = new TJConnectListener() {
                @Override
                public void onConnectSuccess() {
                        heard.add(true);
                }

                @Override
                public void onConnectFailure() {
                        heard.add(false);
                }
        };
        /**
         * Each test instance picks its own port, so a server left by one test is not reached by
         * the next.
         */
        private final int port = freePort();
        private final HttpConnectManager manager = new HttpConnectManager("http://127.0.0.1:" + port, new EventUploader(new File("no-events")));
        private StandInServer server;

        /**
         * Binding port 0 makes the system choose an unused port; the socket is closed so that
         * StandInServer can bind it next.
         */
        static int freePort() {
                try (ServerSocket socket = new ServerSocket(0)) {
                        return socket.getLocalPort();
                } catch (Exception ex) {
                        throw new RuntimeException(ex);
                }
        }

        /**
         * Checks the condition every 20 ms and fails with "timed out" once millis have passed; a
         * condition that throws ends the wait with that exception.
         */
        static void await(Callable<Boolean> condition, long millis) throws Exception {
                long end = System.currentTimeMillis() + millis;
                while (!condition.call()) {
                        assertTrue("timed out", System.currentTimeMillis() < end);
                        Thread.sleep(20);
                }
        }

        @After
        public void stopServer() {
                // Tests that never start a server leave it null.
                if (server != null) {
                        server.stop();
                }
        }

        @Test
        public void connectsAndAnswersALaterCallAtOnce() throws Exception {
                server = new StandInServer(port);
                Hashtable headers = new Hashtable();
                headers.put("X-Player", "1");
                // The X-Player header goes through doConnect's header loop on the way to the
                // server.
                assertTrue(manager.connect(context, "player", headers, listener));
                assertEquals(Boolean.TRUE, heard.poll(5, TimeUnit.SECONDS));
                // Once connected, a second call with null headers is expected to have answered by
                // the time it returns, so poll() without a timeout must already find true.
                assertTrue(manager.connect(context, "player", null, listener));
                assertEquals(Boolean.TRUE, heard.poll());
        }

        @Test
        public void retriesAfterAFailureAndABroadcastCutsTheWaitShort() throws Exception {
                // No server listens yet, so the first attempt fails with an IOException and the
                // listener hears false.
                assertTrue(manager.connect(context, "player", null, listener));
                assertEquals(Boolean.FALSE, heard.poll(5, TimeUnit.SECONDS));
                // The task's first retry fails after a 1 s wait; the next wait is 4 s.
                await(() -> manager.state == ConnectManager.ConnectState.retrying && manager.retryDelay == 16000, 5000);
                // The server starts only during the retry wait, so only a retry can connect.
                server = new StandInServer(port);
                context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
                // Robolectric delivers the broadcast only when the main looper is idled here.
                shadowOf(Looper.getMainLooper()).idle();
                // The state must become connected within 2 s, well before the pending retry delay
                // ends, so the broadcast caused this retry.
                await(() -> manager.state == ConnectManager.ConnectState.connectedState, 2000);
        }

        @Test
        public void refusesAnEmptyName() throws Exception {
                server = new StandInServer(port);
                // doConnect returns false for an empty name, so no thread starts.
                assertFalse(manager.connect(context, "", null, listener));
                // Waits half a second to show that no callback arrives late, and the state stays
                // idle.
                assertNull(heard.poll(500, TimeUnit.MILLISECONDS));
                assertEquals(ConnectManager.ConnectState.idle, manager.state);
        }
}
