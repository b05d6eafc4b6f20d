package com.garnorio.core.util;

import com.garnorio.core.annotation.DoNotUse;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.validation.constraints.Min;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Class represents all the information necessary for request pagination by Sequential row key.
 *
 */
public class SequentialPageRequest {

    private static final String AFTER_QUERY_KEY = "after";

    private static final String LIMIT_QUERY_KEY = "limit";

    /**
     * Bean validation only enforces this when the object is validated; the constructor and setter
     * accept negatives.
     */
    @Min(value = 0, message = "{core.validation.pagerequest.limit.negative}")
    private int limit = 10;

    private String after = null;

    /**
     * Constructor used for JSON Serialization: Please do not use
     */
    @DoNotUse("for JSON serialization")
    public SequentialPageRequest() {
    }

    public SequentialPageRequest(String after, int limit) {
        this.after = after;
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    public String getAfter() {
        return after;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setAfter(String after) {
        this.after = after;
    }

    public Map<String, String> toUrlQueryParameters() {
        Map<String, String> query = new HashMap<>();
        query.put(LIMIT_QUERY_KEY, Integer.toString(getLimit()));
        // The "after" entry is present even when null, which HashMap permits.
        query.put(AFTER_QUERY_KEY, getAfter());
        return query;
    }

    /**
     * Gets the next link for the current page given a baseUrl with information on how to continue to
     * get rows from the server.
     * <p>
     * When using "Next" link, client should use the baseUrl for the next request.
     *
     * @param baseUrl      base Url that will be used by the client to generate the next link
     * @param lastRowKey   The last row key returned to the client on page (should only be set if more
     *                     pages can be returned)
     * @return The next link the client should call if more pages need to be grabbed.
     */
    public Optional<String> getNextLink(String baseUrl, Optional<String> lastRowKey) {
        // Without a last row key there is no further page, so the result is empty.
        Objects.requireNonNull(baseUrl);
        String url = null;
        if (lastRowKey.isPresent()) {
            // Preserve the original query parameters after the paging parameters
            MultiValueMap<String, String> originalQuery = new LinkedMultiValueMap<>(UriComponentsBuilder.fromUriString(baseUrl).build(false).getQueryParams());
            originalQuery.remove(AFTER_QUERY_KEY);
            originalQuery.remove(LIMIT_QUERY_KEY);

            // Add the after and limit query parameters to the destination url
            UriComponentsBuilder urlBuilder = UriComponentsBuilder.fromUriString(baseUrl).replaceQuery(null)
                    .queryParam(AFTER_QUERY_KEY, lastRowKey.get())
                    .queryParam(LIMIT_QUERY_KEY, getLimit());

            // Encode the url (as this strips out any encoding the original url may have had)
            String pagedUrl = urlBuilder.build(false).encode().toString();

            // Add back in the original query parameters. We want what is passed in to be exactly preserved including its encoding.
            url = UriComponentsBuilder.fromUriString(pagedUrl).queryParams(originalQuery).build(true).toString();
        }

        // Wrap in an Optional
        return Optional.ofNullable(url);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .omitNullValues()
                .add("after", getAfter())
                .add("limit", getLimit())
                .toString();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        final SequentialPageRequest otherCasted = (SequentialPageRequest) other;
        return Objects.equals(getAfter(), otherCasted.getAfter()) && Objects.equals(getLimit(), otherCasted.getLimit());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getAfter(), getLimit());
    }

    /**
     * Returns null rather than an empty map for a null request, so callers must check for null.
     */
    public static Map<String, Object> convertSequentialPageRequestToMap(@Nullable final SequentialPageRequest pageRequest) {
        if (pageRequest == null) {
            return null;
        }
        final Map<String, Object> result = Maps.newHashMap();
        result.put(LIMIT_QUERY_KEY, pageRequest.getLimit());
        result.put(AFTER_QUERY_KEY, pageRequest.getAfter());
        return result;
    }
}
