/*
 * Runs as a standalone poller: main calls run, which loops forever. Every 5 seconds it reads every
 * row of the InBox table from the database at smsdb.jdbcUrl. For each row it hands Mbno and Msg to
 * a Worker on the shared thread pool. The JDBC driver is loaded once in the static initializer,
 * and the connection is opened through it directly.
 */
package loginserver;

import com.mysql.jdbc.Driver;

import common.Config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BindingService {
	/**
	 * The pool has 5 core threads and at most 20, trims idle extra threads after 300 seconds, and
	 * queues up to 20 tasks. When the pool is full, CallerRunsPolicy runs the Worker on the
	 * polling thread itself, which slows the loop rather than dropping rows.
	 */
	public static ThreadPoolExecutor runThreadPool = new ThreadPoolExecutor(5, 20, 300, TimeUnit.SECONDS, new ArrayBlockingQueue(20),
			new ThreadPoolExecutor.CallerRunsPolicy());
	public static void main(String[] args) {
		new BindingService().run();
	}

	Connection conn = null;

	public void run() {
		try {
			getConn();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		// Errors are printed and the loop goes on. Because the sleep is in finally, even a failed
		// pass waits 5 seconds before the next one.
		while (true) {
			try {
				// A new connection is opened only while conn is null, for example after the first
				// attempt failed.
				if (conn == null) {
					getConn();
				}
				try (PreparedStatement ps = conn.prepareStatement("select * from InBox"); ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						String mbno = rs.getString("Mbno");
						String Msg = rs.getString("Msg");
						Worker w=new Worker(mbno,Msg);
						runThreadPool.execute(w);
					}
				}
			}catch (Exception e) {
			        e.printStackTrace();
			}finally {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 获取数据库连接(测试)
	 */
	private void getConn() throws SQLException
	{
	        Properties info=new Properties();
	        info.put("user", "");
	        info.put("password", "");
		// Connects through the Driver instance directly rather than through DriverManager.
		conn =mysqlDriver.connect(jdbcUrl, info);
	}
	private static String jdbcUrl = Config.getResKey("smsdb.jdbcUrl");
	protected static Driver mysqlDriver = null;

	/**
	 * A failure to load the driver aborts class initialization with a RuntimeException.
	 */
	static
	{
		try
		{
			mysqlDriver = (Driver) Class.forName("com.mysql.jdbc.Driver").newInstance();
		}
		catch (Exception E)
		{
			throw new RuntimeException("Can not load Driver class com.mysql.jdbc.Driver");
		}

	}
}
