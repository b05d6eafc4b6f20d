/*
 * Reports on every Tomcat JDBC pool DataSource bean in the Spring bean factory as plain text
 * lines. Each public call looks the beans up again and wraps each one in a DbData holder whose
 * DbStateDao queries the server version as soon as it is built, so every call reaches every
 * database. getDebugContent joins pool settings with PostgreSQL state tables, and getCurrentData
 * keeps only running queries and locks. getDataDirectories pairs each bean name with its data
 * directory for DebugGateway's disk-space report.
 */
package com.garnorio.core.debug;

import com.garnorio.core.util.KeyValue;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class DataSourceDebugData extends AbstractDebugData {

	private final ConfigurableListableBeanFactory beanFactory;

	/**
	 * Bundle of one bean name, its pool, and a JdbcTemplate and DbStateDao over that pool; it is
	 * built fresh on each call and not kept.
	 */
	private static final class DbData {
		private final String name;
		private final DataSource dataSource;
		private final JdbcTemplate jdbc;
		private final DbStateDao dao;

		/**
		 * Creating the DbStateDao runs a version query at once, so a source that cannot answer
		 * makes this constructor throw.
		 */
		private DbData(String name, DataSource dataSource) {
			this.name = name;
			this.dataSource = dataSource;
			this.jdbc = new JdbcTemplate(dataSource);
			this.dao = new DbStateDao(jdbc);
		}

		public String getName() {
			return name;
		}

		public DataSource getDataSource() {
			return dataSource;
		}

		public JdbcTemplate getJdbc() {
			return jdbc;
		}

		public DbStateDao getDao() {
			return dao;
		}

	}

	public DataSourceDebugData(ConfigurableListableBeanFactory beanFactory) {
		super("db", "Data Sources", "information on data sources");
		this.beanFactory = beanFactory;
	}

	/**
	 * Wraps each bean, keyed by bean name, in a new DbData; an exception from any one source ends
	 * the call, whereas getDataDirectories catches it per source.
	 */
	private List<DbData> initDbData() {
		List<DbData> dbDataList = Lists.newArrayList();
		// getBeansOfType also matches subclasses of the Tomcat pool class and returns them keyed
		// by bean name.
		Map<String, DataSource> dataSourceMap = beanFactory.getBeansOfType(DataSource.class);
		for (Map.Entry<String, DataSource> entry : dataSourceMap.entrySet()) {
			String dataSourceName = entry.getKey();
			DataSource dataSource = entry.getValue();
			dbDataList.add(new DbData(dataSourceName, dataSource));
		}
		return dbDataList;
	}

	/**
	 * For each source in turn: a blank line and title, the pool property table, then server
	 * version, running queries, locks, tables past the freeze age, non-default settings and the
	 * 100 largest tables. Each section follows a blank line, and all but the version sit under a
	 * heading.
	 */
	@Override
	public List<String> getDebugContent() {
		List<DbData> dbDataList = initDbData();

		List<String> debugContentList = Lists.newArrayList();
		for (DbData dbData : dbDataList) {
			debugContentList.add("");
			SimpleTitleFormatter.addTitle(debugContentList, "DataSource: " + dbData.getName());
			debugContentList.addAll(getDataSourceListing(dbData.getDataSource()));
			debugContentList.add("");
			DbStateDao dbStateDao = dbData.getDao();
			debugContentList.addAll(dbStateDao.getDbVersion());
			debugContentList.add("");
			debugContentList.add("Current Queries");
			debugContentList.addAll(dbStateDao.getCurrentQueries());
			debugContentList.add("");
			debugContentList.add("Current Locks");
			debugContentList.addAll(dbStateDao.getCurrentLocks());
			debugContentList.add("");
			debugContentList.add("Tables in need of Vacuuming");
			debugContentList.addAll(dbStateDao.getTablesInNeedOfVacuuming());
			debugContentList.add("");
			debugContentList.add("Postgres Settings");
			debugContentList.addAll(dbStateDao.getPgSettings());
			debugContentList.add("");
			// The 100 here mirrors the limit in DbStateDao.getTableSizes, so changing one means
			// changing the other.
			debugContentList.add("Table Sizes (100 biggest sorted by size)");
			debugContentList.addAll(dbStateDao.getTableSizes());
		}
		return debugContentList;
	}

	/**
	 * Cut-down view for the status page: one overall title, then per source only running queries
	 * and locks, with no pool table.
	 */
	public List<String> getCurrentData() {
		List<DbData> dbDataList = initDbData();

		List<String> currentDataList = Lists.newArrayList();
		SimpleTitleFormatter.addTitle(currentDataList, "Data Sources");
		for (DbData dbData : dbDataList) {
			currentDataList.add("");
			SimpleTitleFormatter.addTitle(currentDataList, "DataSource: " + dbData.getName());
			currentDataList.add("");
			currentDataList.add("Current Queries");
			DbStateDao dbStateDao = dbData.getDao();
			currentDataList.addAll(dbStateDao.getCurrentQueries());
			currentDataList.add("");
			currentDataList.add("Current Locks");
			currentDataList.addAll(dbStateDao.getCurrentLocks());
		}
		return currentDataList;
	}

	public List<KeyValue<String, String>> getDataDirectories() {
		Map<String, DataSource> dataSourceMap = beanFactory.getBeansOfType(DataSource.class);

		List<KeyValue<String, String>> dataDirectoriesList = Lists.newArrayList();
		for (Map.Entry<String, DataSource> entry : dataSourceMap.entrySet()) {
			String dataSourceName = entry.getKey();
			// Both the version query in the DbData constructor and the directory query can throw,
			// and each source is tried on its own.
			try {
				DbData dbData = new DbData(dataSourceName, entry.getValue());
				dataDirectoriesList.add(new KeyValue<String, String>("db data dir " + dataSourceName, dbData.getDao().getDataDirectory()));
			} catch (RuntimeException e) {
				// A failed source stays in the list with a null directory, so there is one entry
				// per DataSource bean, keyed 'db data dir ' plus its name.
				dataDirectoriesList.add(new KeyValue<String, String>("db data dir " + dataSourceName, null));
			}
		}
		return dataDirectoriesList;
	}

	/**
	 * Each add overload appends one two-element row of property name and value; this one stores a
	 * boxed Boolean as given, null included.
	 */
	private void add(List<Object[]> rawData, String property, Boolean value) {
		rawData.add(new Object[] { property, value });
	}

	private void add(List<Object[]> rawData, String property, boolean value) {
		add(rawData, property, Boolean.valueOf(value));
	}

	private void add(List<Object[]> rawData, String property, int value) {
		rawData.add(new Object[] { property, Integer.valueOf(value) });
	}

	private void add(List<Object[]> rawData, String property, long value) {
		rawData.add(new Object[] { property, Long.valueOf(value) });
	}

	private void add(List<Object[]> rawData, String property, String value) {
		rawData.add(new Object[] { property, value });
	}

	/**
	 * Builds the Property/Value table for one pool in a fixed row order. The starred NumActive and
	 * NumIdle rows are connection counts at call time; the others read configured settings.
	 */
	private List<String> getDataSourceListing(DataSource dataSource) {
		List<Object[]> rawData = new ArrayList<Object[]>();
		add(rawData, "DriverClassName", dataSource.getDriverClassName());
		add(rawData, "Url", dataSource.getUrl());
		add(rawData, "JdbcInterceptors", dataSource.getJdbcInterceptors());
		add(rawData, "* NumActive", dataSource.getNumActive());
		add(rawData, "* NumIdle", dataSource.getNumIdle());
		add(rawData, "NumTestsPerEvictionRun", dataSource.getNumTestsPerEvictionRun());
		add(rawData, "InitialSize", dataSource.getInitialSize());
		add(rawData, "MinIdle", dataSource.getMinIdle());
		add(rawData, "MaxIdle", dataSource.getMaxIdle());
		add(rawData, "MaxActive", dataSource.getMaxActive());
		add(rawData, "MaxAge", dataSource.getMaxAge());
		add(rawData, "MaxWait", dataSource.getMaxWait());
		add(rawData, "MinEvictableIdleTimeMillis", dataSource.getMinEvictableIdleTimeMillis());
		add(rawData, "TimeBetweenEvictionRunsMillis", dataSource.getTimeBetweenEvictionRunsMillis());
		add(rawData, "DefaultAutoCommit", dataSource.getDefaultAutoCommit());
		add(rawData, "DefaultCatalog", dataSource.getDefaultCatalog());
		add(rawData, "DefaultReadOnly", dataSource.getDefaultReadOnly());
		add(rawData, "DefaultTransactionIsolation", dataSource.getDefaultTransactionIsolation());
		add(rawData, "RemoveAbandoned", dataSource.isRemoveAbandoned());
		add(rawData, "RemoveAbandonedTimeout", dataSource.getRemoveAbandonedTimeout());
		add(rawData, "TestOnBorrow", dataSource.isTestOnBorrow());
		add(rawData, "TestOnConnect", dataSource.isTestOnConnect());
		add(rawData, "TestOnReturn", dataSource.isTestOnReturn());
		add(rawData, "TestWhileIdle", dataSource.isTestWhileIdle());
		add(rawData, "ValidationQuery", dataSource.getValidationQuery());
		add(rawData, "ValidationInterval", dataSource.getValidationInterval());

		String[] headers = { "Property", "Value" };
		List<String> formattedRows = SimpleTableFormatter.formatRows(headers, rawData);
		return formattedRows;
	}
}
