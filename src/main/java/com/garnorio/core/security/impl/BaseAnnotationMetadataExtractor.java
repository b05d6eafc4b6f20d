package com.garnorio.core.security.impl;

import com.google.common.base.Preconditions;

import java.lang.annotation.Annotation;

/**
 * Base class for annotation metadata extractors, holding the annotation class
 * the extractor handles.
 */
public abstract class BaseAnnotationMetadataExtractor {
    private final Class<? extends Annotation> annotationClass;

    /**
     * Constructor that accept the annotation class as argument.
     */
    public BaseAnnotationMetadataExtractor(Class<? extends Annotation> annotationClass) {
        // A null class fails here with IllegalArgumentException, so getAnnotationClass never
        // returns null.
        Preconditions.checkArgument(annotationClass != null, "Annotation class must be initialized.");

        this.annotationClass = annotationClass;
    }

    public Class<? extends Annotation> getAnnotationClass() {
        return annotationClass;
    }
}
