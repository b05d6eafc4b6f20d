package com.garnorio.core.page.support;

import com.garnorio.core.page.Page;
import com.garnorio.core.page.PageMessages;
import com.garnorio.core.page.PageRequest;
import com.garnorio.core.util.ConvertibleBean;
import com.garnorio.core.validation.impl.ValidationExceptionHandler;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.util.Assert;
import org.springframework.web.util.UriComponentsBuilder;

public final class PageUtil {
    public final static boolean ASC_ORDER = true;

    public final static boolean DESC_ORDER = false;

    private PageUtil() {
    }

    /**
     * Generate a sub-list based on the input request.
     */
    private static <T> List<T> subList(final PageRequest pageRequest, final List<T> list) {
        if (list == null) {
            return Collections.emptyList();
        }
        List<T> scopedList = list;
        // A null request or negative limit returns the caller's own list unchanged, not a copy.
        if ((null == pageRequest) || (pageRequest.getLimit() < 0)) {
            // offset and limit = -1 MAY be used to indicate that pagination is turned off and all results should be
            // returned.
            return scopedList;
        }
        final int from = Math.max(0, pageRequest.getOffset());
        // to is clamped to the list size. For example, offset 20, limit 10 and size 25 give from
        // 20 and to 25, a page of 5 items.
        final int to = (int) Math.min(list.size(), (long) from + pageRequest.getLimit());
        // When offset is at or past the end, from >= to and the page is empty.
        if (from < to) {
            // "to" is one past the final element that is to be included, but subList only uses it to stop before it is
            // reached
            scopedList = list.subList(from, to);
        } else {
            scopedList = Collections.emptyList();
        }
        return scopedList;
    }

    public static <T> Page<T> convert(final Page<? extends ConvertibleBean<T>> page) {
        Assert.notNull(page, "page to convert should not be null");
        final List<T> beanList = Lists.newArrayListWithCapacity(page.getItems().size());
        for (final ConvertibleBean<T> item : page.getItems()) {
            beanList.add(item.convert());
        }
        // The total count is taken from the source page, not from the converted item count.
        return new Page<T>(page.getTotalCount(), beanList);
    }

    public static <T> Page<T> page(final PageRequest pageRequest, final List<T> list) {
        final List<T> subList = subList(pageRequest, list);
        // totalCount is the size of the whole list, not of the page, so callers can work out how
        // many pages there are.
        final int totalCount = list == null ? 0 : list.size();
        return new Page<T>(totalCount, subList);
    }

    /**
     * Sort the provided list of object using the sortField if not empty, otherwise using the defaultField.
     *
     * Sort the list in ascending order.
     *
     * If the sortField is not part of the POJO property, throws the validation exception created by the
     * validationExceptionHandler.
     *
     * @param list
     * @param request
     * @param defaultField
     */
    public static void sort(final List<?> list, final PageRequest request, final String defaultField, final ValidationExceptionHandler validationExceptionHandler) {
        sort(list, request, defaultField, ASC_ORDER, validationExceptionHandler);
    }

    /**
     * Sort the provided list of object using the sortField if not empty, otherwise using the defaultField.
     *
     * The sort order is determined by the defaultOrder, unless overridden by the order in the request.
     *
     * If the sortField is not part of the POJO property, throws the validation exception created by the
     * validationExceptionHandler.
     *
     * @param list
     * @param request
     * @param defaultField
     * @param defaultOrder
     */
    public static void sort(final List<?> list, final PageRequest request, final String defaultField, final boolean defaultOrder, final ValidationExceptionHandler validationExceptionHandler) {
        // An empty or null sortField falls back to defaultField. Either may hold several
        // comma-separated property paths.
        final String sortField = StringUtils.isEmpty(request.getSortField()) ? defaultField : request.getSortField();
        final boolean ascendingOrder = request.isAscending() != null ? request.isAscending() : defaultOrder;
        try {
            // Sorts in place. An unknown property surfaces from the bean wrapper as a
            // BeansException, and is reported as an invalid sortField.
            Collections.sort(list, new SpringPropertyComparator(sortField, false, ascendingOrder));
        } catch (final BeansException e) {
            throw validationExceptionHandler.createValidationException(e, PageMessages.PAGEREQUEST_ORDERFIELD_INVALID,
                    PageRequest.class.getSimpleName(), "sortField", sortField);
        }
    }

    public static void addPageRequestToURI(final PageRequest request, final UriComponentsBuilder builder) {
        builder.queryParam("offset", request.getOffset());
        builder.queryParam("limit", request.getLimit());
        builder.queryParam("sortField", request.getSortField());
        builder.queryParam("ascending", request.isAscending());
    }

    /**
     * @return PageRequest object with offset = 0 and limit = Integer.MAX_VALUE.
     */
    public static PageRequest getMaxPageRequest() {
        // min(size, Integer.MAX_VALUE) is always the list size, so with offset 0 this page holds
        // every item.
        return new PageRequest(0, Integer.MAX_VALUE);
    }

    /**
     * @return empty page with totalCount = 0.
     */
    public static <T> Page<T> getEmptyPage() {
        return new Page<T>(0, Lists.<T> newArrayList());
    }
}
