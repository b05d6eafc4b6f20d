/*
 * Runs PostgreSQL catalogue and statistics queries over one JdbcTemplate and returns most results
 * as text table lines via SimpleTableFormatter. The constructor fetches the server version number
 * once, and getCurrentQueries and getCurrentLocks branch on it to select columns that version has.
 * Multi-row queries share getMultiColumnFormattedRows and ArrayRowMapper; getDataDirectory alone
 * returns a bare string.
 */
package com.garnorio.core.debug;

import com.google.common.collect.ImmutableList;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;

public class DbStateDao {

	private final JdbcTemplate jdbc;
	/**
	 * Fixed at construction; e.g. 90603 for server 9.6.3, per the format described on
	 * getPgVersion.
	 */
	private final int pgVersion;

	/**
	 * The version query runs here, so building a DAO needs a working connection.
	 */
	public DbStateDao(JdbcTemplate jdbc) {
		this.jdbc = jdbc;
		this.pgVersion = getPgVersion();
	}

	/**
	 * PostgreSQL server version number is an integer in the format major *
	 * 10000 + minor * 100 + revision.
	 * 
	 * @return current_setting('server_version_num')
	 */
	private int getPgVersion() {
		String query = "select current_setting('server_version_num')";
		// The setting arrives as text; String.valueOf then Integer.valueOf turn e.g. "90603" into
		// 90603, and non-numeric text throws NumberFormatException.
		Object o = jdbc.queryForObject(query, Object.class);
		return Integer.valueOf(String.valueOf(o));
	}

	public List<String> getDbVersion() {
		String[] headers = { "version" };

		String query = "select version()";
		String version = jdbc.queryForObject(query, String.class);
		List<Object[]> list = ImmutableList.of(new Object[] { version });
		List<String> formattedRows = SimpleTableFormatter.formatRows(headers, list);
		return formattedRows;
	}

	public List<String> getCurrentQueries() {
		String query;
		String[] headers;
		// A server at 90105 takes this branch with procpid and current_query; 90200 and above use
		// pid and query.
		if (pgVersion < 90200) {
			// Drops rows marked '<IDLE>' and this connection itself via pg_backend_pid(); the
			// casts turn oid and inet columns into bigint and text.
			query = "select cast(datid as bigint), datname, procpid, cast(usesysid as bigint), usename, waiting, query_start, backend_start, cast(client_addr as text), client_port, current_query from pg_stat_activity where current_query <> '<IDLE>' and procpid <> pg_backend_pid()";
			headers = new String[] { "datid", "datname", "procpid", "usesysid", "usename", "waiting", "query_start", "backend_start",
					"client_addr", "client_port", "current_query" };
		} else {
			query = "select cast(datid as bigint), datname, pid, cast(usesysid as bigint), usename, waiting, query_start, backend_start, cast(client_addr as text), client_port, query from pg_stat_activity where query <> '<IDLE>' and pid <> pg_backend_pid()";
			headers = new String[] { "datid", "datname", "pid", "usesysid", "usename", "waiting", "query_start", "backend_start",
					"client_addr", "client_port", "query" };
		}
		return getMultiColumnFormattedRows(query, headers);
	}

	public List<String> getCurrentLocks() {
		String query;
		String[] headers;
		// Below 80300 the 13-column query lacks virtualxid and virtualtransaction and converts
		// transaction ids to bigint via xidout and int8in; otherwise 14 columns are selected, with
		// ids cast to text.
		if (pgVersion < 80300) {
			query = "select locktype, cast(database as bigint), cast(relation as bigint), page, tuple, int8in(xidout(transactionid)), cast(classid as bigint), cast(objid as bigint), objsubid, int8in(xidout(transaction)), pid, mode, granted from pg_locks where pid <> pg_backend_pid()";
			headers = new String[] { "locktype", "database", "relation", "page", "tuple", "transactionid", "classid", "objid", "objsubid",
					"transaction", "pid", "mode", "granted" };
		} else {
			query = "select locktype, cast(database as bigint), cast(relation as bigint), page, tuple, virtualxid, cast(transactionid as text), cast(classid as bigint), cast(objid as bigint), objsubid, cast(virtualtransaction as text), pid, mode, granted from pg_locks where pid <> pg_backend_pid()";
			headers = new String[] { "locktype", "database", "relation", "page", "tuple", "virtualxid", "transactionid", "classid", "objid",
					"objsubid", "virtualtransaction", "pid", "mode", "granted" };
		}
		return getMultiColumnFormattedRows(query, headers);
	}

