/*
 * Keeps one shared connection attempt for any number of callers and retries it in the background
 * after a failure. connect() queues each caller's listener under a lock and, by the current state,
 * either starts a first attempt through the abstract doConnect, stores newer parameters for a
 * later attempt, or reports success at once. Results arrive through Notifier.connectResult; a
 * first failure starts a ConnectivityTask that repeats doConnect with exponential backoff, woken
 * early by connectivity broadcasts or by connect(). Each notifyListeners call drains the queue, so
 * a queued listener hears exactly one result.
 */
package com.tapjoy.internal;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tapjoy.TJConnectListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ConnectManager {
        /**
         * Parameters of the current or last attempt; written by connect() in the idle case and
         * replaced by consumeParams() when newer ones are pending.
         */
        ConnectParams params;

        /**
         * Set by connect() while an attempt or retry cycle is under way, and read only through
         * consumeParams(), which moves it into params.
         */
        private ConnectParams pendingParams;

        /**
         * Guards params, pendingParams, the listener queue and the retry wait; reentrant, so
         * setState and notifyListeners may run while connect() already holds it.
         */
        private final ReentrantLock lock = new ReentrantLock();
        /**
         * The retry wait in awaitRetry sleeps on this; wakeRetry signals it.
         */
        private final Condition condition = lock.newCondition();

        /**
         * Holds one of the ConnectState constants; volatile so onStop and connect() read the
         * latest value.
         */
        volatile int state = ConnectState.idle;

        private final LinkedList<TJConnectListener> listeners = new LinkedList<TJConnectListener>();

        /**
         * Next backoff in milliseconds; each failure in the task multiplies it by four, and
         * wakeRetry puts it back to 1000.
         */
        long retryDelay = 1000;

        /**
         * The retry task currently started by connect(), or null once that task has stopped.
         */
        ConnectivityTask connectivityTask;

        /**
         * Snapshot of one connect() call's arguments; fields are final and set only in the
         * constructor.
         */
        final class ConnectParams {
                public final Context context;
                public final String name;
                public final Hashtable headers;

                public ConnectParams(Context context, String name, Hashtable headers) {
                        Context c = null;
                        if (context != null)
                        {
                                // The application context is kept when available; if
                                // getApplicationContext yields null, the given context is stored
                                // instead.
                                c = !(context instanceof Application) ? context.getApplicationContext() : context;
                        }

                        this.context = c != null ? c : context;

                        this.name = name;
                        this.headers = headers;
                }
        }

        // Newer parameters handed to connect() while a connection was in progress take effect here.
        final ConnectParams consumeParams() {
                // Swaps a pending value in whole under the lock; with nothing pending it returns
                // the previous params unchanged.
                lock.lock();
                try {
                        if (pendingParams != null) {
                                params = pendingParams;
                                pendingParams = null;
                        }
                        return params;
                } finally {
                        lock.unlock();
                }
        }

        /**
         * Taking the lock orders state changes with connect()'s switch on state.
         */
        final void setState(int newState) {
                lock.lock();
                try {
                        state = newState;
                } finally {
                        lock.unlock();
                }
        }

        /**
         * The queue is copied and cleared under the lock, and the callbacks run on the copy, so a
         * listener added during these calls waits for the next result instead of hearing this one.
         */
        final void notifyListeners(boolean success) {
                ArrayList<TJConnectListener> copiedListeners;
                lock.lock();
                try {
                        if (listeners.size() == 0) {
                                return;
                        }
                        copiedListeners = new ArrayList<TJConnectListener>(listeners);
                        listeners.clear();
                } finally {
                        lock.unlock();
                }
                for (TJConnectListener l : copiedListeners)
                {
                        if (success)
                                l.onConnectSuccess();
                        else
                                l.onConnectFailure();
                }
        }

        /**
         * Marks the state retrying for up to delay milliseconds, so a connect() in that window
         * wakes the wait; afterwards the state is waiting again.
         */
        final boolean awaitRetry(long delay) {
                lock.lock();
                try {
                        setState(ConnectState.retrying);
                        // await returns true only when signalled before the timeout, and the
                        // backoff then starts again from one second.
                        if (condition.await(delay, TimeUnit.MILLISECONDS))
                        {
                                retryDelay = 1000;
                        }
                } catch (InterruptedException ex) {
                } finally {
                        // Back to waiting whether the wait was signalled, timed out or
                        // interrupted.
                        setState(ConnectState.waiting);
                        lock.unlock();
                }
                return false;
        }

        /**
         * Retry loop run by Task; a connectivity receiver stays registered from the start of
         * execute() until the loop ends.
         */
        final class ConnectivityTask extends Task {
                private Context context;
                private boolean connected;
                private boolean stopped;
                /**
                 * Any connectivity broadcast resets the backoff and cuts a pending retry wait
                 * short.
                 */
                private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                                wakeRetry();
                        }
                };

                private ConnectivityTask() {
                }

                private void unregister() {
                        context.unregisterReceiver(connectivityReceiver);
                }

                @Override
                protected void requestStop() {
                        // The loop tests this flag before each attempt; the wake makes a retry
                        // wait end so the test comes sooner.
                        stopped = true;
                        wakeRetry();
                }

                @Override
                protected void onStart() {
                        // While the task runs, connect() stores new parameters as pending rather
                        // than starting its own attempt.
                        setState(ConnectState.waiting);
                }

                @Override
                protected void onStop() {
                        // The field is cleared only if it still points at this task.
                        if (connectivityTask == this)
                        {
                                connectivityTask = null;
                        }
                        // A connected state is kept; only waiting falls back to idle, so the next
                        // connect() starts a fresh first attempt.
                        if (state == ConnectState.waiting)
                        {
                                setState(ConnectState.idle);
                        }
                }

                @Override
                protected void execute() {
                        // Pending parameters are taken first, so the receiver is registered on the
                        // newest context.
                        ConnectParams connectParams = consumeParams();
                        context = connectParams.context;
                        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
                        connectParams.context.registerReceiver(connectivityReceiver, filter);
                        try {
                                while (!stopped) {
                                        // A new latch and observer per attempt; the observer
                                        // removes itself on its first result, so it hears only
                                        // this attempt.
                                        final CountDownLatch latch = new CountDownLatch(1);
                                        Observer observer = new Observer() {
                                                @Override
                                                public void update(Observable observable, Object data) {
                                                        Notifier.connectResult.deleteObserver(this);
                                                        connected = Boolean.TRUE.equals(data);
                                                        latch.countDown();
                                                }
                                        };
                                        Notifier.connectResult.addObserver(observer);
                                        // Parameters passed to connect() during the last wait are
                                        // used for this attempt.
                                        connectParams = consumeParams();
                                        if (!doConnect(connectParams.context, connectParams.name, connectParams.headers, null)) {
                                                // If doConnect refuses, no result will come, so the
                                                // observer is removed; the queued listeners hear a
                                                // failure and the task ends without retrying.
                                                Notifier.connectResult.deleteObserver(observer);
                                                notifyListeners(false);
                                                return;
                                        }
                                        try {
                                                // doConnect gets a null listener here, so the
                                                // observer is the only path by which this loop
                                                // learns the result.
                                                latch.await();
                                        } catch (InterruptedException ex) {
                                        }
                                        if (connected) {
                                                setState(ConnectState.connectedState);
                                                notifyListeners(true);
                                                break;
                                        }
                                        notifyListeners(false);
                                        // Back off exponentially, capped at one hour; a connectivity change wakes the wait early.
                                        long delay = Math.max(retryDelay, 1000);
                                        // Trace from 1000: waits of 1000, 4000, 16000, 64000,
                                        // 256000 and 1024000 ms, then 4096000 is capped to 3600000
                                        // from there on.
                                        retryDelay = Math.min(delay << 2, 3600000);
                                        awaitRetry(delay);
                                }
                        } finally {
                                // Runs on success, on a refused attempt and on an exception alike,
                                // so the receiver never outlives the loop.
                                unregister();
                        }
                }
        }

        final void wakeRetry() {
                lock.lock();
                try {
                        // Reset happens even if no thread is waiting, so the next failure waits
                        // one second.
                        retryDelay = 1000;
                        condition.signal();
                } finally {
                        lock.unlock();
                }
        }

        /**
         * Returns false when no attempt is started; after a true return this class waits for a
         * Boolean result on Notifier.connectResult.
         */
        public abstract boolean doConnect(Context context, String name, Hashtable headers, final TJConnectListener listener);

        /**
         * Returns false only when doConnect refuses a first attempt or the state holds an unknown
         * value.
         */
        public final boolean connect(Context context, String name, Hashtable headers, TJConnectListener listener) {
                lock.lock();
                try {
                        if (listener != null)
                        {
                                // The listener is queued before the switch, so every branch that
                                // notifies, including the connected one, reaches it.
                                listeners.addLast(Checks.wrap(listener, TJConnectListener.class));
                        }
                        ConnectParams connectParams = new ConnectParams(context, name, headers);
                        switch (state) {
                                case ConnectState.idle:
                                        // Idle: this call makes the first attempt with its own
                                        // parameters.
                                        params = connectParams;
                                        Observer observer = new Observer() {
                                                @Override
                                                public void update(Observable observable, Object data) {
                                                        // Any result removes the observer, so it hears this attempt alone.
                                                        Notifier.connectResult.deleteObserver(this);
                                                        if (!Boolean.TRUE.equals(data))
                                                        {
                                                                notifyListeners(false);
                                                                // The first failure starts the retries.
                                                                (connectivityTask = new ConnectivityTask()).start();
                                                        }
                                                }
                                        };
                                        Notifier.connectResult.addObserver(observer);
                                        // Success through this listener marks the state connected;
                                        // either outcome drains the queue.
                                        if (doConnect(connectParams.context, connectParams.name, connectParams.headers, new TJConnectListener() {
                                                @Override
                                                public void onConnectSuccess() {
                                                        setState(ConnectState.connectedState);
                                                        notifyListeners(true);
                                                }

                                                @Override
                                                public void onConnectFailure() {
                                                        notifyListeners(false);
                                                }
                                        })) {
                                                // The state stays connecting until a result; a
                                                // failure result starts the task, whose onStart sets
                                                // waiting.
                                                setState(ConnectState.connecting);
                                        } else {
                                                // A refused attempt drops every queued listener
                                                // without calling it, and the state stays idle. No
                                                // result will come, so the observer is removed.
                                                Notifier.connectResult.deleteObserver(observer);
                                                listeners.clear();
                                                return false;
                                        }
                                        break;
                                case ConnectState.retrying:
                                        // Retrying: the new parameters are stored and the wait is
                                        // signalled, so the task retries at once with them.
                                        pendingParams = connectParams;
                                        wakeRetry();
                                        break;
                                case ConnectState.waiting:
                                // Waiting or connecting: the queued listener is served by the
                                // result of the attempt already under way, which uses these
                                // parameters if it has not consumed them yet.
                                case ConnectState.connecting:
                                        pendingParams = connectParams;
                                        break;
                                case ConnectState.connectedState:
                                        // Already connected: the queue, including this listener,
                                        // hears success at once.
                                        notifyListeners(true);
                                        break;
                                default:
                                        // Any other state value is reset to idle and the call
                                        // reports false.
                                        setState(ConnectState.idle);
                                        return false;
                        }
                } finally {
                        lock.unlock();
                }
                return true;
        }

        /**
         * State values are plain ints from 1 to 5, used in the switch in connect().
         */
        static final class ConnectState {
                public static final int idle = 1;
                public static final int connecting = 2;
                public static final int waiting = 3;
                public static final int retrying = 4;
                public static final int connectedState = 5;

                private static final int[] values = { idle, connecting, waiting, retrying, connectedState };

                public static int[] values() {
                        // A clone is returned so callers cannot change the shared array.
                        return values.clone();
                }
        }
}
