/*
 * Converts byte positions in file content into 1-based line numbers and 0-based offsets within the
 * line, treating LF, CR, CRLF and LFCR each as one break. findBoundaryLineAndOffset finds line
 * starts up to the largest position, then walks the sorted positions and line starts together.
 */
package com.garnorio.scan.fsscanner.scan.stringsearch;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class StringSearchUtils {

    public static Map<Integer, Pair<Integer, Integer>> findBoundaryLineAndOffset(byte[] content, List<Integer> boundaryPositions) {
        Map<Integer, Pair<Integer, Integer>> resultMap = new HashMap<>();
        Collections.sort(boundaryPositions);
        // The list must be non-empty because getLast throws on an empty list; breaks after the
        // largest position cannot affect any result.
        List<Integer> newLinePositions = findNewLinesPositions(content, Iterables.getLast(boundaryPositions));

        Map<Integer, Integer> newLinePositionMap = new HashMap<>();
        for (int i = 2; i < newLinePositions.size() + 2; i++) {
            newLinePositionMap.put(newLinePositions.get(i - 2), i);
        }

        Iterator<Integer> iter = newLinePositions.iterator();
        int currNewLinePosition = 0;
        int nextNewLinePosition = iter.hasNext() ? iter.next() : -1;
        int lineNumber = 0;
        int offset = 0;

        for (Integer boundaryPosition : boundaryPositions) {
            while (boundaryPosition - nextNewLinePosition >= 0 && nextNewLinePosition != -1) {
                currNewLinePosition = nextNewLinePosition;
                nextNewLinePosition = iter.hasNext() ? iter.next() : -1;
            }
            offset = boundaryPosition - currNewLinePosition;
            // offset starts at 0
            lineNumber = currNewLinePosition == 0 ? 1 : newLinePositionMap.get(currNewLinePosition);
            // line number starts at 1
            resultMap.put(boundaryPosition, Pair.of(lineNumber, offset));
        }

        return resultMap;
    }

    private static List<Integer> findNewLinesPositions(byte[] content, int maxPosition) {
        List<Integer> result = new ArrayList<>();

        int index = 0;
        while (index <= maxPosition && index < content.length) {
            byte b = content[index++];
            switch (b) {
            case '\n':
                // We have a LINE FEED
                // Check for a CR, swallow if we find it
                if (index < content.length && content[index] == '\r')
                    index++;

                // Records the index just past the break, where the next line starts.
                result.add(index);
                break;
            case '\r':
                // We have a CR
                // Check for a LF, swallow if we find it
                if (index < content.length && content[index] == '\n')
                    index++;

                result.add(index);
                break;
            }
        }

        return result;
    }

}
