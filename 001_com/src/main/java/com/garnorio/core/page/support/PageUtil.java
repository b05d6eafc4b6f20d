package com.garnorio.core.page.support;

import com.garnorio.core.page.Page;
import com.garnorio.core.page.PageMessages;
import com.garnorio.core.page.SortDescriptor;
import com.garnorio.core.util.ConvertibleBean;
import com.garnorio.core.util.PageRequest;
import com.garnorio.core.util.Pager;
import com.garnorio.core.util.StringUtil;
import com.garnorio.core.validation.impl.ValidationExceptionHandler;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.util.Assert;

/**
 * A utility class for handling common page requests and responses.
 *
 */
public final class PageUtil {
    public final static boolean ASC_ORDER = true;

    public final static boolean DESC_ORDER = false;

    private PageUtil() {
    }

    /**
     * Produces the sublist for the given page request and list.
     *
     * @return an empty list if list is null; the whole list if pageRequest is null or has a negative limit.
     */
    public static <T> List<T> subList(final PageRequest pageRequest, final List<T> list) {
        if (list == null) {
            return Collections.emptyList();
        }
        // no pagination
        List<T> result = list;
        // if request exists and there is a limit, create sublist.
        if (null != pageRequest && pageRequest.getLimit() >= 0) {
            // A negative offset starts at 0, but "to" below still uses the raw offset. For
            // example, offset -5 with limit 10 gives items 0 to 4.
            final int from = Math.max(0, pageRequest.getOffset());
            // The sum is done in long so a large limit cannot overflow. For example, offset 10
            // with limit Integer.MAX_VALUE gives 2147483657, and min with the list size brings it
            // back into int range.
            final int to = (int) Math.min(list.size(), (long) pageRequest.getOffset() + pageRequest.getLimit());
            // An offset at or past the end gives an empty page rather than an exception.
            if (from < to) {
                // subList is a view backed by the caller's list, not a copy.
                result = list.subList(from, to);
            } else {
                result = Collections.emptyList();
            }
        }
        return result;
    }

    /**
     * Converts a Page object where the collection type is convertible to the same Page object with a collection that
     * contains the converted objects.
     *
     * @param page
     * @return a new page with the converted items; the totalCount of the original page is unchanged.
     */
    public static <T> Page<T> convert(final Page<? extends ConvertibleBean<T>> page) {
        // The total count is carried over unchanged and is not recomputed from the converted
        // items.
        Assert.notNull(page, "page to convert should not be null");
        final List<T> beanList = Lists.newArrayListWithCapacity(page.getItems().size());
        for (final ConvertibleBean<T> item : page.getItems()) {
            beanList.add(item.convert());
        }
        return new Page<>(page.getTotalCount(), beanList);
    }

    /**
     * Returns a single page of a collection. Server side paging may commence here.
     *
     * @param pageRequest
     *            the pageRequest that has info on pagination.
     * @param list
     *            the list to convert to a page.
     * @return the page.
     */
    public static <T> Page<T> page(final PageRequest pageRequest, final List<T> list) {
        // The total count is the full list size, not the size of the returned page.
        final int totalCount = list == null ? 0 : list.size();
        return page(pageRequest, list, totalCount);
    }

    /**
     * Returns a single page of a list. Server side sorting and paging commences here.
     *
     * @param pageRequest
     *            the pageRequest that has info on pagination.
     * @param list
     *            the list to convert to a page.
     * @return the page.
     */
    public static <T> Page<T> sortAndPage(final Pager pageRequest, final List<T> list,
            final ValidationExceptionHandler validationExceptionHandler) {
        // Every field comes from the request with no default applied. The list is sorted in place,
        // so it must be modifiable.
        final Comparator<T> comparator = new SpringMultiplePropertiesComparator<>(pageRequest.getSort(), true);
        try {
            // A BeansException, such as an unknown sort property, becomes a validation error on
            // the "sort" field. Compare failures inside the comparator are logged and do not
            // surface.
            Collections.sort(list, comparator);
        } catch (final BeansException e) {
            throw validationExceptionHandler.createValidationException(e,
                    PageMessages.PAGEREQUEST_ORDERFIELD_INVALID,
                    PageRequest.class.getSimpleName(),
                    "sort",
                    pageRequest.getSort().toString());
        }
        // Paging happens after sorting, so the page holds the top items of the whole list.
        return pageRequest.page(list);
    }

    /**
     * Returns a single page of a collection. Server side paging commences here.
     *
     * @param pageRequest
     *            the pageRequest that has info on pagination.
     * @param list
     *            the list to convert to a page.
     * @param totalCount
     *            the total count of all items in the complete list.
     * @return the page.
     */
    public static <T> Page<T> page(final PageRequest pageRequest, final List<T> list, final Integer totalCount) {
        final List<T> subList = subList(pageRequest, list);
        return new Page<>(totalCount, subList);
    }

