/*
 * Answers who the current caller is and what they may do, from the Authentication held by Spring
 * Security's SecurityContextHolder. Every public method starts from getAuthentication. The
 * user-related methods also go through getPrincipal and getPrincipalToken, which turn whatever
 * principal is present into a UserToken. Anonymous callers get ANONYMOUS_UUID, and any other
 * principal that is not a UserToken gets DEFAULT_AUTHENTICATED_USER_UUID with its string form as
 * the name. Nothing is cached between calls, so each result reflects the context at the moment of
 * the call.
 */
package com.garnorio.core.security.impl;

import com.garnorio.core.auth.IUser;
import com.garnorio.core.auth.IUserContext;
import com.garnorio.core.security.UserToken;
import com.garnorio.core.security.type.SecurityLayer;

import java.util.Collection;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

public class SecurityUserContext implements IUserContext {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public IUser getCurrentUser() {
        return getPrincipalToken();
    }

    @Override
    public String getCurrentUserName() {
        // Null only when there is no Authentication; anonymous and non-UserToken principals still
        // yield a token with a name.
        UserToken principal = getPrincipalToken();
        if (principal == null) {
            return null;
        } else {
            return principal.getUserName();
        }
    }

    @Override
    public UUID getCurrentUserId() {
        // Anonymous callers give ANONYMOUS_UUID and non-UserToken principals give
        // DEFAULT_AUTHENTICATED_USER_UUID, so a non-null id alone does not show a specific
        // registered user.
        UserToken principal = getPrincipalToken();
        if (principal == null) {
            return null;
        } else {
            return principal.getId();
        }
    }

    @Override
    public String getRemoteAddress() {
        Authentication auth = getAuthentication();
        if (auth == null) {
            return null;
        }
        // Details of any other type, or none at all, give null rather than an address.
        if (auth.getDetails() instanceof WebAuthenticationDetails) {
            final WebAuthenticationDetails details = (WebAuthenticationDetails) auth.getDetails();
            return details.getRemoteAddress();
        } else {
            return null;
        }
    }

    @Override
    public boolean currentUserHasOverallPermission(String permission) {
        Authentication authentication = getAuthentication();
        if (authentication != null) {
            // Automatically grant user permission based on impersonation.
            if (authentication instanceof ImpersonatingUserNamePasswordAuthenticationToken) {
                ImpersonatingUserNamePasswordAuthenticationToken impersonatingAuthentication = (ImpersonatingUserNamePasswordAuthenticationToken) authentication;
                // An impersonation token granted at the USER_PERMISSION layer passes every
                // permission check without its authorities being looked at.
                if (impersonatingAuthentication.isAccessAutomaticallyGranted(SecurityLayer.USER_PERMISSION)) {
                    return true;
                }
            }

            Collection<? extends GrantedAuthority> grantedAuthorityCollection = authentication.getAuthorities();
            if (!CollectionUtils.isEmpty(grantedAuthorityCollection)) {
                for (GrantedAuthority grantedAuthority : grantedAuthorityCollection) {
                    String authority = grantedAuthority.getAuthority();
                    // Exact, case-sensitive match against each authority string; no authorities,
                    // or no Authentication at all, ends in false.
                    if (permission.equals(authority)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private UserToken getPrincipalToken() {
        Object principal = getPrincipal();
        if (principal == null) {
            return null;
        } else if (principal instanceof UserToken) {
            return (UserToken) principal;
        } else {
            logger.warn("principal is not UserToken {}", principal);
            // A synthetic token keeps callers working; e.g. a String principal "svc" becomes a
            // token with DEFAULT_AUTHENTICATED_USER_UUID and name "svc", after a warning is
            // logged.
            return new UserToken(IUserContext.DEFAULT_AUTHENTICATED_USER_UUID, principal.toString());
        }
    }

    private Object getPrincipal() {
        Authentication authentication = getAuthentication();
        if (authentication == null) {
            return null;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Authentication {}", authentication);
        }

        Object principal = authentication.getPrincipal();

        if (authentication instanceof AnonymousAuthenticationToken) {
            if (logger.isDebugEnabled()) {
                logger.debug("Authentication is anonymous {}", principal);
            }
            // String.valueOf turns a null anonymous principal into the name "null" instead of
            // failing.
            return new UserToken(ANONYMOUS_UUID, String.valueOf(principal));
        } else {
            return principal;
        }
    }

    private Authentication getAuthentication() {
        SecurityContext ctx = SecurityContextHolder.getContext();
        // Even with a context present, the Authentication below can be null, and every caller
        // treats that as no current user.
        if (ctx == null) {
            return null;
        }

        Authentication auth = ctx.getAuthentication();
        return auth;
    }

}
