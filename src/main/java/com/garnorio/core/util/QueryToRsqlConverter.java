package com.garnorio.core.util;

import com.google.common.base.Splitter;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Class to convert simple user search query string to RSQL expression.
 *
 */
public class QueryToRsqlConverter {

    /**
     * Convert query string to RSQL expression
     *
     * @param q This should be a list of query conditions separated by comma.
     *          Each query condition should be in the form {key}:{value} and will be converted
     *          to RSQL {key}=contains='{value}'. Query conditions will be "and-ed" together in
     *          the RSQL expression
     * @return Returns RSQL string or null if there was an issue parsing the input
     */
    public static String convertToRsql(String q) {
        // Stays null when q is null or when no condition contains a colon.
        String rqlString = null;

        if (q != null) {
            // Empty segments from input such as "a:b,,c:d" have no colon and are later dropped by
            // the null filter.
            List<String> queries = Splitter.on(',').trimResults().splitToList(q);
            List<String> listQuery = queries.stream().map(QueryToRsqlConverter::queryToRsqlString).filter(Objects::nonNull).collect(Collectors.toList());
            
            if (!listQuery.isEmpty()) {
                rqlString = listQuery.stream().collect(Collectors.joining(" and "));
            }
        }

        return rqlString;
    }

    /**
     * Convert search value into RSQL string by using the given filter field names.
     *
     * @param value The search string
     * @param fields The field names that needs to be searched
     * @return The RSQL expression
     */
    public static String convertContainsToRsql(String value, Collection<String> fields) {
        // An empty fields collection yields "", not null; a null value is embedded as the text
        // "null".
        return fields.stream()
                .map(f -> f + "=contains='" + escapeArgument(value) + "'")
                .collect(Collectors.joining(" or "));
    }

    private static String escapeArgument(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped before quotes so the backslash added for a quote is not doubled:
        // a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private static String queryToRsqlString(String query) {
        List<String> splitStr = Splitter.on(':').limit(2).trimResults().splitToList(query);

        if (splitStr.size() < 2) {
            return null;
        }

        return splitStr.get(0) + "=contains='" + escapeArgument(splitStr.get(1)) + "'";
    }
}