	public List<String> getTablesInNeedOfVacuuming() {
		// Ordinary tables (relkind 'r') whose relfrozenxid age exceeds autovacuum_freeze_max_age,
		// oldest first.
		String query = "select nspname, relname, age(relfrozenxid) from pg_class c join pg_namespace n on c.relnamespace = n.oid where relkind = 'r' and age(relfrozenxid) > ((select cast(setting as integer) from pg_settings where name = 'autovacuum_freeze_max_age')) order by age(relfrozenxid) desc";
		String[] headers = new String[] { "nspname", "relname", "age" };
		return getMultiColumnFormattedRows(query, headers);
	}

	public List<String> getTableSizes() {
		// Total size includes indexes and TOAST data, table size the main relation only; both come
		// as pretty text and raw bytes, and only the 100 largest by total are kept.
		String query = "SELECT n.nspname AS schemaname, c.relname AS tablename, \n" +
				"    pg_size_pretty(pg_total_relation_size(c.oid)) as total_tbl_size_pretty, \n" +
				"    pg_size_pretty(pg_relation_size(c.oid)) as tbl_size_pretty, \n" +
				"    pg_total_relation_size(c.oid) as total_tbl_size, \n" +
				"    pg_relation_size(c.oid) as tbl_size\n" +
				"   FROM pg_class c\n" +
				"   LEFT JOIN pg_namespace n ON n.oid = c.relnamespace\n" +
				"   LEFT JOIN pg_tablespace t ON t.oid = c.reltablespace\n" +
				"WHERE c.relkind = 'r' order by pg_total_relation_size(c.oid) desc limit 100;";
		String[] headers = new String[] { "schemaname", "tablename", "total_tbl_size_pretty", "tbl_size_pretty", "total_tbl_size", "tbl_size" };
		return getMultiColumnFormattedRows(query, headers);
	}

	public List<String> getPgSettings() {
		// Only non-default settings, sorted by lower-cased name.
		String query = "select name, setting, unit, source from pg_settings where source <> 'default' order by lower(name)";
		String[] headers = new String[] { "name", "setting", "unit", "source" };
		return getMultiColumnFormattedRows(query, headers);
	}

	public String getDataDirectory() {
		String query = "select setting from pg_settings where name = 'data_directory'";
		// queryForObject needs exactly one row; otherwise Spring throws, which getDataDirectories
		// catches.
		String result = jdbc.queryForObject(query, String.class);
		return String.valueOf(result);
	}

	private List<String> getMultiColumnFormattedRows(String query, String[] headers) {
		List<Object[]> rawData = jdbc.query(query, new ArrayRowMapper());
		List<String> formattedRows = SimpleTableFormatter.formatRows(headers, rawData);
		return formattedRows;
	}

	/**
	 * A Spring {@link org.springframework.jdbc.core.RowMapper row mapper} that
	 * maps all result set columns into an Object array. The mapped array is
	 * returned as a result of the query.
	 * 
	 */
	public static class ArrayRowMapper implements RowMapper<Object[]> {

		/**
		 * Sizes each array by the row's column count, so one mapper serves every query here
		 * whatever its select list.
		 */
		@Override
		public Object[] mapRow(ResultSet rs, int rowNum) throws SQLException {
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			Object[] array = new Object[columnCount];

			// JDBC column indexes start with 1
			for (int index = 1; index <= columnCount; index++) {
				Object obj = JdbcUtils.getResultSetValue(rs, index);
				array[index - 1] = obj;
			}

			return array;
		}
	}
}
