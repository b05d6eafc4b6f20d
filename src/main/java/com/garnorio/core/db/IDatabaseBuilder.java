package com.garnorio.core.db;

import javax.sql.DataSource;

/**
 * API for establishing datasource connections.
 *
 *
 */
public interface IDatabaseBuilder {

    /**
     * Constructs a datasource.
     */
    DataSource build();

}
