/*
 * Extends Spring's annotation metadata extractor with the annotation class it handles and a test
 * for whether it supports a given annotation.
 */
package com.garnorio.core.security;

import java.lang.annotation.Annotation;

import org.springframework.security.access.annotation.AnnotationMetadataExtractor;

public interface SecurityAnnotationMetadataExtractor<A extends Annotation> extends AnnotationMetadataExtractor<A> {
    Class<? extends Annotation> getAnnotationClass();

    boolean isSupported(Annotation annotation);
}
