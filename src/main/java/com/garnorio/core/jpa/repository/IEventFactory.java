/*
 * Builds the event object that is posted after a convertible write completes.
 */
package com.garnorio.core.jpa.repository;

public interface IEventFactory<T> {

    public Object createEvent(T bean);
}
