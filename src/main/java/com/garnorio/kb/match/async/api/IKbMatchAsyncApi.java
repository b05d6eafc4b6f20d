/*
 * Declares the asynchronous match contract: getMatches takes a signature version and a non-null
 * collection of node signatures without null elements and returns a KbFuture of the string-keyed
 * match map, and getFuture takes a Future and returns a value of its result type.
 */
package com.garnorio.kb.match.async.api;

import com.garnorio.core.async.KbFuture;
import com.garnorio.core.validation.constraint.NoNullElement;
import com.telnovia.blackduck.common.api.Version;
import com.garnorio.kb.match.api.MatchHolder;
import com.garnorio.kb.match.api.NodeSignature;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Future;

import javax.validation.constraints.NotNull;

public interface IKbMatchAsyncApi {

    public <T> T getFuture(Future<T> future);

    public KbFuture<Map<String, MatchHolder>> getMatches(
        @NotNull Version signatureVersion,
        @NotNull @NoNullElement Collection<NodeSignature> signatures);

}
