/*
 * Turns a URL sort query such as "name asc, date desc" into an ordered set of SortDescriptors. The
 * query is whitespace-normalized, split on commas, and each token is split on spaces into a field
 * and an optional direction. A blank query or any empty token yields an empty set, a token with an
 * unknown direction is dropped alone, and a repeated field keeps only its first occurrence.
 */
package com.garnorio.core.util;

import com.garnorio.core.page.SortDescriptor;
import com.google.common.base.CharMatcher;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Parser for sort query found in urls.
 *
 */
public class UrlSortQueryParser {

    public LinkedHashSet<SortDescriptor> parseQuery(String sort) {
        if (StringUtils.isBlank(sort)) {
            return new LinkedHashSet<>();
        }
        String cleanSort = cleanSort(sort);
        LinkedHashSet<SortDescriptor> sortDescriptors = new LinkedHashSet<>();
        // Keys are upper-cased field names, so "Name" and "name" count as the same field.
        Set<String> existingSortFields = new HashSet<>();

        // Split on commas

        List<String> list = Splitter.on(",").splitToList(cleanSort);

        // Input like "a,,b" or "a," has a blank token, and the whole query is rejected rather than
        // partly parsed.
        if (containsEmptyTokens(list)) {
            return new LinkedHashSet<>();
        }

        for (String s : list) {
            Optional<SortDescriptor> sortDescriptor = singleSortDescriptor(s);
            // The key is null only when the token was dropped, and then the filter has nothing to
            // test.
            String sortFieldKey = sortDescriptor.map(SortDescriptor::getSortField).map(String::toUpperCase).orElse(null);
            sortDescriptor = sortDescriptor.filter(a -> !existingSortFields.contains(sortFieldKey));

            if (sortDescriptor.isPresent()) {
                sortDescriptors.add(sortDescriptor.get());
                existingSortFields.add(sortFieldKey);
            }

        }

        return sortDescriptors;
    }

    private static Optional<SortDescriptor> singleSortDescriptor(String s) {
        List<String> sortParam = Splitter.on(" ").omitEmptyStrings().splitToList(s);

        // Index 0 always exists because blank tokens were rejected earlier.
        String sortField = sortParam.get(0);
        // A field given alone keeps a null direction; "asc" maps to true and "desc" to false,
        // ignoring case.
        Boolean direction = null;

        if (sortParam.size() != 1 && "asc".equalsIgnoreCase(sortParam.get(1))) {
            direction = true;
        } else if (sortParam.size() != 1 && "desc".equalsIgnoreCase(sortParam.get(1))) {
            direction = false;
        } else if (sortParam.size() != 1) {
            // A second word other than asc or desc, as in "name up", drops this token. Only the
            // second word is checked, so "name asc extra" is still accepted.
            return Optional.empty();
        }

        return Optional.of(new SortDescriptor(sortField, direction));
    }

    private static String cleanSort(String sort) {
        // Trim, replace all whitespace characters with ' ' and replace all multiple ' ' with a single ' '
        String cleanSort = sort.trim();
        cleanSort = CharMatcher.whitespace().collapseFrom(cleanSort, ' ');

        // Replace all comma surrounded by spaces with just the comma
        cleanSort = cleanSort.replaceAll("\\s*,\\s*", ",");
        // Example: "  name  asc ,\tdate desc " becomes "name asc,date desc".
        return cleanSort;
    }

    private static boolean containsEmptyTokens(List<String> list) {
         return Iterables.any(list, new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return StringUtils.isBlank(input);
            }
        });
    }
}
