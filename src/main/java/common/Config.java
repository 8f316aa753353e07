/*
 * Loads config.properties from the classpath once, when the class is first used, into static
 * settings: the game server list, version numbers, the download URL and an IP set. Other code
 * reads raw keys through getResKey, gets one MySQL data source per database name, picks a union's
 * server subset and checks admin addresses. Every field is filled before any static method can
 * run.
 */
package common;

import common.db.DB;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import loginserver.Server;

import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

public class Config {

	private static Properties props = new Properties();

	private static Map<String, MysqlDataSource> dataSources = new HashMap<String, MysqlDataSource>();

	public static List<Server> servers = new ArrayList<Server>();

	public static int nowVersion;

	public static int loginversion;

	public static String downloadurl;

	public static boolean ipfilter;

	public static Map<String, String> ips = new HashMap<String, String>();

	public static boolean threadRunFlag = true;

	static {
		// Read as UTF-8 so non-ASCII names and remarks load intact; a read failure stops the class
		// from initialising.
		try (Reader reader = new InputStreamReader(Config.class.getResourceAsStream("/config.properties"), "UTF-8")) {
			props.load(reader);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		// For servers = "1, 2" the ids are trimmed and keys such as server.1.name are read; a
		// missing numeric key makes parseInt throw and class loading fails.
		for (String id : getResKey("servers").split(",")) {
			String key = "server." + id.trim() + ".";
			Server s = new Server();
			s.serverId = id.trim();
			s.name = getResKey(key + "name");
			s.ip = getResKey(key + "ip");
			s.ip1 = getResKey(key + "ip1");
			s.line = Integer.parseInt(getResKey(key + "line"));
			s.isNew = Integer.parseInt(getResKey(key + "isNew"));
			s.isRecommend = Integer.parseInt(getResKey(key + "isRecommend"));
			s.remark = getResKey(key + "remark");
			servers.add(s);
		}
		nowVersion = Integer.parseInt(getResKey("nowVersion"));
		loginversion = Integer.parseInt(getResKey("loginversion"));
		downloadurl = getResKey("downloadurl");
		ipfilter = Boolean.parseBoolean(getResKey("ipfilter"));
		for (String ip : getResKey("ips").split(",")) {
			// Used as a set: each trimmed address maps to itself.
			ips.put(ip.trim(), ip.trim());
		}
	}

	public static String getResKey(String key) {
		return props.getProperty(key);
	}

	/**
	 * Synchronized, so the HashMap is never touched by two threads at once and each name gets
	 * exactly one data source, built on first use from its jdbcUrl, user and password keys.
	 */
	public static synchronized DataSource getDataSource(String db) {
		MysqlDataSource ds = dataSources.get(db);
		if (ds == null) {
			ds = new MysqlDataSource();
			ds.setUrl(getResKey(db + ".jdbcUrl"));
			ds.setUser(getResKey(db + ".user"));
			ds.setPassword(getResKey(db + ".password"));
			dataSources.put(db, ds);
		}
		return ds;
	}

	public static Connection getConnection(String db) throws SQLException {
		return getDataSource(db).getConnection();
	}

	/**
	 * The servers named by setting servers.<unionId>, or every server when it is not set.
	 */
	public static List<Server> getServerList(int unionId) {
		// Results follow the setting's order and ids with no server are skipped, so servers.5 =
		// "2,1" gives server 2 then server 1; with no setting the shared list itself is returned.
		String ids = getResKey("servers." + unionId);
		if (ids == null) {
			return servers;
		}
		List<Server> l = new ArrayList<Server>();
		for (String id : ids.split(",")) {
			for (Server s : servers) {
				if (s.serverId.equals(id.trim())) {
					l.add(s);
				}
			}
		}
		return l;
	}

	public static void insertBreakIP(String ip) {
		try {
			DB.dbNoCache.runInsertOrUpdateSQLNoCache("insert into BreakIP(ip) values (?)", ip);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Whether addr is one of setting adminIps, the hosts of the GM tools, the account tools and the
	 * SMS program, the only ones that may use the GM port and /accountGet.
	 */
	public static boolean isAdminIp(String addr) {
		try {
			// Host names are resolved on each call; an entry that cannot be resolved ends the
			// loop, so the result is false even if a later entry would match.
			InetAddress a = InetAddress.getByName(addr);
			for (String ip : getResKey("adminIps").split(",")) {
				if (a.equals(InetAddress.getByName(ip.trim()))) {
					return true;
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static String getRootPath() {
		return System.getProperty("user.dir");
	}
}
