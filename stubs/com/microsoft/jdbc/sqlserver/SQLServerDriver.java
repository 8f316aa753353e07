package com.microsoft.jdbc.sqlserver;

import java.sql.SQLException;

/**
 * Stand-in, not part of the program: the SMS gateway's SQL Server driver, which SmsDAO loads by
 * name. Here it is MySQL's driver, so setting smsdb.jdbcUrl reaches the gateway's tables in
 * MariaDB.
 */
public class SQLServerDriver extends com.mysql.jdbc.Driver {

	public SQLServerDriver() throws SQLException {
		super();
	}
}
