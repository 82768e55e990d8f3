package com.valdevio.android.fleet.event;

/**
 * The one message type posted on the default EventBus; the text names the event and may carry a
 * payload after a delimiter.
 */
public class BusEvent {
    private final String message;

    public BusEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
