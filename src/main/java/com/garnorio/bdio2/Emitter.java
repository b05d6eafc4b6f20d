package com.garnorio.bdio2;

import java.util.function.Consumer;

/**
 * Produces the entries of a BDIO document one at a time.
 */
public interface Emitter {

    /**
     * Hands at most one entry to {@code onNext}; when there are no more entries calls {@code onComplete}, on a
     * failure {@code onError}.
     */
    void emit(Consumer<Object> onNext, Consumer<Throwable> onError, Runnable onComplete);

    /** Releases what the emitter holds. */
    default void dispose() {
    }
}
