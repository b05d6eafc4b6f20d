/*
 * Opens a PostgreSQL connection, turns off autocommit, then requests each of the four standard
 * JDBC isolation levels in turn and prints the level the connection reports after each request.
 * Any driver or SQL failure is rethrown as a RuntimeException, which ends main without reaching
 * close.
 */
package com.garnorio.licensescanner.play;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class TestTransactionIsolationLevels {

	public static void main(String[] args) {

		System.out.println("Hello");

		Connection conn;
		
		try {
			Class.forName("org.postgresql.Driver");
			String url = "jdbc:postgresql://dbhost.example/spider_db?user=&password=";

			conn = DriverManager.getConnection(url);
			
			System.out.println("setting autocommit to false");
			conn.setAutoCommit(false);

			System.out.println("setting transaction isolation level TRANSACTION_READ_UNCOMMITTED");
			conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_UNCOMMITTED);
			// getTransactionIsolation returns the int constant, so the four prints show 1 for read
			// uncommitted, 2 for read committed, 4 for repeatable read and 8 for serializable; a
			// driver may report a stronger level than requested.
			System.out.println("transaction isolation level is: " + conn.getTransactionIsolation());

			System.out.println("setting transaction isolation level TRANSACTION_READ_COMMITTED");
			conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
			System.out.println("transaction isolation level is: " + conn.getTransactionIsolation());

			System.out.println("setting transaction isolation level TRANSACTION_REPEATABLE_READ");
			conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_REPEATABLE_READ);
			System.out.println("transaction isolation level is: " + conn.getTransactionIsolation());

			System.out.println("setting transaction isolation level TRANSACTION_SERIALIZABLE");
			conn.setTransactionIsolation(java.sql.Connection.TRANSACTION_SERIALIZABLE);
			System.out.println("transaction isolation level is: " + conn.getTransactionIsolation());

			
			conn.close();
			
		} catch ( ClassNotFoundException e ) {
			throw new RuntimeException ( e );
		} catch ( SQLException e ) {
			throw new RuntimeException ( e );
		}
		
	}

}
