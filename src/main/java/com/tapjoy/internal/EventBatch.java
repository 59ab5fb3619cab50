package com.tapjoy.internal;

final class EventBatch {
        // A batch carries at most this many characters, but always its first event.
        static final int MAX_LENGTH = 65536;

        // The batch's events as they are sent, one line each.
        final StringBuilder lines = new StringBuilder();
        private int size;

        boolean add(Event event) {
                String line = event + "\n";
                if (size > 0 && lines.length() + line.length() > MAX_LENGTH) {
                        return false;
                }
                lines.append(line);
                size++;
                return true;
        }

        int size() {
                return size;
        }
}
