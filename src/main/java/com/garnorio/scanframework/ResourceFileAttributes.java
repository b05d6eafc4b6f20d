package com.garnorio.scanframework;

import com.garnorio.common.value.HID;
import com.google.common.net.MediaType;

import java.net.URI;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Represents resource attributes, including paths, content types, etc.
 */
public interface ResourceFileAttributes extends BasicFileAttributes
{
    /**
     * Identifier for this resource.
     */
    URI identifier();

    /**
     * Hierarchical identifier for this resource.
     */
    HID hierarchicalIdentifier();

    /**
     * {@code true} if scanned as an archive.
     */
    boolean isArchive();

    /**
     * Mime type of Resource
     */
    MediaType contentType();
}
