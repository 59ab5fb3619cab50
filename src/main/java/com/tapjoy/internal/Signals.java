package com.tapjoy.internal;

import java.util.concurrent.CountDownLatch;

final class Signals {
        // await(time, unit) returns once the signal is counted down, or when the time is up.
        static final CountDownLatch pendingDataReady = new CountDownLatch(1);
        static final CountDownLatch networkReady = new CountDownLatch(1);
}
