package com.garnorio.scan.api;

/**
 * Kinds of string-search hit.
 */
public enum StringSearchMatchType {
    LICENSE_VSL, // matched text from an installed VSL
    LICENSE_VSL_FAMILY, // matched text from an installed VSL family
    COPYRIGHT // matched copyright text
}
