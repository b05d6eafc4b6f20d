/*
 * Receives values one at a time; put returns a sink so that calls can be chained.
 */
package com.garnorio.core.util;

public interface ISink<T> {
    ISink<T> put(T t);
}
