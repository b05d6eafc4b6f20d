package com.garnorio.core.app.api;

import com.garnorio.core.exception.AllowedValuesValidationException;
import com.garnorio.core.page.SortDescriptor;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.bval.util.StringUtils;

/**
 * A wrapper for managing a translation between sort fields on a View versus the domain.
 *
 */
public class ViewSorting {

    /**
     * The default sort (used when no sort is specified). Must be for a supported field in {@link #viewToDomainFieldMapping}.
     */
    private final SortDescriptor defaultViewSort;

    /**
     * Translates supported view fields to domain fields. Immutable.
     */
    private final Map<String, String> viewToDomainFieldMapping;

    /**
     * Whether unknown sort fields should be ignored.
     */
    private final boolean ignoreUnknownFields;

    /**
     * The mapping is copied, so Builder calls made after build() do not change this instance.
     */
    private ViewSorting(Builder builder) {
        defaultViewSort = Objects.requireNonNull(builder.defaultViewSort);
        viewToDomainFieldMapping = ImmutableMap.copyOf(builder.viewToDomainFieldMapping);
        ignoreUnknownFields = builder.ignoreUnknownFields;
    }

    /**
     * Converts the specified {@link SortDescriptor}s, using the configured fields.
     */
    public Set<SortDescriptor> toDomainSort(Collection<SortDescriptor> sortDescriptors) {
        Objects.requireNonNull(sortDescriptors);

        if (!ignoreUnknownFields) {
            // Blank fields are not reported, since they are replaced with the default below. The
            // message lists the allowed keys in lowercase.
            Set<String> unsupportedFields = sortDescriptors.stream()
                    .map(SortDescriptor::getSortField)
                    .filter(field -> !StringUtils.isBlank(field))
                    .filter(field -> !viewToDomainFieldMapping.containsKey(normalizeViewField(field)))
                    .collect(Collectors.toSet());
            if (!unsupportedFields.isEmpty()) {
                throw new AllowedValuesValidationException("sort", viewToDomainFieldMapping.keySet().toString(), unsupportedFields.toString());
            }
        }

        // Blank fields take the default view field but keep their own direction. Unknown fields
        // are dropped here, which only happens when ignoreUnknownFields is set. For example,
        // "Name" then "" with default "created" yields the domain fields for name, then created,
        // in request order. The LinkedHashSet keeps that order and drops descriptors its equality
        // treats as repeats.
        Set<SortDescriptor> result = sortDescriptors.stream()
                .map(this::replaceBlankField)
                .filter(sd -> viewToDomainFieldMapping.containsKey(normalizeViewField(sd.getSortField())))
                .map(sd -> new SortDescriptor(viewToDomainFieldMapping.get(normalizeViewField(sd.getSortField())), sd.isAscending()))
                .collect(Collectors.toCollection(LinkedHashSet::new));

        return result;
    }

    /**
     * @return The default sort.
     */
    public SortDescriptor getDefaultViewSort() {
        return defaultViewSort;
    }

    /**
     * @return The default sort for the domain.
     */
    public SortDescriptor getDefaultDomainSort() {
        // build() guarantees the default view field is mapped, so this lookup never returns null.
        return new SortDescriptor(viewToDomainFieldMapping.get(normalizeViewField(defaultViewSort.getSortField())),
                defaultViewSort.isAscending());
    }

    /**
     * @return The supported sort fields (that are displayed to the clients).
     */
    public Collection<String> getDocumentedSortFields() {
        // Keys are stored lowercased, so clients see lowercase names in case-insensitive order.
        return viewToDomainFieldMapping.keySet().stream()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private SortDescriptor replaceBlankField(SortDescriptor sort) {
        Objects.requireNonNull(sort);
        // Only the field is replaced; the requested direction is kept.
        return !StringUtils.isBlank(sort.getSortField()) ? sort : new SortDescriptor(defaultViewSort.getSortField(), sort.isAscending());
    }

    public static Builder builder(String defaultViewField) {
        Objects.requireNonNull(defaultViewField);
        Preconditions.checkArgument(!StringUtils.isBlank(defaultViewField), "Default sort is required and may not be blank");
        // The default sort is ascending in this overload.
        return new Builder(new SortDescriptor(defaultViewField, true));
    }

    public static Builder builder(String defaultViewField, boolean defaultAscending) {
        Objects.requireNonNull(defaultViewField);
        Preconditions.checkArgument(!StringUtils.isBlank(defaultViewField), "Default sort is required and may not be blank");
        return new Builder(new SortDescriptor(defaultViewField, defaultAscending));
    }

    private static String normalizeViewField(String viewField) {
        // Both Builder keys and lookups pass through here, so "Name" and "NAME" hit the same
        // entry. Lowercasing uses the default locale.
        return Objects.requireNonNull(viewField).toLowerCase();
    }

    public static final class Builder {

        private final SortDescriptor defaultViewSort;
        private Map<String, String> viewToDomainFieldMapping;
        private boolean ignoreUnknownFields;

        private Builder(SortDescriptor defaultViewSort) {
            this.defaultViewSort = Objects.requireNonNull(defaultViewSort);
            this.viewToDomainFieldMapping = new HashMap<>();
            this.ignoreUnknownFields = false;
        }

        /**
         * Add a supported field mapping. Field names are case-insensitive.
         */
        public Builder fieldMapping(String viewField, String domainField) {
            Objects.requireNonNull(viewField);
            Objects.requireNonNull(domainField);
            // Mapping the same view field again, in any case, replaces the earlier domain field.
            viewToDomainFieldMapping.put(normalizeViewField(viewField), domainField);
            return this;
        }

        /**
         * Add a supported field mapping for the same view field & domain field. Field names are case-insensitive.
         */
        public Builder fieldMapping(String field) {
            return fieldMapping(field, field);
        }

        /**
         * Ignore unknown field names (rather than throwing an exception).
         */
        public Builder ignoreUnknown() {
            ignoreUnknownFields = true;
            return this;
        }

        /**
         * Construct the specified ViewSorting.
         */
        public ViewSorting build() {
            // build() requires at least one mapping, and the default field must be one of the
            // mapped fields; otherwise getDefaultDomainSort would have no domain field.
            Preconditions.checkArgument(!viewToDomainFieldMapping.isEmpty(), "No supported field mappings specified!");
            Preconditions.checkArgument(viewToDomainFieldMapping.containsKey(normalizeViewField(defaultViewSort.getSortField())),
                    "Mapping not specified for default sort (" + defaultViewSort.getSortField() + ")");
            return new ViewSorting(this);
        }

    }
}