    /**
     * Sorts the list using the pageRequest with a default sort field and ascending sort order if one is not specified in
     * pageRequest.
     *
     * @param pageRequest
     *            the pageRequest that has info on sorting.
     * @param defaultField
     *            if the pageRequest does not contain a sort field, then default the sort field to this one.
     * @param validationExceptionHandler
     *            the validation exception handler.
     */
    public static void sort(final List<?> list,
            final PageRequest pageRequest,
            final String defaultField,
            final ValidationExceptionHandler validationExceptionHandler) {
        sort(list, pageRequest, defaultField, true, validationExceptionHandler, null);
    }

    /**
     * Sorts the list using the pageRequest with a default sort field and sort order to use if one is not specified in
     * pageRequest.
     *
     * @param pageRequest
     *            the pageRequest that has info on sorting.
     * @param defaultField
     *            if the pageRequest does not contain a sort field, then default the sort field to this one.
     * @param defaultOrder
     *            if the pageRequest does not contain an order, then use this default.
     * @param validationExceptionHandler
     *            the validation exception handler.
     */
    public static void sort(final List<?> list,
            final PageRequest pageRequest,
            final String defaultField,
            final boolean defaultOrder,
            final ValidationExceptionHandler validationExceptionHandler) {
        sort(list, pageRequest, defaultField, defaultOrder, validationExceptionHandler, null);
    }

    /**
     * Sorts the list using the pageRequest with a default sort field and ascending sort order if one is not specified in
     * pageRequest.
     *
     * @param pageRequest
     *            the pageRequest that has info on sorting.
     * @param defaultField
     *            if the pageRequest does not contain a sort field, then default the sort field to this one.
     * @param validationExceptionHandler
     *            the validation exception handler.
     * @param compFunction
     *            the comparison function.
     */
    public static <T> void sort(final List<T> list,
            final PageRequest pageRequest,
            final String defaultField,
            final ValidationExceptionHandler validationExceptionHandler,
            @Nullable final Function<List<SortDescriptor>, Comparator<T>> compFunction) {
        sort(list, pageRequest, defaultField, true, validationExceptionHandler, compFunction);
    }

    /**
     * Sorts the list using the pageRequest with a default sort field and sort order to use if one is not specified in
     * pageRequest.
     *
     * @param pageRequest
     *            the pageRequest that has info on sorting.
     * @param defaultField
     *            if the pageRequest does not contain a sort field, then default the sort field to this one.
     * @param defaultOrder
     *            if the pageRequest does not contain an order, then use this default.
     * @param validationExceptionHandler
     *            the validation exception handler.
     * @param compFunction
     *            the comparison function.
     */
    public static <T> void sort(final List<T> list,
            final PageRequest pageRequest,
            final String defaultField,
            final boolean defaultOrder,
            final ValidationExceptionHandler validationExceptionHandler,
            @Nullable final Function<List<SortDescriptor>, Comparator<T>> compFunction) {
        final StringBuilder sortString = new StringBuilder();
        // sortString is filled as a side effect and is used only for the error message if sorting
        // fails.
        final List<SortDescriptor> listSortDescriptors = extractSortDescriptors(pageRequest, defaultField, defaultOrder, sortString);
        // A supplied compFunction replaces the property comparator but still receives the resolved
        // descriptors, including any default.
        final Comparator<T> comparator = compFunction != null ? compFunction.apply(listSortDescriptors)
                : new SpringMultiplePropertiesComparator<T>(listSortDescriptors, true);
        sort(list, sortString.toString(), validationExceptionHandler, comparator);
    }

    /**
     * Extract the sort descriptors from the pageRequest. If none, then use the default field and asc/desc order.
     *
     * @param pageRequest
     *            the pageRequest.
     * @param defaultField
     *            the default field to be included as a sort descriptor if there currently is not one.
     * @param defaultOrder
     *            the default ascending order.
     * @param sortString
     *            the sort string to have appended to.
     * @return the sort descriptors.
     */
    public static List<SortDescriptor> extractSortDescriptors(final PageRequest pageRequest, final String defaultField, final boolean defaultOrder, final StringBuilder sortString) {
        final LinkedHashSet<SortDescriptor> sortDescriptors = pageRequest.getSortDescriptors();
        // With several descriptors they are used as given. No blank field is replaced and the
        // default is ignored.
        if (sortDescriptors.size() > 1) {
            sortString.append(pageRequest.getSort());
            return new ArrayList<>(sortDescriptors);
        }
        String sortField;
        Boolean direction;
        // With no descriptor at all, both the default field and the default order apply.
        if (sortDescriptors.isEmpty()) {
            sortField = defaultField;
            direction = defaultOrder;
        } else {
            final String descriptorSortField = Iterators.get(pageRequest.getSortDescriptors().iterator(), 0).getSortField();
            // A blank single field is replaced by the default, but that descriptor's own direction
            // is kept.
            sortField = StringUtils.isNotBlank(descriptorSortField) ? descriptorSortField : defaultField;
            direction = Iterators.get(pageRequest.getSortDescriptors().iterator(), 0).isAscending();
        }
        final SortDescriptor sortDescriptor = new SortDescriptor(sortField, direction);
        // Only the field name is recorded for the error message, not the direction.
        sortString.append(sortField);
        // The result is wrapped in a new ArrayList so the caller can modify it.
        return new ArrayList<>(Arrays.asList(sortDescriptor));
    }

