/*
 * Carries a final id fixed at construction, for subscribers to match events against the request
 * that caused them.
 */
package cn.j.hers.business.event;

/**
 * Base of the EventBus events: the id tells a subscriber which request or screen the event
 * answers (screens pass their creation time and compare it on receipt).
 */
public abstract class BaseEvent {
    private final long id;

    public BaseEvent(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
