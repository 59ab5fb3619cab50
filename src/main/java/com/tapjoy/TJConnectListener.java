/*
 * Callbacks for a connect attempt's outcome; a finished attempt calls one of them.
 */
package com.tapjoy;

public interface TJConnectListener {
        void onConnectSuccess();

        void onConnectFailure();
}
