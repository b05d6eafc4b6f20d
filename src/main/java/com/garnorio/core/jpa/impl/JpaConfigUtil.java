package com.garnorio.core.jpa.impl;

import com.garnorio.core.jpa.customtype.AbstractUuidCustomType;
import com.garnorio.core.jpa.customtype.UuidCustomHsqlType;
import com.garnorio.core.jpa.customtype.UuidCustomPostgresType;
import com.garnorio.core.properties.api.PropertyManager;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Properties;

import javax.persistence.spi.PersistenceProvider;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.hibernate.type.BasicType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.jpa.JpaVendorAdapter;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.util.Assert;

/**
 * Static helpers that build data sources, providers and JPA settings from properties named
 * blackduck.<namespace>.*.
 */
public final class JpaConfigUtil {

    // Static members
    //
    /**
     * Cache for all generated BdsDataSources. See {@link DataSourceKey} for
     * details on how the key identifies a unique data source.
     */
    private static volatile Cache<DataSourceKey, BdsDataSource> bdsDataSourceCache = CacheBuilder.newBuilder()
	    .maximumSize(16).concurrencyLevel(64).build();

    private static final Logger logger = LoggerFactory.getLogger(JpaConfigUtil.class);

    // Constructors
    //
    private JpaConfigUtil() {
    }

    // Business operations
    //

    public static BasicType getDatabaseUuidCustomType(PropertyManager propertyManager, String namespace) {

	// The property must name a Spring Database value; only HSQL and POSTGRESQL give a type, and
	// any other value fails the assert below.
	Database db = propertyManager.getRequiredPropertyValue(
		"blackduck." + namespace + ".hibernate.jpa.database",
		Database.class);

	AbstractUuidCustomType type = null;

	if (db.equals(Database.HSQL)) {
	    type = new UuidCustomHsqlType();
	} else if (db.equals(Database.POSTGRESQL)) {
	    type = new UuidCustomPostgresType();
	}

	Assert.notNull(type,
		"Unable to determine mapping for 'uuid-custom' type given database vendor '" + db + "'");

	return type;
    }

    public static PersistenceProvider getPersistenceProviderWithUuidCustomType(PropertyManager propertyManager,
	    String namespace) {

	return new CustomHibernatePersistence(getDatabaseUuidCustomType(propertyManager, namespace));
    }

    /**
     * Creates the standard bds data source with default connection pool
     * settings.
     * 
     * @param propertyManager
     *            the property manager supplying the settings
     * @param namespace
     *            the namespace of the properties
     * @return the newly created standard data source
     */
    public static DataSource standardDataSource(PropertyManager propertyManager, String namespace) {
	return standardDataSource(propertyManager, namespace, null);
    }

    /**
     * Creates the standard bds data source with default connection pool
     * settings, with the data source URL appended with the url postfix.
     * Data sources are identified by the namespace, the URL and the default
     * schema. A previously cached data source with the same key is closed and
     * replaced by the new one.
     * 
     * @param propertyManager
     *            the property manager supplying the settings
     * @param namespace
     *            the namespace of the properties
     * @param urlPostfix
     *            will be appended to the end of the data source URL, if not null
     * @return the newly created standard data source
     */
    public static BdsDataSource standardDataSource(PropertyManager propertyManager, String namespace,
	    String urlPostfix) {

	// Example: a URL property of jdbc:x/db with postfix test gives jdbc:x/db_test; a null postfix
	// leaves the URL unchanged.
	String url = format(propertyManager, "blackduck.%s.url", namespace)
		+ (urlPostfix == null ? "" : "_" + urlPostfix);

	String defaultSchema = format(propertyManager, "blackduck.%s.hibernate.default_schema", namespace);
	DataSourceKey dataSourceKey = new DataSourceKey(namespace, url, defaultSchema);

	logger.info("Attempting to create new data source [Data source key: {}].", dataSourceKey);

	// Getting the entry and then putting a new one are separate steps, so two callers with the
	// same key at the same time can both create pools.
	BdsDataSource bdsDataSource = bdsDataSourceCache.getIfPresent(dataSourceKey);

	if (bdsDataSource != null) {
	    // The old pool is closed with force, which also closes connections that are still in use,
	    // so anyone holding the old data source loses them.
	    bdsDataSource.close(true);
	    bdsDataSourceCache.invalidate(dataSourceKey);
	}

	/*
	 * Use "blackduck.<namespace>" as a naming convention for all BDS
	 * properties
	 */
	bdsDataSource = new BdsDataSource(defaultSchema);
	bdsDataSource.setDriverClassName(format(propertyManager, "blackduck.%s.driver", namespace));
	bdsDataSource.setUrl(url);
	bdsDataSource.setUsername(format(propertyManager, "blackduck.%s.user", namespace));
	bdsDataSource.setPassword(format(propertyManager, "blackduck.%s.password", namespace));

	bdsDataSource.setJdbcInterceptors(format(propertyManager, "blackduck.%s.pool.jdbc.interceptors", namespace));
	// Typed settings are parsed by the property manager, and a missing or unparsable value fails
	// here.
	bdsDataSource.setInitialSize(format(propertyManager, "blackduck.%s.pool.initial.size", namespace, int.class));
	bdsDataSource.setMaxActive(format(propertyManager, "blackduck.%s.pool.max.active", namespace, int.class));
	bdsDataSource.setMinIdle(format(propertyManager, "blackduck.%s.pool.min.idle", namespace, int.class));
	bdsDataSource.setMaxIdle(format(propertyManager, "blackduck.%s.pool.max.idle", namespace, int.class));
	bdsDataSource
		.setTestOnBorrow(format(propertyManager, "blackduck.%s.pool.test.on.borrow", namespace, boolean.class));
	bdsDataSource.setValidationQuery(format(propertyManager, "blackduck.%s.pool.validation.query", namespace));
	bdsDataSource.setValidationInterval(
		format(propertyManager, "blackduck.%s.pool.validation.interval", namespace, long.class));

	// The new pool replaces the old one under this key, so the next call with the same key will
	// close this pool.
	bdsDataSourceCache.put(dataSourceKey, bdsDataSource);

	long numberOfCachedDataSources = bdsDataSourceCache.size();
	logger.info("Successfully created new data source [Data source key: {} | Number of cached data sources: {}].",
		dataSourceKey, numberOfCachedDataSources);

	return bdsDataSource;
    }

