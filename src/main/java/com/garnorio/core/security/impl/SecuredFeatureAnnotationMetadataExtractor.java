/*
 * Turns the features listed in a SecuredFeature annotation into configuration attributes on the
 * feature security layer, one per feature in listed order. It mirrors the @Secured extractor but
 * reads features() and targets another layer, so voters bound to the feature layer accept these
 * attributes rather than user-permission voters.
 */
package com.garnorio.core.security.impl;

import com.garnorio.core.security.SecurityAnnotationMetadataExtractor;
import com.garnorio.core.security.registration.api.SecuredFeature;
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

/**
 * {@link SecurityAnnotationMetadataExtractor} implementation for the
 * {@link SecuredFeature} annotation. Each listed feature becomes a
 * configuration attribute at the feature security layer.
 * 
 * 
 */
public class SecuredFeatureAnnotationMetadataExtractor extends
		BaseAnnotationMetadataExtractor implements
		SecurityAnnotationMetadataExtractor<SecuredFeature> {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	public SecuredFeatureAnnotationMetadataExtractor() {
		super(SecuredFeature.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.garnorio.core.security.SecurityAnnotationMetadataExtractor#extractAttributes(java.lang.annotation.Annotation)
	 */
	@Override
	public Collection<? extends ConfigAttribute> extractAttributes(
			SecuredFeature securedFeature) {
		// A new list is built on each call; a null annotation or features array gives an empty
		// list.
		final List<ConfigAttribute> configAttributeList = Lists.newArrayList();

		if (securedFeature != null) {
			final String[] features = securedFeature.features();
			if (features != null) {
				logger.debug("Extracting secured feature attributes: {}",
						ArrayUtils.toString(features));
				// Example: features {"reports", "export"} become two feature-layer attributes,
				// reports then export; duplicates are kept.
				for (String feature : features) {
					configAttributeList.add(new SecurityConfigAttribute(
							SecurityLayer.FEATURE, feature));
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
		// False for null, since instanceof never matches null.
		return (annotation instanceof SecuredFeature);
	}
}
