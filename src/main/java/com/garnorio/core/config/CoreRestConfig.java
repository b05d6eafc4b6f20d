/*
 * Configures Spring MVC for the REST layer. It registers error controllers and an exception
 * resolver, a multipart resolver, the HATEOAS and inline registries, and a permissions collector
 * shared between a request interceptor and JSON serialization. configureMessageConverters replaces
 * Spring's default converter list with a fixed set ending in a Jackson converter whose
 * ObjectMapper gets a HateoasModule. Debug logging, permission checking and entity type lookup are
 * optional. When they are missing, the fields stay null and the code either passes the null on or
 * leaves out the permissions part of the JSON module.
 */
package com.garnorio.core.config;

import com.garnorio.core.debug.RestMappingDebugData;
import com.garnorio.core.debug.log.DebugLoggerRegistry;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;
import com.garnorio.core.entitykey.hateoas.impl.HateoasRegistry;
import com.garnorio.core.entitykey.inline.impl.InlineRegistry;
import com.garnorio.core.json.HateoasModule;
import com.garnorio.core.json.JsonUtil;
import com.garnorio.core.json.impl.HateoasPropertyBeanSerializerAddition;
import com.garnorio.core.json.impl.InlineBeanSerializerAddition;
import com.garnorio.core.json.impl.PermissionsSerializerAddition;
import com.garnorio.core.message.IMessageLookup;
import com.garnorio.core.permissions.api.IPermissionsCollector;
import com.garnorio.core.permissions.impl.PermissionsCollector;
import com.garnorio.core.rest.server.CustomMappingJackson2HttpMessageConverter;
import com.garnorio.core.rest.server.DefaultRestErrorController;
import com.garnorio.core.rest.server.DefaultWebErrorController;
import com.garnorio.core.rest.server.RestErrorExceptionResolver;
import com.garnorio.core.rest.server.RestExceptionHandler;
import com.garnorio.core.security.IPermissionChecker;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.SourceHttpMessageConverter;
import org.springframework.http.converter.xml.XmlAwareFormHttpMessageConverter;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Configuration
public class CoreRestConfig extends WebMvcConfigurerAdapter {

    @Autowired
    private IMessageLookup msgLookup;

    /**
     * Optional: this stays null when no such bean exists, and is then passed as null to
     * RestErrorExceptionResolver.
     */
    @Autowired(required = false)
    private DebugLoggerRegistry debugLoggerRegistry;

    /**
     * Both checker and entityTypeRegistry must be present for permissions to be added to JSON
     * output; either one alone has no effect.
     */
    @Autowired(required = false)
    private IPermissionChecker checker;

    @Autowired(required = false)
    private IEntityTypeRegistry entityTypeRegistry;

    public CoreRestConfig() {
	ConfigUtil.logConfig(this);
    }

    @Autowired(required = false)
    public void setControllerMappings(RequestMappingHandlerMapping controllerMapping, RestMappingDebugData debugData) {
	debugData.setRequestMappingHandlerMapping(controllerMapping);
	debugData.setHateoasRegistry(hateoasRegistry());
	debugData.setInlineRegistry(inlineRegistry());
    }

    @Autowired
    public void setMessages(MessageSource messageSource) {
	CoreMessagesConfig.addBaseName(messageSource, "META-INF/i18n/core_rest_messages");
    }

    @Bean
    public RestErrorExceptionResolver restErrorExceptionResolver() {
	RestErrorExceptionResolver restErrorExceptionResolver = new RestErrorExceptionResolver(debugLoggerRegistry, msgLookup);
	return restErrorExceptionResolver;
    }

    @Bean
    public DefaultWebErrorController defaultWebErrorController() {
	// Both error controllers receive the one RestExceptionHandler bean, so they share a single
	// handler instance.
	DefaultWebErrorController controller = new DefaultWebErrorController(restExceptionHandler());
	return controller;
    }

    @Bean
    public DefaultRestErrorController defaultRestErrorController() {
	DefaultRestErrorController controller = new DefaultRestErrorController(restExceptionHandler());
	return controller;
    }

