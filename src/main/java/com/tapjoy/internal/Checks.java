package com.tapjoy.internal;

final class Checks {
        // Checks that the object is of the given type and hands it back as that type.
        static <T> T wrap(Object object, Class<T> type) {
                return type.cast(object);
        }
}
