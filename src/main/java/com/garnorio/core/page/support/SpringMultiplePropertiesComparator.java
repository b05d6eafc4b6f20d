package com.garnorio.core.page.support;

import com.garnorio.core.page.SortDescriptor;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A Comparator that leverages SpringBeans and BeanWrapper to access properties from objects and sort the collection of
 * objects on those properties. Can handle properties that are of any comparable type, and can handle multiple path
 * expressions on a bean. Handles properties nested multiple levels deep.
 *
 * <p>
 * Natural sort ordering can be specified on Strings so that string digits are sorted naturally. If a comparing property
 * is a String then NaturalOrderComparator string comparison is used.
 *
 */
public class SpringMultiplePropertiesComparator<T> extends AbstractSpringPropertyComparator implements Comparator<T> {

    private final List<SortDescriptor> sortDescriptors;

    private final boolean ignoreCase;

    /**
     * The prefix is prepended exactly as given, with no separator added.
     */
    private final String prefix;

    public SpringMultiplePropertiesComparator(final boolean ignoreCase, final SortDescriptor... sortDescriptors) {
        this(Arrays.asList(sortDescriptors), ignoreCase, null);
    }

    public SpringMultiplePropertiesComparator(final List<SortDescriptor> sortDescriptors, final boolean ignoreCase) {
        this(sortDescriptors, ignoreCase, null);
    }

    /**
     * @param prefix
     *            The prefix is prepended to each property path.
     */
    public SpringMultiplePropertiesComparator(final List<SortDescriptor> sortDescriptors, final boolean ignoreCase,
            final String prefix) {
        // The descriptor list is kept by reference, not copied.
        this.sortDescriptors = sortDescriptors;
        this.ignoreCase = ignoreCase;
        this.prefix = prefix;
    }

    /**
     * Compare objects o1 and o2 by examining the multiple properties. Each of these properties has its own sort order
     * flag indicating ascending or descending, in the sortDescriptor.
     *
     * @return a negative number, zero, or a positive number
     */
    @Override
    public int compare(final T o1, final T o2) {
        int result = 0;
        String[] properties;
        for (final SortDescriptor sortDescriptor : sortDescriptors) {
            // sortField must be non-null, since contains is called on it directly.
            String sortField = sortDescriptor.getSortField();
            // A comma-separated field gives tie-breaking properties that all share this
            // descriptor's direction, with whitespace stripped. For example, "name, version"
            // compares by version only when the names are equal.
            if (sortField.contains(",")) {
                properties = StringUtils.stripAll(sortField.split(","));
                for (String property : properties) {
                    if (prefix != null) {
                        property = prefix + property;
                    }
                    result = compareObjectProperty(o1, o2, property, sortDescriptor.isAscending(), ignoreCase);
                    if (result != 0) {
                        break;
                    }
                }
                // The first descriptor that tells the pair apart decides the order, and later
                // descriptors are not read.
                if (result != 0) {
                    break;
                }
            } else {
                if (prefix != null) {
                    sortField = prefix + sortField;
                }
                result = compareObjectProperty(o1, o2, sortField, sortDescriptor.isAscending(), ignoreCase);
                if (result != 0) {
                    break;
                }
            }
        }
        // Returns 0 when there are no descriptors or every property compares equal.
        return result;
    }
}
