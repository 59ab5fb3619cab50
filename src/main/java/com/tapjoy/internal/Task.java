package com.tapjoy.internal;

abstract class Task {
        protected abstract void onStart();

        protected abstract void execute();

        protected abstract void onStop();

        protected abstract void requestStop();

        // onStart() runs on the caller's thread, execute() and then onStop() on a thread of their own.
        final void start() {
                onStart();
                new Thread(new Runnable() {
                        @Override
                        public void run() {
                                try {
                                        execute();
                                } finally {
                                        onStop();
                                }
                        }
                }).start();
        }

        final void stop() {
                requestStop();
        }
}
