package com.tapjoy.internal;

import java.util.Observable;

final class Notifier {
        // Each connect attempt's outcome, as a Boolean, reaches every observer added here.
        static final Observable connectResult = new Observable() {
                @Override
                public void notifyObservers(Object data) {
                        setChanged();
                        super.notifyObservers(data);
                }
        };
}
