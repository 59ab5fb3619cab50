/*
 * Runs a background thread that drains an EventQueue through an EventSender in batches of up to
 * 100 events. It sends at once when woken by requestUpload, when the first event comes from the
 * app source, when 100 or more are queued, or when that event's time lies ahead; otherwise it
 * waits until the first event is a minute old. A failed send pauses sending for five minutes. The
 * queue object itself serves as the monitor that wake() notifies and the loop waits on.
 */
package com.tapjoy.internal;

import java.io.File;
import java.util.concurrent.TimeUnit;

public final class EventUploader implements Runnable {
    final EventQueue queue;
    private final Object monitor;
    private final Thread thread;
    /**
     * Set by wake() and cleared before each wait; while true, events are sent without the
     * one-minute hold.
     */
    private boolean notified;

    public EventUploader(File dir) {
        // Queue and monitor are one object, so wait and notify use the queue.
        monitor = queue = new EventQueue(dir);
        thread = new Thread(this, "Acme");
        thread.start();
    }

    EventSender sender;

    public final void requestUpload() {
        if (sender != null && !queue.isEmpty())
            wake(true);
    }

    final void wake(boolean notified) {
        synchronized (monitor) {
            this.notified = notified;
            monitor.notify();
        }
    }

    @Override
    public final void run() {
        Event first, event;
        int i;
        EventBatch batch;

        try {
            for (;;) {
                long nextSend = 0;
                while (sender != null && queue.size() > 0 && nextSend <= 0) {
                    // Beyond 10000 events the oldest are dropped: 10250 queued removes the first
                    // 250.
                    if (queue.size() > 10000) {
                        queue.removeFirst(queue.size() - 10000);
                    }

                    if (null == (first = queue.get(0)))
                    {
                        break;
                    }

                    if (first.meta != null) {
                        if (first.meta.pendingData == null) {
                            // Waits at most three seconds for pending data, then goes on either
                            // way.
                            Signals.pendingDataReady.await(3, TimeUnit.SECONDS);
                        }
                    }
                    if (!NetworkState.isConnected()) {
                        Signals.networkReady.await(3, TimeUnit.SECONDS);
                    }

                    // Non-urgent events are held back for up to a minute so they can be sent together.
                    if (notified || first.source == EventSource.APP || queue.size() >= 100 ||
                            first.time > System.currentTimeMillis()) {
                        nextSend = 0;
                    } else {
                        // A first event 20000 ms old gives a 40000 ms wait; one older than a
                        // minute gives 0 and is sent now.
                        nextSend = Math.min(Math.max(first.time + 60000 - System.currentTimeMillis(), 0), 60000);
                    }
                    if (nextSend <= 0) {
                        batch = new EventBatch();
                        batch.add(first);

                        // The batch grows until it holds 100 events, the queue runs out, or
                        // batch.add refuses an event.
                        for (i = 1; i < 100 && i < queue.size(); i++) {
                            if (null == (event = queue.get(i)) || !batch.add(event))
                            {
                                break;
                            }
                        }
                        try {
                            sender.send(batch);
                            // Events leave the queue only after a send succeeds, and only as many
                            // as the batch holds.
                            queue.removeFirst(batch.size());
                        } catch (Exception ex) {
                            // A failure sets a 300000 ms wait, which ends the inner loop.
                            nextSend = 300000;
                        }
                    }
                }
                queue.flush();
                if (nextSend > 0) {
                    synchronized (monitor) {
                        notified = false;
                        monitor.wait(nextSend);
                    }
                } else {
                    synchronized (monitor) {
                        notified = false;
                        if (sender == null || queue.isEmpty()) {
                            // Sleeps until wake(). requestUpload() only wakes it once a sender
                            // is set and events are queued.
                            monitor.wait();
                        }
                    }
                }
            }
        } catch (Exception ex)
        {
            // Any exception, including an interrupted wait, ends the thread for good.
            return;
        }
    }
}
