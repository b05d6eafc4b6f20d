/*
 * Static helpers that turn beans implementing ConvertibleBean into their target types, alone or in
 * lists, sets, optionals and pages. They also translate the project's offset/limit page request
 * into a Spring Data PageRequest or a plain map. List and set conversion share one private loop
 * that fills a collection the caller supplies. Most helpers return null for a null source;
 * convertPageRequest instead falls back to an unbounded first page.
 */
package com.garnorio.core.util;

import com.garnorio.core.page.Page;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

public final class BeanConverter {
    private BeanConverter() {
    }

    /**
     * A null source gives null; otherwise the bean's own convert() result is returned, which may
     * itself be null.
     */
    public static <T> T convert(@Nullable final ConvertibleBean<T> source) {
        return source == null ? null : source.convert();
    }

    /**
     * Keeps source order and keeps duplicates; a null source gives null, while an empty one gives
     * an empty list.
     */
    public static <T> List<T> convertList(@Nullable final Iterable<? extends ConvertibleBean<T>> source) {
        if (source == null) {
            return null;
        } else {
            final List<T> result = Lists.newArrayList();
            // The cast holds because convertCollection returns the same ArrayList it was given.
            return (List<T>) convertCollection(source, result);
        }
    }

    /**
     * @return the converted value, or an absent value if the argument is null or converts to null
     */
    public static <T> Optional<T> convertOptional(@Nullable final ConvertibleBean<T> source) {
        final T result = convert(source);
        return Optional.fromNullable(result);
    }

    /**
     * Only the current page's content is converted; the total element count is copied over,
     * narrowed to int for the project's Page type.
     */
    public static <T> Page<T> convertPage(@Nullable final org.springframework.data.domain.Page<? extends ConvertibleBean<T>> sourcePage) {
        if (sourcePage == null) {
            return null;
        } else {
            final List<T> targetList = convertList(sourcePage.getContent());
            return new Page<T>((int) sourcePage.getTotalElements(), targetList);
        }
    }

    public static PageRequest convertPageRequest(@Nullable final com.garnorio.core.page.PageRequest pageRequest) {
        return convertPageRequest(pageRequest, null);
    }

    /**
     * Turns offset/limit paging into Spring's page index and size. Sorting comes first from the
     * request's comma-separated sort field, then from defaultOrderProperty, and otherwise the
     * request is left unsorted.
     */
    public static PageRequest convertPageRequest(@Nullable final com.garnorio.core.page.PageRequest pageRequest, final String defaultOrderProperty) {
        if (pageRequest == null) {
            // With no request, the result is page 0 with a size of Integer.MAX_VALUE, meaning all
            // rows in one page.
            return new PageRequest(0, Integer.MAX_VALUE);
        } else {
            // Integer division rounds down to the page that holds the offset: offset 45 with limit
            // 20 gives page 2, which covers rows 40 to 59. A limit of 0 gives page 0 and avoids
            // dividing by zero.
            final int page = pageRequest.getLimit() == 0 ? 0 : pageRequest.getOffset() / pageRequest.getLimit();
            final int size = pageRequest.getLimit();
            // An unset ascending flag counts as ascending; only an explicit false gives DESC.
            final Sort.Direction direction = pageRequest.isAscending() == null || pageRequest.isAscending() ? Sort.Direction.ASC : Sort.Direction.DESC;

            // When neither a sort field nor a default is set, the direction worked out above is
            // not used.
            if (StringUtils.isBlank(pageRequest.getSortField())) {
                if (StringUtils.isBlank(defaultOrderProperty)) {
                    return new PageRequest(page, size);
                } else {
                    return new PageRequest(page, size, direction, defaultOrderProperty);
                }
            } else {
                // A sort field of "name, created" splits into "name" and "created", with the
                // spaces stripped; every field gets the same direction.
                final String[] sortFields = StringUtils.stripAll(pageRequest.getSortField().split(","));
                return new PageRequest(page, size, direction, sortFields);
            }
        }
    }

    /**
     * Builds the map with the keys limit, offset, ascending and sortField; a null request gives
     * null rather than an empty map.
     */
    public static Map<String, Object> convertPageRequestToMap(@Nullable final com.garnorio.core.page.PageRequest pageRequest) {
        if (pageRequest == null) {
            return null;
        } else {
            final Map<String, Object> result = Maps.newHashMap();
            result.put("limit", pageRequest.getLimit());
            result.put("offset", pageRequest.getOffset());
            // The key is left out entirely when the flag is unset, so readers of the map can tell
            // unset apart from false.
            if (pageRequest.isAscending() != null) {
                result.put("ascending", pageRequest.isAscending());
            }
            StringUtil.putToMapIfNotNullOrBlank(result, "sortField", pageRequest.getSortField());
            return result;
        }
    }

    /**
     * Same as convertList, but duplicate converted values collapse into one and order is not kept.
     */
    public static <T> Set<T> convertSet(@Nullable final Iterable<? extends ConvertibleBean<T>> source) {
        if (source == null) {
            return null;
        } else {
            final Set<T> result = Sets.newHashSet();
            return (Set<T>) convertCollection(source, result);
        }
    }

    /**
     * Adds each source bean's converted value to result and returns that same collection; a null
     * element in the source throws NullPointerException when convert() is called on it.
     */
    private static <T> Collection<T> convertCollection(final Iterable<? extends ConvertibleBean<T>> source, final Collection<T> result) {
        for (final ConvertibleBean<T> s : source) {
            result.add(s.convert());
        }
        return result;
    }
}
