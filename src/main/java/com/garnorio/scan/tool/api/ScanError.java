package com.garnorio.scan.tool.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

/**
 * An error message with optional parameters that can be used to look up a localized, translated version of the error
 * message.
 */
public class ScanError {

    /**
     * Key used to look up a localized message; arguments holds its parameters.
     */
    private final String errorCode;

    private final List<String[]> arguments;

    @JsonCreator
    public ScanError(
            @JsonProperty(value = "errorCode") String errorCode,
            @JsonProperty(value = "arguments") List<String[]> arguments) {
        // The outer list is copied and made read-only, but each String[] element is the same array
        // the caller passed in.
        this.errorCode = errorCode;
        if (arguments != null) {
            List<String[]> tempList = Lists.newArrayList();
            for (String[] valList : arguments) {
                tempList.add(valList);
            }
            this.arguments = Collections.unmodifiableList(tempList);
        } else {
            // A null list becomes an empty read-only list, so getArguments never returns null.
            this.arguments = Collections.unmodifiableList(Lists.<String[]> newArrayList());
        }
    }

    /**
     * An error with only a code, giving an empty argument list.
     */
    public static ScanError scanError(
            @JsonProperty(value = "errorCode") String errorCode) {
        return new ScanError(errorCode, Collections.EMPTY_LIST);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public List<String[]> getArguments() {
        return arguments;
    }
}
