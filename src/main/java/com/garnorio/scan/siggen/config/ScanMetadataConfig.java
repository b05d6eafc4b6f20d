/*
 * Registers the JPA repositories for scans, composite elements and composite leaves, and builds
 * the scan query and composite element APIs on top of them. The repositories come from the
 * inherited createRepository helper. The API beans get them by calling the repository bean
 * methods, which inside a Spring @Configuration class return the container's single instance
 * rather than a new one. The total code base size attribute handler is built from the scan query
 * API and is created only after the eventHandlerPostProcessor bean. Wiring the message source adds
 * this module's scan processor message bundle to the shared base names.
 */
package com.garnorio.scan.siggen.config;

import com.garnorio.core.config.AbstractHubJpaRepositoryConfig;
import com.garnorio.core.config.ConfigUtil;
import com.garnorio.core.config.CoreMessagesConfig;
import com.garnorio.core.jpa.IPersistenceContext;
import com.garnorio.core.security.registration.api.IAttributeChecker;
import com.garnorio.core.security.registration.api.IAttributeHandler;
import com.garnorio.core.validation.impl.ValidationExceptionHandler;
import com.garnorio.scan.siggen.api.ICompositeElementApi;
import com.garnorio.scan.siggen.api.IScanQueryApi;
import com.garnorio.scan.siggen.impl.CompositeElementApi;
import com.garnorio.scan.siggen.impl.CompositeElementEntityToBeanConverter;
import com.garnorio.scan.siggen.impl.ScanQueryApi;
import com.garnorio.scan.siggen.impl.TotalCodeBaseSizeAttributeHandler;
import com.garnorio.scan.siggen.repository.ICompositeElementRepository;
import com.garnorio.scan.siggen.repository.ICompositeLeafRepository;
import com.garnorio.scan.siggen.repository.IScanRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * Scan metadata configuration containing CompositeElement, CompositeLeaf and
 * Scan bean definitions.
 */
@Configuration
public class ScanMetadataConfig extends AbstractHubJpaRepositoryConfig {

	@Autowired
	private IPersistenceContext persistenceContext;

	@Autowired
	private IAttributeChecker attributeChecker;

	@Autowired
	private ValidationExceptionHandler validationExceptionHandler;

	public ScanMetadataConfig() {
		ConfigUtil.logConfig(this);
	}

	/**
	 * Spring calls this autowired method during injection, so the scan_processor_messages bundle
	 * is added to the shared MessageSource as soon as this configuration is wired.
	 */
	@Autowired
	public void setMessages(final MessageSource pMsgSource) {
		CoreMessagesConfig.addBaseName(pMsgSource, "META-INF/i18n/scan_processor_messages");
	}

	/**
	 * Indicates a JPA repository that supports code scanning operations.
	 * 
	 * @return the scan repository
	 */
	@Bean
	public IScanRepository scanRepository() {
		return createRepository(IScanRepository.class);
	}

	@Bean
	public ICompositeElementRepository compositeElementRepository() {
		return createRepository(ICompositeElementRepository.class);
	}

	@Bean
	public ICompositeLeafRepository compositeLeafRepository() {
		return createRepository(ICompositeLeafRepository.class);
	}

	@Bean
	public ICompositeElementApi compositeElementApi() {
		// The entity-to-bean converter is not a bean; the private helper makes a fresh instance
		// for this API.
		return new CompositeElementApi(
				compositeElementRepository(),
				compositeElementEntityToBeanConverter(),
				compositeLeafRepository());
	}

	@Bean
	public IScanQueryApi scanQueryApi() {
		return new ScanQueryApi(this.persistenceContext, scanRepository());
	}
	
	/**
	 * DependsOn makes Spring initialise the eventHandlerPostProcessor bean before this handler is
	 * created.
	 */
	@Bean
	@DependsOn("eventHandlerPostProcessor")
	public IAttributeHandler totalCodeBaseSizeAttributeHandler(){
		return new TotalCodeBaseSizeAttributeHandler(this.attributeChecker, scanQueryApi());
	}

	private CompositeElementEntityToBeanConverter compositeElementEntityToBeanConverter() {
		return new CompositeElementEntityToBeanConverter(this.validationExceptionHandler);
	}

}
