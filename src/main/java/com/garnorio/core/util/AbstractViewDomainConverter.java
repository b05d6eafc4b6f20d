package com.garnorio.core.util;

import com.garnorio.core.app.api.ViewSorting;
import com.google.common.base.Splitter;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class AbstractViewDomainConverter {
	public ViewSorting getSorting() {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not provider sorting information");
	}

	public Map<String, String> toDomainQuery(String searchQuery) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not provider query converson information");
	}

	/**
	 * Pairs whose key is not in the mapping are dropped; if two view keys map to the same domain
	 * field, the final toMap throws IllegalStateException.
	 */
	protected Map<String, String> toDomainQuery(@Nullable String searchQuery, Map<String, String> viewToDomainFieldMapping) {
		Objects.requireNonNull(viewToDomainFieldMapping);

		Map<String, String> parsedViewQuery = parseQuery(searchQuery);
		return parsedViewQuery.entrySet().stream()
				.filter(e -> viewToDomainFieldMapping.containsKey(e.getKey()))
				.map(e -> new AbstractMap.SimpleEntry<>(viewToDomainFieldMapping.get(e.getKey()), e.getValue()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	protected boolean containsFormattedSearch(@Nullable String searchQuery) {
		return !parseQuery(searchQuery).isEmpty();
	}

	/**
	 * For example, "name: foo, age:3, bad" yields {name=foo, age=3}, because "bad" has no colon;
	 * for a repeated key the first value wins, and blank input gives an empty map.
	 */
	private Map<String, String> parseQuery(@Nullable String searchQuery) {
		Map<String, String> result = new HashMap<>();
		if (!StringUtils.isBlank(searchQuery)) {
			result = Stream.of(searchQuery.split(",")) // NOSONAR
					.map(String::trim)
					.map(this::parseSingleSearch)
					.filter(Objects::nonNull)
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a));
		}
		return result;
	}

	@Nullable
	private Map.Entry<String, String> parseSingleSearch(String search) {
		Objects.requireNonNull(search);

		Map.Entry<String, String> result = null;
		// The limit of 2 splits only on the first colon, so "time:10:30" gives the key "time" and
		// the value "10:30".
		List<String> splitStr = Splitter.on(':').limit(2).trimResults().splitToList(search);
		if (splitStr.size() == 2) {
			result = new AbstractMap.SimpleEntry<>(splitStr.get(0), splitStr.get(1));
		}
		return result;
	}
}