    @Bean
    public RestExceptionHandler restExceptionHandler() {
	RestExceptionHandler restExceptionHandler = new RestExceptionHandler(msgLookup);
	return restExceptionHandler;
    }

    @Bean
    public CommonsMultipartResolver multipartResolver() {
	// DispatcherServlet finds the multipart resolver by the bean name multipartResolver, which
	// this method name supplies. Renaming the method would stop multipart requests from being
	// resolved.
	CommonsMultipartResolver multiPartResolver = new CommonsMultipartResolver();
	return multiPartResolver;
    }

    @Bean
    public HateoasRegistry hateoasRegistry() {
	HateoasRegistry hateoasRegistry = new HateoasRegistry();
	return hateoasRegistry;
    }

    @Bean
    public InlineRegistry inlineRegistry() {
	InlineRegistry inlineRegistry = new InlineRegistry();
	return inlineRegistry;
    }

    @Bean
    public IPermissionsCollector permissionsCollector() {
	PermissionsCollector permCollector = new PermissionsCollector();
	return permCollector;
    }

    @Bean
    public RestHandlerInterceptorAdapter restHandlerInterceptorAdapter() {
	// permissionsCollector() returns the singleton, so the interceptor and the
	// PermissionsSerializerAddition below work on the same collector.
	RestHandlerInterceptorAdapter restHndlrAdapter = new RestHandlerInterceptorAdapter(permissionsCollector());
	return restHndlrAdapter;
    }

    /**
     * WebMvcConfigurationSupport uses {@link #addDefaultHttpMessageConverters(List)} if this method is not overridden.
     */
    @Override
    public void configureMessageConverters(List<HttpMessageConverter<?>> messageConverters) {
	// Because this override adds converters, Spring uses exactly this list in this order and tries
	// converters front to back. Byte arrays, strings, resources, XML sources and forms are
	// therefore matched before the JSON converter at the end.
	messageConverters.add(new ByteArrayHttpMessageConverter());

	// Use our own StringHttpMessageConverter that doesn't write an Accept-Charset header.
	StringHttpMessageConverter stringConverter = new StringHttpMessageConverter();
	stringConverter.setWriteAcceptCharset(false);
	messageConverters.add(stringConverter);

	messageConverters.add(new ResourceHttpMessageConverter());
	messageConverters.add(new SourceHttpMessageConverter());

	// Let the XmlAwareFormHttpMessageConverter handle HTTP forms.
	XmlAwareFormHttpMessageConverter bean = new XmlAwareFormHttpMessageConverter();
	messageConverters.add(bean);

	MappingJackson2HttpMessageConverter mappingJackson2HttpMessageConverter = new CustomMappingJackson2HttpMessageConverter();
	// JsonUtil applies the common Jackson settings first. The module registration below then works
	// on the same ObjectMapper the converter uses.
	JsonUtil.configureJacksonJson(mappingJackson2HttpMessageConverter);

	ObjectMapper objectMapper = mappingJackson2HttpMessageConverter.getObjectMapper();
	HateoasPropertyBeanSerializerAddition prop = new HateoasPropertyBeanSerializerAddition(hateoasRegistry());
	InlineBeanSerializerAddition inline = new InlineBeanSerializerAddition(inlineRegistry());
	// Permission data is serialized only when both optional beans were injected. Otherwise the
	// module gets just the HATEOAS property and inline additions.
	if (checker != null && entityTypeRegistry != null) {
	    PermissionsSerializerAddition perm = new PermissionsSerializerAddition(permissionsCollector(), checker, entityTypeRegistry);
	    objectMapper.registerModule(new HateoasModule(perm, prop, inline));
	} else {
	    objectMapper.registerModule(new HateoasModule(prop, inline));
	}

	messageConverters.add(mappingJackson2HttpMessageConverter);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
	// No path patterns are given, so the interceptor applies to every handled request.
	registry.addInterceptor(restHandlerInterceptorAdapter());
    }
}
