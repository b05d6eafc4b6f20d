package com.garnorio.commoncomp.scanframework.org.apache.commons.compress.harmony.unpack200;

/**
 * IMatcher: Interface to tag objects which work as matchers
 */
public interface IMatcher {
    /**
     * Given a long argument, evaluate the argument to determine a matching state.
     *
     * @param pos - position to use for matching
     * @return matching state
     */
    boolean matches(long pos);
}
