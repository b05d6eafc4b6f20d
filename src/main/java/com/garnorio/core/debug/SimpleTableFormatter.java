/*
 * Turns headers and row arrays into aligned text lines: header, dash separator, then one line per
 * row. Column widths are computed once and reused by both the format string and the separator so
 * the columns line up.
 */
package com.garnorio.core.debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Format Strings representing a table consisting of columns and rows.
 */
public final class SimpleTableFormatter {

    private SimpleTableFormatter() {
        // do nothing
    }

    /**
     * Return a List of Strings representing the table.
     */
    public static List<String> formatRows(final String[] headers, final List<Object[]> rawData) {
        final List<String> list = new ArrayList<>();
        // Headers fix the column count; with none, no lines are produced even for non-empty data.
        if (headers == null || headers.length == 0) {
            return list;
        }

        final int[] cols = getColumnWidths(headers, rawData);
        final String fmt = buildFormatString(cols);
        list.add(String.format(fmt, (Object[]) headers));
        final String separator = buildSeparator(cols);
        list.add(separator);
        // Null data yields only the header and separator; null rows are skipped here and in
        // getColumnWidths.
        if (rawData != null) {
            for (Object[] rawItem : rawData) {
                if (rawItem != null) {
                    final String format = buildRow(fmt, cols.length, rawItem);
                    list.add(format);
                }
            }
        }

        return list;
    }

    private static String buildRow(String fmt, int ncols, Object[] rawItem) {
        final Object[] args = new Object[ncols];
        for (int i = 0; i < ncols; i++) {
            // Short rows are padded with empty cells, and null cells print as empty.
            args[i] = i < rawItem.length && rawItem[i] != null ? rawItem[i] : "";
        }
        String format = String.format(fmt, args);

        final StringBuilder sb = new StringBuilder();
        // Cells past the header count are appended unaligned with a + prefix: with two headers,
        // row {"a", "b", "c"} ends in "+c".
        for (int i = ncols; i < rawItem.length; i++) {
            sb.append("+").append(rawItem[i]);
        }
        return format + sb.toString();
    }

    private static String buildSeparator(int[] cols) {
        int ncols = cols.length;
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ncols; i++) {
            // Two extra dashes cover the spaces the format puts around each cell, and + sits under
            // each |; widths {3, 5} give "-----+-------".
            final char[] sep = new char[cols[i] + 2];
            Arrays.fill(sep, '-');
            sb.append(String.valueOf(sep));
            if (i < ncols - 1) {
                sb.append('+');
            }
        }
        return sb.toString();
    }

    private static String buildFormatString(int[] cols) {
        int ncols = cols.length;
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ncols; i++) {
            // Widths {3, 5} produce " %-3s | %-5s ", left-aligning each cell.
            sb.append(" %-").append(cols[i]).append("s ");
            if (i < ncols - 1) {
                sb.append("|");
            }
        }
        return sb.toString();
    }

    private static int[] getColumnWidths(final String[] headers, final List<Object[]> rawData) {
        int nbColumns = headers.length;
        final int cols[] = new int[nbColumns];
        for (int i = 0; i < nbColumns; i++) {
            // Each width starts at the header length and grows to the longest cell; cells past the
            // header count widen nothing.
            cols[i] = headers[i].length();
        }
        if (rawData != null) {
            for (Object[] rawItem : rawData) {
                if (rawItem != null) {
                    for (int i = 0; i < Math.min(rawItem.length, nbColumns); i++) {
                        if (rawItem[i] != null) {
                            final int length = rawItem[i].toString().length();
                            if (length > cols[i]) {
                                cols[i] = length;
                            }
                        }
                    }
                }
            }
        }
        return cols;
    }
}
