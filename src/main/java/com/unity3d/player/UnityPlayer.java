package com.unity3d.player;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// A plain stand-in for the game engine's player: it runs tasks for the engine, one at a time and in
// order, on the engine's thread, and loads the engine's native library (stubs/engine.c here).
public class UnityPlayer {
        static {
                System.loadLibrary("engine");
        }

        private final ExecutorService engineThread = Executors.newSingleThreadExecutor();

        // A task for the engine's thread.
        abstract class f implements Runnable {
                f(byte unused) {
                }

                public abstract void a();

                @Override
                public final void run() {
                        a();
                }
        }

        // Called by the text input when its selection changes.
        public void setInputSelection(int start, int end) {
                engineThread.execute(new InputSelectionTask(this, start, end));
        }

        native void nativeSetInputSelection(int start, int end);
}
