package com.garnorio.core.app.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.hateoas.IanaLinkRelations;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * <p>
 * Metadata associated with a resource.
 * </p>
 * <p>
 * When applicable, HTTP header names are given in the field descriptions.
 * </p>
 *
 */
public class ResourceMetadata {

    /**
     * @return A listing of HTTP methods that can be executed on this resource.
     */
    @JsonProperty("allow")
    private final Collection<String> allow;

    /**
     * @return The URL for this resource (sent as the {@code self} {@code Link} header).
     */
    @JsonProperty("href")
    private final String href;

    /**
     * @return A listing of the hypermedia links between resources and/or actions (e.g. the value of the {@code Link}
     *         header).
     */
    @JsonProperty("links")
    private final List<ResourceLink> links;

    /**
     * @return The URL for this resource (e.g. the value of the {@code Location} header).
     */
    @JsonIgnore
    private final String location;

    /**
     * Both collections are copied into immutable lists; null stays null rather than becoming
     * empty. ImmutableList.copyOf rejects null elements.
     */
    public ResourceMetadata(Iterable<String> allow, String href, Iterable<ResourceLink> links, String location) {
        this.allow = (allow == null) ? null : ImmutableList.copyOf(allow);
        this.links = (links == null) ? null : ImmutableList.copyOf(links);
        this.href = href;
        this.location = location;
    }

    /**
     * Location is not read from JSON, so it is always null after deserialization.
     */
    @JsonCreator
    public ResourceMetadata(@JsonProperty("allow") Iterable<String> allow, @JsonProperty("href") String href,
            @JsonProperty("links") Iterable<ResourceLink> links) {
        this(allow, href, links, null);
    }

    public Collection<String> getAllow() {
        return allow;
    }

    public String getHref() {
        return href;
    }

    public List<ResourceLink> getLinks() {
        return links;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Converts the links into a Map keyed off the link's rel. Note that if there are multiple links with the same rel,
     * only the first one is retained.
     */
    @JsonIgnore
    public Map<String, String> getLinksAsMap() {
        // Throws NullPointerException when links is null or any href is null. The merge function
        // keeps the first href for a repeated rel.
        return links.stream().collect(Collectors.toMap(ResourceLink::getRel, ResourceLink::getHref, (a, b) -> a));
    }

    @JsonIgnore
    public HttpHeaders toHttpHeaders() {
        return toHttpHeaders(null);
    }

    @JsonIgnore
    public HttpHeaders toHttpHeaders(@Nullable HttpStatus status) {
        HttpHeaders headers = new HttpHeaders();

        // Set the location
        if (status == null || isLocationStatus(status)) {
            // With no status, only an explicit location is used. With 201 or a 3xx status, href is
            // the fallback. Any other status sends no Location header; for example, 200 never sets
            // it.
            String url = Optional.ofNullable(getLocation()).orElse(status != null ? getHref() : null);
            // URI.create throws IllegalArgumentException when the URL is not a valid URI.
            Optional.ofNullable(url).map(URI::create).ifPresent(headers::setLocation);
        }

        // Set the self link
        Optional.ofNullable(getHref())
                .map(href -> new ResourceLink(IanaLinkRelations.SELF.value(), href))
                .ifPresent(link -> headers.add("Link", link.toHeaderValue()));

        // Set the link headers, capping at maximum count allotted for all headers
        int maxLinkHeaders = 24;
        // At most 24 links are added after the self link, so up to 25 Link values. With 30 links,
        // the first 24 are sent and the warning header is added.
        List<ResourceLink> links = getLinks();
        Optional.ofNullable(links).orElse(Collections.emptyList()).stream()
                .limit(maxLinkHeaders)
                .forEach(link -> headers.add("Link", link.toHeaderValue()));
        if (links != null && links.size() > maxLinkHeaders) {
            headers.add("Warning-Additional-Links", "Link headers exceeding maximum header size were not sent. " +
                    "See _meta.links in the response body.");
        }

        if (getAllow() != null) {
            // Every allow entry must be a name HttpMethod.valueOf accepts; repeated methods
            // collapse in the set.
            headers.setAllow(getAllow().stream().map(HttpMethod::valueOf).collect(Collectors.toSet()));
        }

        // The returned headers cannot be modified by the caller.
        return HttpHeaders.readOnlyHttpHeaders(headers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getAllow(), getHref(), getLinks(), getLocation());
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        boolean result = false;
        if (obj instanceof ResourceMetadata) {
            ResourceMetadata compare = (ResourceMetadata) obj;
            result = Objects.equals(compare.getAllow(), getAllow()) && Objects.equals(compare.getHref(), getHref()) &&
                    Objects.equals(compare.getLinks(), getLinks()) && Objects.equals(compare.getLocation(), getLocation());
        }
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass()).omitNullValues().add("allow", getAllow()).add("href", getHref())
                .add("links", getLinks()).add("location", getLocation()).toString();
    }

    private static boolean isLocationStatus(HttpStatus status) {
        Objects.requireNonNull(status);
        return HttpStatus.CREATED.equals(status) || status.is3xxRedirection();
    }

}
