package com.garnorio.core.security.impl;

import com.garnorio.core.security.SecurityAnnotationMetadataExtractor;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.method.AbstractFallbackMethodSecurityMetadataSource;

/**
 *
 * Implementation of a method security metadata source.
 */
public class SecurityMetadataSource extends AbstractFallbackMethodSecurityMetadataSource {

    /**
     * The extractors are stored as given and iterated again on each lookup. Their order sets the
     * order of the returned attributes.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final Iterable<SecurityAnnotationMetadataExtractor<? extends Annotation>> securityAnnotationMetadataExtractors;

    /**
     * Constructor
     *
     * @param securityAnnotationMetadataExtractors
     */
    public SecurityMetadataSource(
            final Iterable<SecurityAnnotationMetadataExtractor<? extends Annotation>> securityAnnotationMetadataExtractors) {

        // A null iterable is rejected here, so the lookup loops never have to check for it.
        Preconditions.checkArgument(securityAnnotationMetadataExtractors != null,
                "Security annotation metadata extractors must be initialized.");

        this.securityAnnotationMetadataExtractors = securityAnnotationMetadataExtractors;
    }

    /**
     * Returning null means startup validation of all attributes is skipped.
     */
    @Override
    public Collection<ConfigAttribute> getAllConfigAttributes() {
        // The list of all available attributes is not exposed
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.springframework.security.access.method.AbstractFallbackMethodSecurityMetadataSource#findAttributes
     * (java.lang.Class)
     */
    @Override
    protected Collection<ConfigAttribute> findAttributes(final Class<?> targetClass) {
        // A null class is rejected before any annotation lookup is attempted.
        Preconditions.checkArgument(targetClass != null,
                "Target class must be initialized.");
        // Returns an empty list, not null, when no extractor finds anything.
        final List<ConfigAttribute> configAttributeList = Lists.newArrayList();

        // Iterate through the security annotation metadata extractors
        for (final SecurityAnnotationMetadataExtractor<? extends Annotation> securityAnnotationMetadataExtractor : securityAnnotationMetadataExtractors) {
            // Process each security annotation extractor on the target class (TYPE)
            final Collection<? extends ConfigAttribute> configAttributeCollection =
                    processSecurityAnnotationMetadataExtractorAnnotation(
                            targetClass, securityAnnotationMetadataExtractor);

            // Add to the list if it is non-null
            if (configAttributeCollection != null) {
                // A null result means the annotation is absent or unsupported. An empty collection
                // is still added, which has no effect.
                configAttributeList.addAll(configAttributeCollection);
            }
        }

        // The guard avoids building the log arguments when debug logging is off.
        if (logger.isDebugEnabled()) {
            final String targetClassName = targetClass != null ? targetClass.getName() : null;
            logger.debug("Metadata attributes for class '{}': {}", targetClassName, configAttributeList);
        }
        return configAttributeList;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.springframework.security.access.method.AbstractFallbackMethodSecurityMetadataSource#findAttributes
     * (java.lang.reflect.Method, java.lang.Class)
     */
    @Override
    protected Collection<ConfigAttribute> findAttributes(final Method method, final Class<?> targetClass) {
        // Both arguments are required, although only the method is used for the annotation lookup.
        Preconditions.checkArgument(method != null, "Method must be initialized.");
        Preconditions.checkArgument(targetClass != null, "Target class must be initialized.");
        // Attributes from all extractors are combined in extractor order. Duplicates are not
        // removed here.
        final List<ConfigAttribute> configAttributeList = Lists.newArrayList();

        // Iterate through the security annotation metadata extractors
        for (final SecurityAnnotationMetadataExtractor<? extends Annotation> securityAnnotationMetadataExtractor : securityAnnotationMetadataExtractors) {
            // Process each security annotation extractor on the method (METHOD)
            final Collection<? extends ConfigAttribute> configAttributeCollection =
                    processSecurityAnnotationMetadataExtractorAnnotation(
                            method, securityAnnotationMetadataExtractor);

            // Add to the list if it is non-null and non-empty
            if (configAttributeCollection != null && !configAttributeCollection.isEmpty()) {
                // Null and empty results are both skipped.
                configAttributeList.addAll(configAttributeCollection);
            }
        }

        // The guard avoids building the log arguments when debug logging is off.
        if (logger.isDebugEnabled()) {
            final String targetClassName = targetClass != null ? targetClass.getName() : null;
            final String methodName = method != null ? method.getName() : null;
            logger.debug("Metadata attributes for method '{}#{}': {}", targetClassName, methodName, configAttributeList);
        }

        return configAttributeList;
    }

    /**
     * Process security annotation metadata on the targetClass
     *
     * @param targetClass
     *            (TYPE)
     * @param securityAnnotationMetadataExtractor
     * @return custom collection of config attributes
     */
    @SuppressWarnings("unchecked")
    private Collection<? extends ConfigAttribute> processSecurityAnnotationMetadataExtractorAnnotation(
            final Class<?> targetClass,
            final SecurityAnnotationMetadataExtractor<? extends Annotation> securityAnnotationMetadataExtractor) {
        // Find the annotation in the class if it is present
        final Class<? extends Annotation> annotationClass = securityAnnotationMetadataExtractor.getAnnotationClass();
        // Spring's findAnnotation also searches interfaces, superclasses and meta-annotations, so
        // inherited annotations count.
        final Annotation annotation = AnnotationUtils.findAnnotation(targetClass, annotationClass);

        // Parse the annotation if found
        return processAnnotation(annotation,
                (SecurityAnnotationMetadataExtractor<Annotation>) securityAnnotationMetadataExtractor);
    }

    /**
     * Process security annotation metadata on the method within the targetClass
     *
     * @param method
     *            (METHOD)
     * @param securityAnnotationMetadataExtractor
     * @return custom collection of config attributes
     */
    @SuppressWarnings("unchecked")
    private Collection<? extends ConfigAttribute> processSecurityAnnotationMetadataExtractorAnnotation(
            final Method method,
            final SecurityAnnotationMetadataExtractor<? extends Annotation> securityAnnotationMetadataExtractor) {
        // Find the annotation on the method if it is present
        final Class<? extends Annotation> annotationClass =
                securityAnnotationMetadataExtractor.getAnnotationClass();
        // The method lookup also follows overridden and interface methods in Spring's search.
        final Annotation annotation = AnnotationUtils.findAnnotation(method, annotationClass);

        // Parse the annotation if found
        return processAnnotation(annotation,
                (SecurityAnnotationMetadataExtractor<Annotation>) securityAnnotationMetadataExtractor);
    }

    /**
     * Process the annotation if it is supported and contains relevant elements
     *
     * @param annotation
     * @param customAnnotationMetadataExtractor
     * @return custom collection of config attributes
     */
    private Collection<? extends ConfigAttribute> processAnnotation(final Annotation annotation,
            final SecurityAnnotationMetadataExtractor<Annotation> customAnnotationMetadataExtractor) {
        // Check to see that the annotation is present and supported
        if (annotation != null && customAnnotationMetadataExtractor.isSupported(annotation)) {
            // Extract the attributes from the annotation
            return customAnnotationMetadataExtractor.extractAttributes(annotation);
        } else {
            // Null signals that nothing applies. Both callers skip null.
            return null;
        }
    }

}