    /**
     * Sort the list.
     *
     * @param list
     *            the list to sort.
     * @param sortField
     *            the field to sort on.
     * @param validationExceptionHandler
     *            how to handle an invalid attempt to sort such as having a missing property or a failed conversion.
     * @param comparator
     *            the comparator.
     */
    public static <T> void sort(final List<T> list, final String sortField, final ValidationExceptionHandler validationExceptionHandler, final Comparator<T> comparator) {
        try {
            // Collections.sort is stable, so items the comparator calls equal keep their input
            // order.
            Collections.sort(list, comparator);
        } catch (final BeansException e) {
            throw validationExceptionHandler.createValidationException(e,
                    PageMessages.PAGEREQUEST_ORDERFIELD_INVALID,
                    PageRequest.class.getSimpleName(),
                    "sort",
                    sortField);
        }
    }

    /**
     * Returns a default page request.
     *
     * @return a page request.
     */
    public static PageRequest getDefaultPageRequest() {
        return new PageRequest();
    }

    /**
     * Returns the largest possible page request with limit <tt>Integer.MAX_VALUE</tt>, offset <tt>0</tt>, and no sort.
     *
     * @return a page request.
     */
    public static PageRequest getMaxPageRequest() {
        // A limit of Integer.MAX_VALUE is handled in subList by its long arithmetic.
        return new PageRequest(0, Integer.MAX_VALUE);
    }

    /**
     * Returns the largest possible page request with limit <tt>Integer.MAX_VALUE</tt>, offset <tt>0</tt>, and default
     * sort.
     *
     * @param defaultField
     *            the default field to sort on.
     * @return a page request.
     */
    public static Pager getMaxPageRequest(final String defaultField) {
        return new Pager(0, Integer.MAX_VALUE, new SortDescriptor(defaultField, true));
    }

    /**
     * Returns an empty page - useful for when there's nothing to report.
     *
     * @return an empty page.
     */
    public static <T> Page<T> getEmptyPage() {
        return new Page<>(0, Lists.<T> newArrayList());
    }

    /**
     * Converts {@link PageRequest} into {@link Map}.
     *
     * @param pageRequest
     *            input {@link PageRequest}.
     * @return {@code null} if {@code pageRequest == null}, else new instance of
     *         {@code Map<String, Object>}.
     */
    public static Map<String, Object> convertPageRequestToMap(
            @Nullable final PageRequest pageRequest) {
        // Null in gives null out, not an empty map.
        if (pageRequest == null) {
            return null;
        } else {
            final Map<String, Object> result = Maps.newHashMap();
            result.put("limit", pageRequest.getLimit());
            result.put("offset", pageRequest.getOffset());
            // The ascending and sortField keys are added only when set, so consumers must allow
            // them to be absent.
            if (pageRequest.getAscending() != null) {
                result.put("ascending",
                        pageRequest.getAscending());
            }
            StringUtil.putToMapIfNotNullOrBlank(result,
                    "sortField",
                    pageRequest.getSortField());
            return result;
        }
    }

    /**
     * Converts the given array to a Page. An empty page is returned for an empty or null argument.
     *
     * @param t
     *            the array to be converted.
     * @return a page containing an array's items.
     */
    @SuppressWarnings("unchecked")
    public static <T> Page<T> getPage(final T... t) {
        if (t != null) {
            // The total count is the array length, and the items are copied into a new list.
            return new Page<>(t.length, Lists.newArrayList(t));
        } else {
            return getEmptyPage();
        }
    }

    /**
     * Filters the items in the page using the predicate giving true for items to keep and false for ones to skip.
     *
     * @return a new page with the filtered results and updated totalCount.
     */
    public static <T> Page<T> filter(final Page<T> page, final Predicate<T> predicate) {
        final List<T> list = page.getItems();
        final List<T> filteredList = list.stream().filter(predicate).collect(Collectors.toList());
        // Only items dropped from this page reduce the total. Items on other pages are never
        // tested. For example, a total of 50 with 3 of 10 items removed becomes 47.
        final int numFiltered = list.size() - filteredList.size();
        final Page<T> filteredPage = new Page<>(page.getTotalCount() - numFiltered, filteredList);
        return filteredPage;
    }
}
