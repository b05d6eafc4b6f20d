/*
 * Creates a DataSource for one property namespace by passing the PropertyManager and namespace
 * given at construction to JpaConfigUtil.standardDataSource. Nothing is cached here, so each build
 * call delegates again.
 */
package com.garnorio.core.db.impl;

import com.garnorio.core.db.IDatabaseBuilder;
import com.garnorio.core.jpa.impl.JpaConfigUtil;
import com.garnorio.core.properties.api.PropertyManager;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Manages database initialization.
 *
 *
 */
public class DatabaseBuilder implements IDatabaseBuilder {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final PropertyManager propertyManager;

    private final String namespace;

    public DatabaseBuilder(PropertyManager propertyManager, String namespace) {
        logger.debug("DatabaseBuilder({})", namespace);
        this.propertyManager = propertyManager;
        this.namespace = namespace;
    }

    @Override
    public DataSource build() {
        // The constructor accepts a null PropertyManager; it is rejected only here, with
        // IllegalArgumentException.
        Assert.notNull(propertyManager);
        logger.info("DatabaseBuilder.build({})...", namespace);
        return JpaConfigUtil.standardDataSource(propertyManager, namespace);
    }

}
