/*
 * Declares the match operations: per-signature match lookups returning a MatchHolder for each
 * String key, best-match evidence for a project group, and loading scan test data by file path,
 * each against a Version.
 */
package com.garnorio.kb.match.api;

import com.telnovia.blackduck.common.api.Version;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

/**
 * The top level Match APIs.
 */
public interface IMatchApi {
	Map<String, MatchHolder> getMatches(@NotNull final Version version, @NotNull final Collection<NodeSignature> nodeSignatures);

	List<VersionSigEvidence> getBestMatches(@NotNull final Version version, @NotNull final ProjectGroupDescriptor projectGroupDescriptor, KbMatchRequestParameters parameters);

	ScanTestDataDB getTestData(final Version version, final String filePath);
}
