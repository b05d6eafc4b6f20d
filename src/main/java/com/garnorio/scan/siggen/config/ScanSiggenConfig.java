/*
 * Builds the scanner API, the scan group API with its repository, and the component version
 * parser, then registers entity type handlers for scans and scan groups. Importing
 * ScanMetadataConfig brings its repository and API beans into the same context, and that supplies
 * the autowired scan and composite element repositories. ScannerApi depends on the scan group API
 * and the parser. Both are obtained through their bean methods, so the container's single
 * instances are shared. The type handlers are registered from an autowired method, which Spring
 * runs while injecting this class.
 */
package com.garnorio.scan.siggen.config;

import com.garnorio.core.auth.IUserContext;
import com.garnorio.core.config.AbstractHubJpaRepositoryConfig;
import com.garnorio.core.config.ConfigUtil;
import com.garnorio.core.entitykey.impl.EntityTypeRegistry;
import com.garnorio.core.event.IEventEngine;
import com.garnorio.core.exception.ExceptionHandler;
import com.garnorio.core.security.IPermissionChecker;
import com.garnorio.core.validation.impl.ValidationExceptionHandler;
import com.garnorio.scan.scanner.api.IScannerApi;
import com.garnorio.scan.siggen.api.IComponentVersionParser;
import com.garnorio.scan.siggen.api.IScanGroupApi;
import com.garnorio.scan.siggen.impl.ComponentVersionParser;
import com.garnorio.scan.siggen.impl.ScanEntityTypeHandler;
import com.garnorio.scan.siggen.impl.ScanGroupApi;
import com.garnorio.scan.siggen.impl.ScanGroupEntityTypeHandler;
import com.garnorio.scan.siggen.impl.ScannerApi;
import com.garnorio.scan.siggen.repository.ICompositeElementRepository;
import com.garnorio.scan.siggen.repository.IScanGroupRepository;
import com.garnorio.scan.siggen.repository.IScanRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Scan configuration containing ScannerApi related bean definitions.
 */
@Configuration
@Import(ScanMetadataConfig.class)
public class ScanSiggenConfig extends AbstractHubJpaRepositoryConfig {

	@Autowired
	private IEventEngine eventEngine;

	@Autowired
	private ValidationExceptionHandler validationExceptionHandler;

	@Autowired
	private IScanRepository scanRepository;

	@Autowired
	private ICompositeElementRepository compositeElementRepository;

	@Autowired
	private IUserContext userContext;

	@Autowired
	private IPermissionChecker checker;

	@Autowired
	private ExceptionHandler exceptionHandler;

	public ScanSiggenConfig() {
		ConfigUtil.logConfig(this);
	}

	/**
	 * @return component version parser bean
	 */
	@Bean
	public IComponentVersionParser componentVersionParser() {
		return new ComponentVersionParser();
	}

	/**
	 * @return ScannerApi bean
	 */
	@Bean
	public IScannerApi scannerApi() {
		// scanGroupApi() and componentVersionParser() are bean methods, so the same instances
		// reach this API and the entity type handlers registered below.
		return new ScannerApi(
				this.scanRepository,
				this.validationExceptionHandler,
				this.compositeElementRepository,
				this.eventEngine,
				this.userContext,
				scanGroupApi(),
				this.checker,
				this.exceptionHandler,
				componentVersionParser());
	}

	/**
	 * @return ScanGroupApi bean
	 */
	@Bean
	public IScanGroupApi scanGroupApi() {
		return new ScanGroupApi(scanGroupRepository(), this.checker, this.exceptionHandler);
	}

	/**
	 * @return IScanGroupRepository bean
	 */
	@Bean
	public IScanGroupRepository scanGroupRepository() {
		return createRepository(IScanGroupRepository.class);
	}

	/**
	 * Registers the entity type handlers for scans and scan groups.
	 *
	 * @param pEntityTypeRegistry
	 */
	@Autowired
	public void registerTypeHandlers(final EntityTypeRegistry pEntityTypeRegistry) {
		pEntityTypeRegistry.register(new ScanEntityTypeHandler(scannerApi(), scanGroupApi()));
		pEntityTypeRegistry.register(new ScanGroupEntityTypeHandler(scanGroupApi()));
	}

}
