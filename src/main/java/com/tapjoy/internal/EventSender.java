package com.tapjoy.internal;

interface EventSender {
        // Throws when the batch isn't delivered.
        void send(EventBatch batch) throws Exception;
}
