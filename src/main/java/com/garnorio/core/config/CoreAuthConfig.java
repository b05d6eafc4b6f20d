/*
 * Wires authorization. An access decision manager polls feature, role and entity-permission
 * voters. A metadata source is built from a list of security annotation extractors. A permission
 * checker combines the user context with the authorization provider. Default authorization beans
 * come from the imported XML resource. The decision manager gets its provider and feature checker
 * as bean method parameters, while the permission checker uses the field-injected provider.
 */
package com.garnorio.core.config;

import com.garnorio.core.auth.IUserContext;
import com.garnorio.core.exception.ExceptionHandler;
import com.garnorio.core.security.IAuthorizationProvider;
import com.garnorio.core.security.IPermissionChecker;
import com.garnorio.core.security.SecurityAnnotationMetadataExtractor;
import com.garnorio.core.security.SecurityDecisionVoter;
import com.garnorio.core.security.impl.EntityPermissionCheckVoter;
import com.garnorio.core.security.impl.PermissionChecker;
import com.garnorio.core.security.impl.SecuredAnnotationMetadataExtractor;
import com.garnorio.core.security.impl.SecuredEntityParameters;
import com.garnorio.core.security.impl.SecuredEntityVoter;
import com.garnorio.core.security.impl.SecuredFeatureAnnotationMetadataExtractor;
import com.garnorio.core.security.impl.SecuredFeatureVoter;
import com.garnorio.core.security.impl.SecurityAccessDecisionManager;
import com.garnorio.core.security.impl.SecurityMetadataSource;
import com.garnorio.core.security.impl.SecurityRoleVoter;
import com.garnorio.core.security.impl.SecurityUserContext;
import com.garnorio.core.security.registration.api.IFeatureChecker;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.security.access.AccessDecisionManager;
import org.springframework.util.Assert;

@Configuration
@ImportResource("classpath:/META-INF/spring-authorization-default.xml")
public class CoreAuthConfig {
    @Autowired
    private IAuthorizationProvider authorizationProvider;

    @Autowired
    private ExceptionHandler exceptionHandler;

    public CoreAuthConfig() {
        ConfigUtil.logConfig(this);
    }

    /**
     * Fails fast with IllegalArgumentException when either dependency is null. It then builds an
     * immutable voter list in feature, role, entity order and hands it to the manager.
     */
    @Bean
    @Autowired
    public AccessDecisionManager securityAccessDecisionManager(final IAuthorizationProvider authorizationProvider,
            final IFeatureChecker featureChecker) {
        Preconditions.checkArgument(authorizationProvider != null, "Authorization provider must be initialized.");
        Preconditions.checkArgument(featureChecker != null, "Feature checker must be initialized.");

        SecurityDecisionVoter<Object> securedFeatureVoter = new SecuredFeatureVoter(featureChecker);
        SecurityDecisionVoter<Object> securityRoleVoter = new SecurityRoleVoter("");
        SecurityDecisionVoter<SecuredEntityParameters> entityPermissionCheckVoterimpl = new EntityPermissionCheckVoter(
                authorizationProvider);
        // The entity voter wraps a permission-check voter typed on SecuredEntityParameters, and
        // only that inner voter is given the authorization provider.
        SecurityDecisionVoter<Object> securedEntityVoter = new SecuredEntityVoter(
                entityPermissionCheckVoterimpl);

        List<SecurityDecisionVoter<Object>> securityDecisionVoterList = ImmutableList.of(securedFeatureVoter,
                securityRoleVoter, securedEntityVoter);

        SecurityAccessDecisionManager securityAccessDecisionManager = new SecurityAccessDecisionManager(
                securityDecisionVoterList);

        // Sets the abstain handling explicitly to false instead of leaving it at the manager's
        // default.
        securityAccessDecisionManager.setAllowIfAnyAbstainDecisions(false);

        return securityAccessDecisionManager;
    }

    @Bean
    public SecurityMetadataSource securityMetadataSource() {
        // Extractors are added in order, first the feature extractor and then the secured
        // extractor. The list stays mutable and is passed straight to the metadata source.
        List<SecurityAnnotationMetadataExtractor<? extends Annotation>> securityAnnotationMetadataExtractorList = Lists.newArrayList();
        securityAnnotationMetadataExtractorList.add(new SecuredFeatureAnnotationMetadataExtractor());
        securityAnnotationMetadataExtractorList.add(new SecuredAnnotationMetadataExtractor());

        return new SecurityMetadataSource(securityAnnotationMetadataExtractorList);
    }

    @Bean
    public IPermissionChecker permissionChecker() {
        // Spring's Assert.notNull throws IllegalArgumentException if the field-injected provider
        // was not set.
        Assert.notNull(authorizationProvider);
        // userContext() returns the container singleton through the configuration proxy, so the
        // checker shares the same IUserContext bean as everything else.
        return new PermissionChecker(userContext(), authorizationProvider, exceptionHandler);
    }

    @Bean
    public IUserContext userContext() {
        return new SecurityUserContext();
    }

}
