package com.garnorio.stubs;

import com.garnorio.core.authtoken.service.IAuthTokenProviderService;
import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.message.MessageValue;
import com.garnorio.core.security.IAuthorizationProvider;
import com.garnorio.core.security.UserToken;
import com.garnorio.core.security.registration.api.FeatureCheckResult;
import com.garnorio.core.security.registration.api.FeatureException;
import com.garnorio.core.security.registration.api.FeatureResult;
import com.garnorio.core.security.registration.api.IFeatureChecker;
import com.google.common.base.Optional;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Stands in for the host's sign-in service, which the scan server's security asks for. It signs
 * each request in with HTTP Basic against a user table, grants the user the permissions the table
 * lists, checks features against the table's enabled features, and hands out the table's auth token
 * (sent by the KB match client). The table is the file named by -Dsignin.table, else
 * stubs/signin-table.properties on the class path:
 * user.NAME = PASSWORD USER-ID PERMISSION,PERMISSION... ; features = FEATURE,... ; token = TOKEN
 */
@Configuration
public class SignInServiceStandIn {

    private final Properties table = table();

    static Properties table() {
        Properties table = new Properties();
        String file = System.getProperty("signin.table");
        try (InputStream in = file != null ? new FileInputStream(file)
                : SignInServiceStandIn.class.getResourceAsStream("/stubs/signin-table.properties")) {
            table.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return table;
    }

    private String[] user(String name) {
        String entry = table.getProperty("user." + name);
        return entry == null ? null : entry.trim().split("\\s+");
    }

    private Set<String> permissions(UUID userId) {
        for (String key : table.stringPropertyNames()) {
            String[] user = key.startsWith("user.") ? user(key.substring("user.".length())) : null;
            if (user != null && UUID.fromString(user[1]).equals(userId)) {
                return new HashSet<>(Arrays.asList(user.length > 2 ? user[2].split(",") : new String[0]));
            }
        }
        return Collections.emptySet();
    }

    @Bean
    public AuthenticationProvider signInAuthenticationProvider() {
        return new AuthenticationProvider() {
            @Override
            public Authentication authenticate(Authentication authentication) {
                String[] user = user(authentication.getName());
                if (user == null || !user[0].equals(authentication.getCredentials())) {
                    throw new BadCredentialsException("Bad user name or password");
                }
                UUID id = UUID.fromString(user[1]);
                List<GrantedAuthority> authorities = new ArrayList<>();
                for (String permission : permissions(id)) {
                    authorities.add(new SimpleGrantedAuthority(permission));
                }
                return new UsernamePasswordAuthenticationToken(new UserToken(id, authentication.getName()), null,
                        authorities);
            }

            @Override
            public boolean supports(Class<?> authentication) {
                return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
            }
        };
    }

    /**
     * Every request must be signed in with HTTP Basic.
     */
    @Configuration
    @EnableWebSecurity
    static class WebSecurity extends WebSecurityConfigurerAdapter {

        @Autowired
        private AuthenticationProvider signInAuthenticationProvider;

        @Override
        protected void configure(AuthenticationManagerBuilder auth) {
            auth.authenticationProvider(signInAuthenticationProvider);
        }

        @Override
        protected void configure(HttpSecurity http) throws Exception {
            http.csrf().disable().httpBasic().and().authorizeRequests().anyRequest().authenticated();
        }
    }

    @Bean
    public IAuthorizationProvider authorizationProvider() {
        return new IAuthorizationProvider() {
            @Override
            public boolean hasOverallPermission(UUID userId, String requiredPermission) {
                return permissions(userId).contains(requiredPermission);
            }

            @Override
            public boolean hasScopedPermission(UUID userId, String requiredPermission, EntityKey entityKey) {
                return hasOverallPermission(userId, requiredPermission);
            }

            @Override
            public Set<EntityKey> getScopedKeysUserPermitted(UUID userId, String permission, String type) {
                return Collections.emptySet();
            }

            @Override
            public Set<String> getOverallUserPermissions(UUID userId) {
                return permissions(userId);
            }

            @Override
            public Set<String> getScopedUserPermissions(UUID userId, EntityKey entityKey) {
                return permissions(userId);
            }
        };
    }

    @Bean
    public IFeatureChecker featureChecker() {
        final Set<String> enabled = new HashSet<>(Arrays.asList(table.getProperty("features", "").split(",")));
        return new IFeatureChecker() {
            @Override
            public boolean isFeatureValid(String... features) {
                return enabled.containsAll(Arrays.asList(features));
            }

            @Override
            public FeatureCheckResult checkFeatures(String... features) {
                FeatureCheckResult result = new FeatureCheckResult();
                List<String> denied = new ArrayList<>();
                for (String feature : features) {
                    result.addFeatureResult(new FeatureResult(feature, enabled.contains(feature), Optional.<java.util.Date> absent()));
                    if (!enabled.contains(feature)) {
                        denied.add(feature);
                    }
                }
                if (!denied.isEmpty()) {
                    throw new FeatureException(MessageValue.valueOf("feature.not_enabled", "Feature not enabled: " + denied),
                            denied, result);
                }
                return result;
            }
        };
    }

    /**
     * The auth token alone, for a client that needs no sign-in (the KB match client).
     */
    @Configuration
    public static class AuthTokenService {

        @Bean
        public IAuthTokenProviderService authTokenProviderService() {
            String token = table().getProperty("token");
            return () -> token;
        }
    }
}
