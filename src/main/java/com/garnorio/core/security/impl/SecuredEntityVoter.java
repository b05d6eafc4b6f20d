/*
 * Votes on method invocations whose method carries @Secured and has a parameter marked
 * @SecuredEntity. It pairs the @Secured permission values with that parameter's declared entity
 * type and its runtime argument, and passes the resulting SecuredEntityParameters to the wrapped
 * entity permission voter, returning that voter's result unchanged. An invocation lacking either
 * annotation gets an abstain.
 */
package com.garnorio.core.security.impl;

import com.garnorio.core.security.SecurityDecisionVoter;
import com.garnorio.core.security.annotation.SecuredEntity;
import com.garnorio.core.security.api.SecurityDecision;
import com.garnorio.core.security.api.SecurityDecisionResult;
import com.garnorio.core.security.type.SecurityConfigAttribute;
import com.garnorio.core.security.type.SecurityLayer;
import com.google.common.base.Preconditions;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collection;

import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;

/**
 * {@link SecurityDecisionVoter} that supports checking if user is able to
 * access an entity or as part of of an entity.
 * 
 * 
 */
public class SecuredEntityVoter extends BaseDecisionVoter<Object> {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Delegate that performs the actual permission lookup on the parameters built in vote.
     */
    private final SecurityDecisionVoter<SecuredEntityParameters> entityPermissionCheckVoter;

    public SecuredEntityVoter(
            SecurityDecisionVoter<SecuredEntityParameters> entityPermissionCheckVoter) {
        // Uses the user-permission layer, so the inherited supports check accepts only attributes
        // from that layer.
        super(SecurityLayer.USER_PERMISSION);
        Preconditions.checkArgument(entityPermissionCheckVoter != null,
                "Entity permission check voter must be initialized.");

        this.entityPermissionCheckVoter = entityPermissionCheckVoter;
    }

    @Override
    public boolean supports(Class<?> targetClass) {
        Preconditions.checkArgument(targetClass != null,
                "Class must be initialized.");

        // Accepts MethodInvocation and its subtypes; vote casts its target to MethodInvocation, so
        // other targets must be filtered out by this check first.
        return MethodInvocation.class.isAssignableFrom(targetClass);
    }

    @Override
    public SecurityDecisionResult vote(Authentication authentication,
            Object target,
            Collection<SecurityConfigAttribute> securityConfigAttributeCollection) {
        Preconditions.checkArgument(target != null,
                "Target must be initialized.");

        final MethodInvocation invocation = (MethodInvocation) target;
        final Method method = invocation.getMethod();
        // Permissions come only from the method-level annotation; without it permissions stays
        // null and the vote abstains.
        final Secured securedAnnotation = method
                .getAnnotation(Secured.class);
        String[] permissions = null;
        if (securedAnnotation != null) {
            permissions = securedAnnotation.value();
        }
        if (permissions != null) {
            final Annotation[][] parameterAnnotations = method
                    .getParameterAnnotations();
            if (parameterAnnotations != null) {
                // Index i ties each parameter's annotations to the argument at the same position
                // in getArguments.
                for (int i = 0; i < parameterAnnotations.length; i++) {
                    final Annotation[] annotations = parameterAnnotations[i];
                    if (annotations != null) {
                        for (Annotation ann : annotations) {
                            // Only the first @SecuredEntity parameter is checked, since the method
                            // returns as soon as one is found. Example: for update(String note,
                            // @SecuredEntity(entityType = "project") UUID id) the check uses
                            // argument 1, the UUID, with type "project".
                            if (ann instanceof SecuredEntity) {
                                final Object securedParameter = invocation
                                        .getArguments()[i];
                                SecuredEntityParameters argument = new SecuredEntityParameters(
                                        permissions,
                                        ((SecuredEntity) ann).entityType(),
                                        securedParameter);
                                logger.debug("SecuredEntity for argument={} value={}", i, argument);
                                return entityPermissionCheckVoter.vote(
                                        authentication,
                                        argument,
                                        securityConfigAttributeCollection);
                            }
                        }
                    }
                }
            }
        }
        // Reached when there is no @Secured annotation or no parameter carries @SecuredEntity.
        return new SecurityDecisionResult(SecurityDecision.ACCESS_ABSTAIN);
    }
}
