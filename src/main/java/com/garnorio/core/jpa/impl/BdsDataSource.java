/*
 * Wraps a Tomcat JDBC pool data source so that each connection returned by either getConnection
 * overload first runs a SET SEARCH_PATH statement naming the default schema given at construction.
 */
package com.garnorio.core.jpa.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.logging.Logger;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.springframework.jdbc.support.JdbcUtils;

public class BdsDataSource extends DataSource {
    private static final String SEARCH_PATH_PREFIX = "SET SEARCH_PATH to ";

    private final String searchString;

    public BdsDataSource(String defaultSchema) {
	searchString = SEARCH_PATH_PREFIX + defaultSchema;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
	// A parent logger is not supported
	throw new SQLFeatureNotSupportedException();
    }

    public Connection getConnection() throws SQLException {
	return getConnection(super.getConnection());
    }

    public Connection getConnection(String username, String password) throws SQLException {
	return getConnection(super.getConnection(username, password));
    }

    private Connection getConnection(Connection connection) throws SQLException {
	Statement stmt = null;
	try {
	    stmt = connection.createStatement();
	    // Runs before the connection is returned, so unqualified names resolve against the default
	    // schema; if it fails, the connection is closed and the SQLException rethrown, so the
	    // caller never receives an unconfigured connection.
	    stmt.execute(searchString);
	} catch (SQLException psqle) {
	    JdbcUtils.closeConnection(connection);
	    throw psqle;
	} finally {
	    // Runs whether or not the statement succeeded; JdbcUtils.closeStatement accepts null,
	    // which is the case when createStatement itself threw.
	    JdbcUtils.closeStatement(stmt);
	}
	return connection;
    }

}
