package com.garnorio.kb.match.api;

import com.garnorio.core.validation.constraint.NoNullElement;
import com.telnovia.blackduck.common.api.Version;

import java.util.Collection;
import java.util.Map;

import javax.validation.constraints.NotNull;

/**
 * This API will take a collection of node signatures, execute node-based matching and return a map
 * holding the best matched nodes.
 *
 */
public interface IMatchApi
{
    /**
     * Returns the best matched nodes keyed by a String; both arguments must be non-null and the
     * collection may hold no null element.
     */
    Map<String, MatchHolder> getMatches(@NotNull Version signatureVersion,
                                        @NotNull @NoNullElement Collection<NodeSignature> nodeSignatures);

}
