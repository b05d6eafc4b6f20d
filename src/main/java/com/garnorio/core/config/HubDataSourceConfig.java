/*
 * Sets up the BDSHub JPA stack: a DataSource from DatabaseBuilder, a persistence unit manager that
 * merges persistence-bdshub.xml files, an entity manager factory and a JPA transaction manager.
 * Every piece uses the same property namespace and the same DataSource bean. Calls between @Bean
 * methods go through Spring's proxy, so each call returns the container's single instance.
 */
package com.garnorio.core.config;

import com.garnorio.core.db.IDatabaseBuilder;
import com.garnorio.core.db.impl.DatabaseBuilder;
import com.garnorio.core.jpa.impl.BdsHubPersistenceContext;
import com.garnorio.core.jpa.impl.JpaConfigUtil;
import com.garnorio.core.properties.api.PropertyManager;

import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.support.MergingPersistenceUnitManager;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.JpaVendorAdapter;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.persistenceunit.DefaultPersistenceUnitManager;
import org.springframework.orm.jpa.persistenceunit.PersistenceUnitPostProcessor;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableAspectJAutoProxy
// lowering the default value of the 'order' makes this interceptors take priority over any other advice.
@EnableTransactionManagement(order = 51)
public class HubDataSourceConfig {

    /**
     * Equals the bdsHubTransactionManager bean method name, which Spring uses as the bean name, so
     * code can select this transaction manager through this constant.
     */
    public static final String TX_MGR = "bdsHubTransactionManager";

    /**
     * Passed together with propertyManager to DatabaseBuilder and to each JpaConfigUtil helper, so
     * all of them share one namespace.
     */
    private static final String DB_NAMESPACE = "hub.db";

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private PersistenceUnitPostProcessor bdsHubPersistenceUnitPostProcessor;

    public HubDataSourceConfig() {
        ConfigUtil.logConfig(this);
    }

    @Bean
    public DataSource bdsHubDataSource() {
        DataSource dataSource = databaseBuilder().build();
        return dataSource;
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean bdsHubEntityManagerFactoryBean() {
        LocalContainerEntityManagerFactoryBean bean = new LocalContainerEntityManagerFactoryBean();
        bean.setPersistenceProvider(JpaConfigUtil.getPersistenceProviderWithUuidCustomType(propertyManager, DB_NAMESPACE));
        bean.setDataSource(bdsHubDataSource());
        bean.setPersistenceUnitName("BDSHub");
        bean.setPersistenceUnitManager(bdsHubPersistenceUnitManager());
        Properties props = JpaConfigUtil.standardJpaProperties(propertyManager, DB_NAMESPACE);
        bean.setJpaProperties(props);

        JpaVendorAdapter vendor = JpaConfigUtil.standardJpaVendorAdapter(propertyManager, DB_NAMESPACE);
        bean.setJpaVendorAdapter(vendor);
        bean.getObject();
        return bean;
    }

    @Bean
    public DefaultPersistenceUnitManager bdsHubPersistenceUnitManager() {
        DefaultPersistenceUnitManager bean = new MergingPersistenceUnitManager();
        // The classpath*: prefix searches every classpath root, so each persistence-bdshub.xml on
        // the classpath is found. The merging manager then combines units that have the same name.
        bean.setPersistenceXmlLocations(new String[] { "classpath*:META-INF/persistence-bdshub.xml" });
        bean.setPersistenceUnitPostProcessors(new PersistenceUnitPostProcessor[] { bdsHubPersistenceUnitPostProcessor });
        // This is the same DataSource bean that the entity manager factory gets, because the inner
        // call returns the container's instance.
        bean.setDefaultDataSource(bdsHubDataSource());
        return bean;
    }

    @Bean
    public PlatformTransactionManager bdsHubTransactionManager() {
        // Calling the @Bean method returns the container-managed factory bean, already
        // initialized, so getObject yields its EntityManagerFactory.
        JpaTransactionManager txMgr = new JpaTransactionManager(bdsHubEntityManagerFactoryBean().getObject());
        return txMgr;
    }

    @Bean
    public IDatabaseBuilder databaseBuilder() {
        return new DatabaseBuilder(propertyManager, DB_NAMESPACE);
    }

    @Bean
    @Primary
    public BdsHubPersistenceContext bdsHubPersistenceContext() {
        return new BdsHubPersistenceContext();
    }
}
