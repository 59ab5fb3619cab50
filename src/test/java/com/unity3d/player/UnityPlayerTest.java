/*
 * Checks that selections passed to setInputSelection reach nativeSetInputSelection in the order
 * they were made. The test overrides the native method so that it records each pair in a queue.
 * The calls run later on the player's single engine thread, so each poll waits up to 5 s.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric like every test that loads UnityPlayer: its native library loads into one class loader.
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerTest {
        @Test
        public void selectionsReachTheEngineInOrder() throws Exception {
                final BlockingQueue<String> engine = new LinkedBlockingQueue<String>();
                UnityPlayer player = new UnityPlayer() {
                        @Override
                        void nativeSetInputSelection(int start, int end) {
                                engine.add(start + ".." + end);
                        }
                };
                player.setInputSelection(0, 4);
                player.setInputSelection(2, 2);
                // A start after the end, 7..3, is passed to the engine unchanged.
                player.setInputSelection(7, 3);
                assertEquals("0..4", engine.poll(5, TimeUnit.SECONDS));
                assertEquals("2..2", engine.poll(5, TimeUnit.SECONDS));
                assertEquals("7..3", engine.poll(5, TimeUnit.SECONDS));
        }
}
