/*
 * Shows that casting a long to int keeps only its low 32 bits, then reads one file_number from a
 * PostgreSQL table over JDBC and prints it.
 */
package com.garnorio.licensescanner.play;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class TestIntLong {

	public static void main(String[] args) {

		// cast long down to int
		long longFoo = 2345678901234567890L;
		int intFoo = (int) longFoo;
		// oops
		System.out.println ("longFoo: "+longFoo+"; intFoo: "+intFoo);
		
		// intFoo is not reassigned here, so each print pairs the new long with the int cast
		// earlier.
		longFoo = -2147482649L;
		// oops
		System.out.println ("longFoo: "+longFoo+"; intFoo: "+intFoo);
		
		longFoo = Integer.MAX_VALUE + 1L;
		// oops
		System.out.println ("longFoo: "+longFoo+"; intFoo: "+intFoo);
		
		// Integer.MAX_VALUE + 1L is 2147483648, whose low 32 bits give exactly this value, so this
		// shows what casting it would produce.
		intFoo = Integer.MIN_VALUE;
		System.out.println ("longFoo: "+longFoo+"; intFoo: "+intFoo);
		
		
		
		
		try {
			// Loads the driver class; if it is missing, ClassNotFoundException is printed and no
			// query runs.
			Class.forName("org.postgresql.Driver");
			String url = "jdbc:postgresql://dbhost.example:9999/spider_db";

			Properties props = new Properties();
			props.setProperty("user","");
			props.setProperty("password","");
			// The connection, statement and result set are closed when this block ends.
			try (Connection conn = DriverManager.getConnection(url, props);

			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select file_number from file limit 1")) {

			while (rs.next()) {
				System.out.print("file_number: "); 
				System.out.println (rs.getInt (1));
			}
			rs.close();
			st.close();
			}
		}catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} 
		
		
	}

}
