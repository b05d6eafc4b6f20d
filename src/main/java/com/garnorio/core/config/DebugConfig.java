/*
 * Assembles one DebugGateway bean and registers debug data providers on it, using the injected
 * PropertyManager and bean factory. The property provider is built first because the system
 * provider wraps it. The system and data source providers are passed to the gateway's constructor
 * and are also registered like the others.
 */
package com.garnorio.core.config;

import com.garnorio.core.debug.AppContextDebugData;
import com.garnorio.core.debug.DataSourceDebugData;
import com.garnorio.core.debug.DebugGateway;
import com.garnorio.core.debug.EhCacheStatisticsDebugData;
import com.garnorio.core.debug.ManifestDebugData;
import com.garnorio.core.debug.PropertyDebugData;
import com.garnorio.core.debug.RestMappingDebugData;
import com.garnorio.core.debug.SystemDebugData;
import com.garnorio.core.properties.api.PropertyManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DebugConfig {

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private ConfigurableListableBeanFactory beanFactory;

    @Bean
    public DebugGateway debugGateway() {
        PropertyDebugData propertyDebugData = new PropertyDebugData(propertyManager);
        // Takes the property provider built just above, so these two statements must keep this
        // order.
        SystemDebugData systemDebugData = new SystemDebugData(propertyDebugData);
        DataSourceDebugData dataSourceDebugData = new DataSourceDebugData(beanFactory);
        DebugGateway debugGateway = new DebugGateway(systemDebugData, dataSourceDebugData);
        debugGateway.register(systemDebugData);
        debugGateway.register(propertyDebugData);
        debugGateway.register(dataSourceDebugData);
        debugGateway.register(new EhCacheStatisticsDebugData());
        debugGateway.register(new AppContextDebugData(beanFactory));
        debugGateway.register(new ManifestDebugData());
        // In a @Configuration class this call goes through Spring's proxy, so the instance
        // registered here is the container's RestMappingDebugData bean rather than a second copy.
        debugGateway.register(restMappingDebugData());
        return debugGateway;
    }

    @Bean
    public RestMappingDebugData restMappingDebugData() {
        return new RestMappingDebugData();
    }
}
