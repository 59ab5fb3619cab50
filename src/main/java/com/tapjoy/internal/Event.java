package com.tapjoy.internal;

import java.util.Properties;

final class Event {
        final long time;
        final EventSource source;
        final String data;
        final Meta meta;

        static final class Meta {
                // Data added to the event after it was stored; null while it is still pending.
                final String pendingData;

                Meta(String pendingData) {
                        this.pendingData = pendingData;
                }
        }

        // A stored event holds time, source and data; one that waits for more data also holds
        // pendingData, empty until that data comes.
        Event(Properties stored) {
                time = Long.parseLong(stored.getProperty("time"));
                source = EventSource.valueOf(stored.getProperty("source"));
                data = stored.getProperty("data", "");
                String pending = stored.getProperty("pendingData");
                meta = pending == null ? null : new Meta(pending.isEmpty() ? null : pending);
        }

        // The event as it is sent: one line.
        @Override
        public String toString() {
                return time + " " + source + " " + data + (meta != null && meta.pendingData != null ? " " + meta.pendingData : "");
        }
}
