/*
 * Tests a URI against a Spring UriTemplate using only the URI's trailing segments, as many as the
 * template has, so a template of "/projects/{id}" accepts "/api/v1/projects/42". The constructor
 * strips one leading slash and counts the template segments. Both matches and match normalize the
 * URI the same way before testing. match wraps the captured variables, or an empty map on failure,
 * in a PathMatchSet.
 */
package com.garnorio.scan.tool.api.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.web.util.UriTemplate;

public class UriPathMatcher {
    private final UriTemplate uriTemplate;

    private final Predicate<String> matchCondition;

    private final int segmentCount;

    private UriPathMatcher(String uriTemplate, Predicate<String> matchCondition) {
        Objects.requireNonNull(uriTemplate);
        String template = uriTemplate.startsWith("/") ? uriTemplate.substring(1) : uriTemplate;
        // split drops trailing empty segments, so "a/b/" counts as 2.
        this.segmentCount = Arrays.asList(template.split("/")).size();
        this.uriTemplate = new UriTemplate(template);
        this.matchCondition = Objects.requireNonNull(matchCondition);
    }

    public boolean matches(String uri) {
        Objects.requireNonNull(uri);
        String val = normalizeToTemplate(uri);
        // The condition sees the raw URI, while the template sees the truncated one.
        return matchCondition.test(uri) && uriTemplate.matches(val);
    }

    public PathMatchSet match(String uri) {
        Objects.requireNonNull(uri);
        Map<String, String> results = matches(uri) ? uriTemplate.match(normalizeToTemplate(uri)) : Collections.emptyMap();
        return new PathMatchSet(results);
    }

    private String normalizeToTemplate(String uri) {
        Objects.requireNonNull(uri);
        String result = uri.trim();
        result = result.startsWith("/") ? result.substring(1) : result;
        List<String> segments = Arrays.asList(result.split("/"));
        // A URI with fewer segments than the template stays whole and then fails the template. For
        // example, with the two-segment template "projects/{id}", "/api/projects/42" is cut to
        // "projects/42", giving id=42.
        if (segmentCount <= segments.size()) {
            // Generate the truncated path
            result = segments.subList(segments.size() - segmentCount, segments.size()).stream().collect(Collectors.joining("/"));
        }
        return result;
    }

    public static UriPathMatcher endsWith(String uriTemplate) {
        Objects.requireNonNull(uriTemplate);
        // The condition accepts every URI, so only the template's suffix match decides.
        return new UriPathMatcher(uriTemplate, (value) -> true);
    }
}