    /**
     * Returns the standard JPA configuration properties, which includes default
     * schema, batch size, and second level cache information, using the
     * supplied namespace.
     *
     * @param propertyManager
     *            the property manager supplying the settings
     * @param namespace
     *            the namespace of the properties
     * @return the standard JPA configuration properties
     */
    public static Properties standardJpaProperties(PropertyManager propertyManager, String namespace) {
	Properties props = new Properties();
	props.put("hibernate.jdbc.batch_size",
		format(propertyManager, "blackduck.%s.hibernate.jdbc.batch_size", namespace));
	props.put("hibernate.cache.use_second_level_cache", "true");
	// The second level cache is always on and always uses the in-memory hashtable provider,
	// whatever the namespace.
	props.put("hibernate.cache.provider_class", "org.hibernate.cache.HashtableCacheProvider");
	props.put("hibernate.default_schema",
		format(propertyManager, "blackduck.%s.hibernate.default_schema", namespace));
	props.put("org.hibernate.envers.store_data_at_delete", "true");
	// Validation mode none stops the provider from running bean validation on entities.
	props.put("javax.persistence.validation.mode", "none");

	return props;
    }

    /**
     * Constructs a {@link org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter}
     * using the provided namespace for configuration of database vendor and showing SQL.
     * 
     * @param propertyManager
     *            the property manager supplying the settings
     * @param namespace
     *            the namespace of the properties
     * @return the configured JPA vendor adapter
     */
    public static JpaVendorAdapter standardJpaVendorAdapter(PropertyManager propertyManager, String namespace) {
	HibernateJpaVendorAdapter vendor = new HibernateJpaVendorAdapter();

	Database db = propertyManager.getRequiredPropertyValue(
		"blackduck." + namespace + ".hibernate.jpa.database",
		Database.class);
	vendor.setDatabase(db);

	// A missing showSql property is read as false, unlike the other settings, which are all
	// required.
	boolean isShowingSql = propertyManager.getBooleanPropertyValue("blackduck." + namespace + ".hibernate.showSql",
		false);

	vendor.setShowSql(isShowingSql);

	return vendor;
    }

    /**
     * Gets a required namespace property using the provided format string.
     * 
     * @param propertyManager
     *            the property manager supplying the property
     * @param key
     *            the string using "%s" as a place holder for the namespace
     * @param namespace
     *            the namespace of the property
     * @return the property value
     */
    private static String format(PropertyManager propertyManager, String key, String namespace) {
	// Example: "blackduck.%s.user" with namespace hub gives blackduck.hub.user.
	String propertyName = String.format(key, namespace);
	return propertyManager.getRequiredPropertyValue(propertyName);
    }

    /**
     * Gets a required namespace property, with the expected return value of
     * type T, using the provided format string.
     * 
     * @param propertyManager
     *            the property manager supplying the property
     * @param key
     *            the string using "%s" as a place holder for the namespace
     * @param namespace
     *            the namespace of the property
     * @param targetType
     *            the type of the property value
     * @return the property value
     */
    private static <T> T format(PropertyManager propertyManager, String key, String namespace, Class<T> targetType) {
	String propertyName = String.format(key, namespace);
	return propertyManager.getRequiredPropertyValue(propertyName, targetType);
    }

}
