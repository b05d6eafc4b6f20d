/*
 * Implemented by a bean that can produce its converted form of type T; the converter helpers call
 * convert() once per bean.
 */
package com.garnorio.core.util;

public interface ConvertibleBean<T> {
    T convert();
}
