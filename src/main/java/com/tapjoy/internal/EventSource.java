package com.tapjoy.internal;

enum EventSource {
        // Sent at once.
        APP,
        // The library's own events, held back to be sent together.
        SDK
}
