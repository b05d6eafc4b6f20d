/*
 * Runs a Callable under a temporary Spring Security context whose authentication is an
 * impersonating token with automatic access switched on for chosen security layers. Each public
 * method picks one of two setup strategies: RunAsSetup replaces the identity with a named user
 * holding no authorities, while RunWithAdditionalPermissions copies the current authentication and
 * adds the layer flags. setupAndCall captures the current context, applies the setup, runs the
 * callable and puts the captured context back afterwards. The variants taking a default result
 * open only the user-permission layer, so feature checks still run and a FeatureException turns
 * into that default.
 */
package com.garnorio.core.security.impl;

import com.garnorio.core.exception.BlackDuckServerException;
import com.garnorio.core.security.IRunAsService;
import com.garnorio.core.security.registration.api.FeatureException;
import com.garnorio.core.security.type.SecurityLayer;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Implementation of the {@link IRunAsService} to support running code with an
 * impersonated user security context.
 * 
 * 
 */
public class RunAsService implements IRunAsService {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Sets up the security context used for the call, given the original
     * security context.
     */
    private interface ISetup {
        /**
         * Receives the context captured before the call; implementations install a new context
         * through SecurityContextHolder.
         */
        void setup(SecurityContext original);
    }

    /**
     * Sets up a context for the specified user name, with no granted
     * authorities and automatic access for the specified security layers.
     */
    private static class RunAsSetup implements ISetup {
        private final Logger logger = LoggerFactory.getLogger(getClass());

        private final String userName;
        /**
         * Each layer in this varargs array gets automatic access on the new token.
         */
        private final SecurityLayer[] securityLayers;

        public RunAsSetup(String userName, SecurityLayer... securityLayers) {
            this.userName = userName;
            this.securityLayers = securityLayers;
        }

        @Override
        public void setup(SecurityContext originalSecurityContext) {
            // A fresh empty authority set: the impersonated user gets no granted authorities, only
            // the layer flags.
            final Set<GrantedAuthority> grantedAuthoritySet = Sets
                    .newHashSet();
            // The user name string itself becomes the principal, and the credentials are null.
            final ImpersonatingUserNamePasswordAuthenticationToken impersonatingAuthentication = new ImpersonatingUserNamePasswordAuthenticationToken(
                    userName, null, grantedAuthoritySet);
            for (SecurityLayer securityLayer : securityLayers) {
                impersonatingAuthentication.updateAutomaticAccess(securityLayer,
                        true);
            }
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "Updating security context to run as user with additional access [User name: {} | Security layers: {}].",
                        userName, Arrays.toString(securityLayers));
            }

