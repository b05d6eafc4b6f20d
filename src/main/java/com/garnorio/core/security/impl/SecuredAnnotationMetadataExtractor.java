/*
 * Turns the values of Spring Security's @Secured annotation into configuration attributes on the
 * user-permission layer, one per value and in the annotation's order. The base class records
 * Secured as the handled annotation, and isSupported recognizes instances of it.
 */
package com.garnorio.core.security.impl;

import com.garnorio.core.security.SecurityAnnotationMetadataExtractor;
import com.garnorio.core.security.type.SecurityConfigAttribute;
import com.garnorio.core.security.type.SecurityLayer;
import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.annotation.Secured;

/**
 * {@link SecurityAnnotationMetadataExtractor} implementation for the
 * {@link Secured} annotation. Each value of the annotation becomes a
 * configuration attribute at the user permission security layer.
 * 
 * 
 */
public class SecuredAnnotationMetadataExtractor
		extends
		BaseAnnotationMetadataExtractor
		implements
		SecurityAnnotationMetadataExtractor<Secured> {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	public SecuredAnnotationMetadataExtractor() {
		super(Secured.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.garnorio.core.security.SecurityAnnotationMetadataExtractor#extractAttributes(java.lang.annotation.Annotation)
	 */
	@Override
	public Collection<? extends ConfigAttribute> extractAttributes(
			Secured secured) {
		// A new list is built on each call, so a null annotation or value array yields an empty
		// list rather than null.
		final List<ConfigAttribute> configAttributeList = Lists.newArrayList();

		if (secured != null) {
			final String[] values = secured.value();
			if (values != null) {
				logger.debug("Extracting secured attributes: {}",
						ArrayUtils.toString(values));
				// Example: @Secured({"read", "write"}) yields two attributes, read then write,
				// both on the user-permission layer; duplicate values are kept.
				for (String value : values) {
					configAttributeList
							.add(new SecurityConfigAttribute(
									SecurityLayer.USER_PERMISSION, value));
				}
			}
		}

		return configAttributeList;
	}

	/* (non-Javadoc)
	 * @see com.garnorio.core.security.SecurityAnnotationMetadataExtractor#isSupported(java.lang.annotation.Annotation)
	 */
	@Override
	public boolean isSupported(Annotation annotation) {
		// instanceof never matches null, so a null annotation is reported as unsupported.
		return (annotation instanceof Secured);
	}
}
