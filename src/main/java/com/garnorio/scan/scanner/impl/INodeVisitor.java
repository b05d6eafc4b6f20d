/*
 * Callbacks NodeWalker makes for each node; the value from visitPre is handed to the node's
 * children as their parent.
 */
package com.garnorio.scan.scanner.impl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public interface INodeVisitor<T> {
    T visitPre(final Node node, final T parent) throws UnsupportedEncodingException, IOException;

    T visitPost(T t) throws UnsupportedEncodingException;

    T visitLeaf(Node node, final T parent) throws IOException;

    /**
     * Receives the failed node, its parent value and the exception, in place of a thrown error.
     */
    void visitFailed(Node node, final T parent, final Exception e);
}
