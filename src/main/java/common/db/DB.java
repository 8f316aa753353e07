/*
 * Builds, at class load, two shared handles to the skyaccount data source, db with caching set by
 * the dbcache key and dbNoCache without, both sharing one QueryRunner.
 */
package common.db;

import common.Config;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;

public class DB extends _DbBase{
	private static QueryRunner runner = null;
	private static DataSource  ds = null;
	public static _DbBase db = null;
	public static _DbBase dbNoCache = null;
	private static final String dbName = "skyaccount";
	
	static{
		ds = Config.getDataSource(dbName);
		runner = new QueryRunner(ds);
		// Boolean.valueOf yields true only for "true", ignoring case, so a missing or other value
		// disables caching.
		db = new DB(Boolean.valueOf(Config.getResKey("dbcache")));
		db.setRunner();
		dbNoCache= new DB(false);
		dbNoCache.setRunner();
	}
	
	private DB(boolean encache) {
		super(encache);
	}

	@Override
	protected Connection getConnection() throws SQLException {
		return Config.getConnection(dbName);
	}

	@Override
	protected void setRunner(){
		super.runner = runner;
	}
}