            // A new context is created rather than changing the original, so the captured context
            // can be restored as it was.
            final SecurityContext impersonatingSecurityContext = SecurityContextHolder
                    .createEmptyContext();
            impersonatingSecurityContext
                    .setAuthentication(impersonatingAuthentication);
            // Installs the new context; setupAndCall puts the captured one back in its finally
            // block.
            SecurityContextHolder.setContext(impersonatingSecurityContext);
        }
    }

    /**
     * Sets up a context based on the current context, where the current user is
     * given additional permissions for the specified security layers.
     * 
     * 
     */
    private static class RunWithAdditionalPermissions implements ISetup {
        private final Logger logger = LoggerFactory.getLogger(getClass());

        private final SecurityLayer[] securityLayers;

        public RunWithAdditionalPermissions(SecurityLayer... securityLayers) {
            this.securityLayers = securityLayers;
        }

        @Override
        public void setup(SecurityContext originalSecurityContext) {
            // When the original context or its authentication is null, nothing is installed and
            // only a warning is logged, so the callable runs under the unchanged context without
            // extra access.
            if (originalSecurityContext != null) {

                // extract security credentials from original context

                final Authentication originalAuthentication = originalSecurityContext
                        .getAuthentication();
                if (originalAuthentication != null) {
                    final Object principal = originalAuthentication
                            .getPrincipal();
                    final Object credentials = originalAuthentication
                            .getCredentials();
                    final Object details = originalAuthentication.getDetails();
                    // Principal, credentials and authorities of the current user are carried over,
                    // so only the layer flags differ from the original authentication.
                    final Collection<? extends GrantedAuthority> grantedAuthorityCollection = originalAuthentication
                            .getAuthorities();

                    // set up new context from original

                    final ImpersonatingUserNamePasswordAuthenticationToken impersonatingAuthentication = new ImpersonatingUserNamePasswordAuthenticationToken(
                            principal, credentials, grantedAuthorityCollection);
                    // Details are not a constructor argument, so they are copied separately.
                    impersonatingAuthentication.setDetails(details);
                    for (SecurityLayer securityLayer : securityLayers) {
                        impersonatingAuthentication
                                .updateAutomaticAccess(securityLayer, true);
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug(
                                "Updating security context with additional access [Principal: {} | Security layers: {}].",
                                principal, Arrays.toString(securityLayers));
                    }

                    final SecurityContext impersonatingSecurityContext = SecurityContextHolder
                            .createEmptyContext();
                    impersonatingSecurityContext
                            .setAuthentication(impersonatingAuthentication);
                    SecurityContextHolder.setContext(impersonatingSecurityContext);
                } else {
                    logger.warn(
                            "Unable to run with additional permissions because the original authentication is null.");
                }
            } else {
                logger.warn(
                        "Unable to run with additional permissions because the original security context is null.");
            }
        }
    }

    @Override
    public <T> T runAs(String userName, Callable<T> callable) {
        // Without a default, both the feature and user-permission layers are opened and any
        // FeatureException propagates.
        ISetup setup = new RunAsSetup(userName, SecurityLayer.FEATURE,
                SecurityLayer.USER_PERMISSION);
        return setupAndCall(setup, callable, null);
    }

    @Override
    public <T> T runAs(String userName, T defaultResult,
            Callable<T> callable) {
        // Only user-permission access is automatic here; feature checks stay active and a failing
        // one returns the default. fromNullable turns a null default into an absent Optional,
        // which setupAndCall maps back to null.
        ISetup setup = new RunAsSetup(userName, SecurityLayer.USER_PERMISSION);
        return setupAndCall(setup, callable, Optional.fromNullable(defaultResult));
    }

    @Override
    public <T> T run(Callable<T> callable) {
        ISetup setup = new RunWithAdditionalPermissions(SecurityLayer.FEATURE,
                SecurityLayer.USER_PERMISSION);
        return setupAndCall(setup, callable, null);
    }

    @Override
    public <T> T run(T defaultResult, Callable<T> callable) {
        ISetup setup = new RunWithAdditionalPermissions(SecurityLayer.USER_PERMISSION);
        return setupAndCall(setup, callable, Optional.fromNullable(defaultResult));
    }

    /**
     * defaultResult has three states: null means no default and the exception is rethrown, an
     * absent Optional means return null, a present one means return its value.
     */
    private <T> T setupAndCall(ISetup setup, Callable<T> callable, Optional<T> defaultResult) {
        // Captured before setup runs so the finally block restores exactly this context.
        final SecurityContext originalSecurityContext = SecurityContextHolder
                .getContext();
        try {
            setup.setup(originalSecurityContext);
            return callable.call();
        } catch (FeatureException e) {
            // This handler comes before the broader ones so a default can be returned; without a
            // default the exception is logged and rethrown unchanged. Example: run(null, callable)
            // passes an absent Optional, so a FeatureException yields null instead of propagating.
            if (defaultResult != null) {
                if (defaultResult.isPresent()) {
                    return defaultResult.get();
                }
                return null;
            }
            logger.error("runasservice", e);
            throw e;
        } catch (RuntimeException e) {
            logger.error("runasservice", e);
            throw e;
        } catch (Exception e) {
            // Checked exceptions from call are wrapped in the server exception type, since this
            // method declares none.
            logger.error("runasservice", e);
            throw new BlackDuckServerException(e);
        } finally {
            // Runs on success and on every failure path, including exceptions thrown by the setup
            // itself.
            SecurityContextHolder.setContext(originalSecurityContext);
        }
    }
}
