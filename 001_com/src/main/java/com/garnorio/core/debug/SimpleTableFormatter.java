/*
 * Turns header names and rows of objects into fixed-width text lines for debug output: a header
 * line, a dash separator, then one line per row. Column widths come from the longest header or
 * cell text in each column, and one printf-style format string built from them is reused for the
 * header and every row. The benchmark variant first flattens its input into two rows and then
 * follows the same steps. prependRowsWithOffset wraps lines as rows shifted right by empty cells.
 */
package com.garnorio.core.debug;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Utility class to print a simple debug table.
 *
 */
public final class SimpleTableFormatter {

    private SimpleTableFormatter() {
    }

    /**
     * Print the header row, a separator and all data rows. Raw data are formatted as strings. if
     * a raw row has more cells than the headers, a '+' separated string with the excess data is printed after the cells
     * that correspond to a header. Passed rawData list is left unmodified.
     */
    public static List<String> formatRows(String[] headers, List<Object[]> rawData) {
        List<String> list = new ArrayList<String>();
        // Null or empty headers give an empty list without reading rawData, since the column count
        // comes only from the headers.
        if (headers == null || headers.length == 0) {
            return list;
        }
        int[] colWidths = getColumnWidths(headers, rawData);

        // Add column names
        String formatString = buildFormatString(colWidths);
        // The cast spreads the headers as varargs, so each header fills one field instead of the
        // whole array filling the first.
        list.add(String.format(formatString, (Object[]) headers));

        // Separator
        String separator = buildSeparator(colWidths);
        list.add(separator);

        // Add output
        if (rawData != null) {
            for (Object[] rawItem : rawData) {
                if (rawItem == null) {
                    continue;
                }
                String format = buildRow(formatString, colWidths.length, rawItem);
                list.add(format);
            }
        }

        return list;
    }

    public static List<String> formatBenchmarkRows(String[] headers, List<Object[]> initialRawData) {
        List<String> list = new ArrayList<String>();
        if (headers == null || headers.length == 0) {
            return list;
        }

        List<Object[]> rawData = Lists.newArrayList();

        // Needs at least two rows; elements 0, 2 and 3 of the first row must each be an Object[],
        // and element 1 is not printed.
        Object[] firstRawData = initialRawData.get(0);

        Object[] artifactInfo = (Object[]) firstRawData[0];
        Object[] matchResultInfo = (Object[]) firstRawData[2];
        Object[] outputString = (Object[]) firstRawData[3];

        // flatten the first row into one from its parts 0, 2 and 3
        Object[] artifactAndMatchResult = ArrayUtils.addAll(artifactInfo, matchResultInfo);
        // Part lengths 2, 1 and 3, for example, give one six-cell row.
        Object[] interRawData = ArrayUtils.addAll(artifactAndMatchResult, outputString);

        rawData.add(interRawData);

        // The second row is used as given; rows after index 1 are ignored.
        Object[] restInterRawData = initialRawData.get(1);

        rawData.add(restInterRawData);

        int[] colWidths = getColumnWidths(headers, rawData);

        // Add column names
        String formatString = buildFormatString(colWidths);
        list.add(String.format(formatString, (Object[]) headers));

        // Separator
        String separator = buildSeparator(colWidths);
        list.add(separator);

        // Add output

        for (Object[] rawItem : rawData) {
            if (rawItem == null) {
                continue;
            }
            String format = buildRow(formatString, colWidths.length, rawItem);
            list.add(format);
        }

        return list;
    }

    private static String buildRow(String formatString, int colWidthsLength, Object[] rawItem) {
        // With three columns, the row {"a", null} is padded to {"a", "", ""} so the format always
        // gets one argument per field.
        Object[] args = new Object[colWidthsLength];
        for (int i = 0; i < colWidthsLength; i++) {
            args[i] = i < rawItem.length && rawItem[i] != null ? rawItem[i] : "";
        }
        String format = String.format(formatString, args);
        // Append extra columns if any.
        StringBuilder b = new StringBuilder();
        // Cells beyond the header count are appended as "+cell", so {"a","b","c","d","e"} with
        // three columns ends in "+d+e".
        for (int i = colWidthsLength; i < rawItem.length; i++) {
            b.append('+').append(rawItem[i]);
        }
        return format + b.toString();
    }

    private static String buildSeparator(int[] colWidths) {
        final int columns = colWidths.length;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < columns; i++) {
            // The two extra dashes match the space on each side of every field, so each '+' sits
            // under a '|'; widths {3,5} give "-----+-------".
            char[] sep = new char[colWidths[i] + 2];
            Arrays.fill(sep, '-');
            b.append(String.valueOf(sep));
            if (i < columns - 1) {
                b.append('+');
            }
        }
        return b.toString();
    }

    private static String buildFormatString(int[] colWidths) {
        final int columns = colWidths.length;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < columns; i++) {
            // Widths {3,5} give " %-3s | %-5s ", left-justifying each cell to at least its column
            // width.
            b.append(" %-").append(colWidths[i]).append("s ");
            if (i < columns - 1) {
                b.append('|');
            }
        }
        return b.toString();
    }

    private static int[] getColumnWidths(String[] headers, List<Object[]> rawData) {
        // Compute the maximum column width
        int nbColumns = headers.length;
        int[] colWidths = new int[nbColumns];
        for (int i = 0; i < nbColumns; i++) {
            // Every header must be non-null, and its length sets the minimum width of its column.
            colWidths[i] = headers[i].length();
        }
        if (rawData != null) {
            for (Object[] rawItem : rawData) {
                if (rawItem == null) {
                    continue;
                }
                // Only cells that have a header widen a column; extra cells are appended after the
                // table and do not affect alignment.
                for (int i = 0; i < Math.min(rawItem.length, nbColumns); i++) {
                    if (rawItem[i] == null) {
                        continue;
                    }
                    int length = rawItem[i].toString().length();
                    if (length > colWidths[i]) {
                        colWidths[i] = length;
                    }
                }
            }
        }
        return colWidths;
    }

    /**
     * Left pad all rows and add to destination. Padding value is an empty string.
     */
    public static void prependRowsWithOffset(List<String> source, List<Object[]> destination, int offset) {

        source.forEach(row -> {

            // With offset 2, the line "x" is added as {"", "", "x"}, so it lands in the third
            // column; the source list is only read.
            Object[] prependedEmptyCols = new Object[offset];
            Arrays.fill(prependedEmptyCols, "");

            Object[] combined = Arrays.copyOf(prependedEmptyCols, prependedEmptyCols.length + 1);
            combined[prependedEmptyCols.length] = row;
            destination.add(combined);
        });

    }

}
