/*
 * Base class for events that carry a payload and, optionally, the event that caused them, so a
 * cascade can be walked back through getCascadedParent.
 */
package com.garnorio.core.event;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

public abstract class AbstractEvent<T> {
    private final T payload;

    private final AbstractEvent<?> cascadedParent;

    public AbstractEvent(final T payload) {
        this.payload = payload;
        // Null marks a root event, and isCascadedEvent depends on that.
        this.cascadedParent = null;
    }

    public AbstractEvent(final T payload, final AbstractEvent<?> cascadedParentEvent) {
        this.payload = payload;
        this.cascadedParent = cascadedParentEvent;
    }

    public T getPayload() {
        return payload;
    }

    public Optional<AbstractEvent<?>> getCascadedParent() {
        return Optional.fromNullable(this.cascadedParent);
    }

    public boolean isCascadedEvent() {
        return getCascadedParent().isPresent();
    }

    @Override
    public String toString() {
        // omitNullValues leaves the parent out of the output for root events.
        return Objects.toStringHelper(this)
                .omitNullValues()
                .add("Payload", this.payload)
                .add("Cascaded parent", this.cascadedParent).toString();
    }
}
