/*
 * Pairs an error code with a list of string-array arguments. The argument list is always non-null
 * and unmodifiable, whether it comes from the Jackson constructor or from the code-only factory.
 */
package com.garnorio.scan.scanner.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class ScanError {

    private final String errorCode;
    private final List<String[]> arguments;

    @JsonCreator
    public ScanError(@JsonProperty("errorCode") String errorCode, @JsonProperty("arguments") List<String[]> arguments) {
        super();
        this.errorCode = errorCode;
        // Copies into a new list, so later adds or removes on the caller's list do not show here.
        // The arrays themselves are shared, so changes to their elements do show.
        if (arguments != null) {
            List<String[]> tempList = Lists.newArrayList();
            for (String[] valList : arguments) {
                tempList.add(valList);
            }
            this.arguments = Collections.unmodifiableList(tempList);
        } else {
            this.arguments = Collections.unmodifiableList(Lists.<String[]> newArrayList());
        }
    }

    /**
     * An error with only a code, giving an empty argument list.
     */
    public static ScanError scanError(@JsonProperty("errorCode") String errorCode) {
        return new ScanError(errorCode, Collections.<String[]> emptyList());
    }

    public String getErrorCode() {
        return errorCode;
    }

    public List<String[]> getArguments() {
        return arguments;
    }

}
