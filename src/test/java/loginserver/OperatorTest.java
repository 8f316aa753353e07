/*
 * Plays the game servers and operator tools against a running LoginServer. It covers role counts
 * pushed on the admin port, online counts from the servers and from the HTTP admin path,
 * UserService calls over the GM socket with Java serialization, and CreateAccount's bulk SQL
 * output. Results are read back through fresh logins and the server lists they return. The entry
 * and gm helpers are shared by the tests.
 */
package loginserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import common.Config;
import common.db.DB;
import common.utils.CreateAccount;
import common.utils.DateUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** The game-server and operator side: role counts, online counts, the GM socket and CreateAccount. */
public class OperatorTest {

	private static int port(String key) {
		return Integer.parseInt(Config.getResKey(key));
	}

	/** The status and role count a fresh login shows the account for one server. */
	private static int[] entry(String name, int serverId) throws Exception {
		try (GameClient c = new GameClient()) {
			c.login(name, "pw", "0");
			// get returns null when serverId is not in the list, so a missing server fails here
			// with a NullPointerException.
			GameClient.Entry e = c.serverList().get(serverId);
			return new int[] { e.status, e.count };
		}
	}

	/** Calls a UserService method on the GM socket, as GM tools do. */
	private static Object gm(String method, Object... typesAndValues) throws Exception {
		try (Socket s = new Socket("localhost", port("gmPort"))) {
			return call(s, "loginserver.UserService", method, typesAndValues);
		}
	}

	private static Object call(Socket s, String className, String method, Object... typesAndValues) throws Exception {
		// The output stream is flushed before the input stream is built, because the
		// ObjectInputStream constructor blocks until the other side's stream header arrives; if
		// both ends built their input first, they would deadlock.
		ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
		out.flush();
		ObjectInputStream in = new ObjectInputStream(s.getInputStream());
		// Request layout: class name, method name, one byte with the parameter count, then type
		// and value objects in turn.
		out.writeUTF(className);
		out.writeUTF(method);
		// The array holds type and value pairs, so half its length is the count; write keeps only
		// the low byte.
		out.write(typesAndValues.length / 2);
		for (Object o : typesAndValues) {
			out.writeObject(o);
		}
		out.flush();
		return in.readObject();
	}

	/** The GM socket closes s with no answer to the call. */
	private static void refused(Socket s, String className, String method, Object... typesAndValues) throws Exception {
		// The socket is closed either way; fail throws AssertionError, which the IOException catch
		// does not swallow.
		try (s) {
			call(s, className, method, typesAndValues);
			fail(className + "." + method + " answered");
		} catch (IOException closed) {
		}
	}

	@Test
	public void roleCountsFromTheAdminPortAreStoredAndShownInTheServerList() throws Exception {
		String name = "r" + System.nanoTime();
		int id = GameClient.register(name, "pw");
		try (Socket admin = new Socket("localhost", port("adminPort"))) {
			DataOutputStream out = new DataOutputStream(admin.getOutputStream());
			for (int size : new int[] { 3, 5 }) {
				// A hand-built admin frame: length 8 in two bytes, then op 12, the short 2, the
				// login id and the count as one byte. The count shows on server 2 while server 1
				// stays 0.
				out.write(new byte[] { 0, 8, 12 });
				out.writeShort(2);
				out.writeInt(id);
				out.write(size);
				// Logs in again every 100 ms for up to five seconds until server 2 shows the
				// count.
				for (long end = System.currentTimeMillis() + 5000; entry(name, 2)[1] != size;) {
					if (System.currentTimeMillis() > end) {
						fail("role count " + size + " not shown");
					}
					Thread.sleep(100);
				}
			}
		}
		// Server 1 never got a count, so it shows 0.
		assertEquals(0, entry(name, 1)[1]);
	}

	@Test
	public void onlineCountsFromTheServersAndFromPushesGiveEachServerItsStatus() throws Exception {
		String name = "o" + System.nanoTime();
		GameClient.register(name, "pw");
		// Waits until server 2 has reported; the loop treats a negative count as no report yet.
		while (OnlineServer.getServerOnline("2") < 0) {
			Thread.sleep(100);
		}
		assertEquals(1, entry(name, 1)[0]);
		assertEquals(2, entry(name, 2)[0]);
		assertEquals(4, entry(name, 3)[0]);
		// The HTTP path carries the server id and count after '&' rather than in a query.
		String admin = "http://localhost:" + port("httpPort") + "/admin/online&";
		// Pushing 700 for server 1 moves it to status 3, and -1 for server 2 gives status 0.
		new URL(admin + "1&700").openStream().close();
		new URL(admin + "2&-1").openStream().close();
		assertEquals(3, entry(name, 1)[0]);
		assertEquals(0, entry(name, 2)[0]);
	}

	@Test
	public void gmSocketSealsAndRecoversAccountsAndCountsRegistrations() throws Exception {
		String name = "g" + System.nanoTime();
		String today = DateUtils.getNowDate2();
		GameClient.start();
		// getRegNum counts registrations between two datetime strings; comparing with the earlier
		// count keeps the check independent of other rows.
		int before = (Integer) gm("getRegNum", String.class, today + " 00:00:00", String.class, today + " 23:59:59");
		int id = GameClient.register(name, "pw");
		assertEquals(before + 1, gm("getRegNum", String.class, today + " 00:00:00", String.class, today + " 23:59:59"));

		// State 2 makes the next login fail until recoverState resets it.
		assertEquals(1, gm("changeState", String.class, String.valueOf(id), String.class, "2"));
		try (GameClient c = new GameClient()) {
			c.login(name, "pw", "0");
			c.loginFail();
		}
		assertEquals(1, gm("recoverState", String.class, String.valueOf(id)));
		// entry fails unless a server list comes back, so this shows the account logs in again.
		entry(name, 1);
		assertEquals(1, gm("midSaveAnswer", String.class, "a1", int.class, id));
		// Name and password become name + "r" and pw2, as the reload below checks.
		assertEquals(1, gm("midNameAndPassowrd", String.class, name + "r", String.class, "pw2", String.class, "pw", int.class, id));
		LoginBean renamed = LoginDAO.getLoginBean(id);
		assertEquals(name + "r", renamed.getName());
		assertEquals("pw2", renamed.readTruePassword());
		assertEquals("a1", renamed.getAnswer());

		// two accounts made on 2001-01-01, one of them back the next day
		String day = "2001-01-01 ";
		// Clears that day, so only the two accounts below are counted.
		DB.dbNoCache.runInsertOrUpdateSQLNoCache("delete from Login where createDate >= ? and createDate <= ?",
				Timestamp.valueOf(day + "00:00:00"), Timestamp.valueOf(day + "23:59:59"));
		String set = "update Login set createDate=?, lastLogin=? where id=?";
		// The first account was made that day and last logged in the next day.
		DB.dbNoCache.runInsertOrUpdateSQLNoCache(set, Timestamp.valueOf(day + "10:00:00"), Timestamp.valueOf("2001-01-02 09:00:00"), id);
		// The second account was made and last seen on the same day.
		DB.dbNoCache.runInsertOrUpdateSQLNoCache(set, Timestamp.valueOf(day + "11:00:00"), Timestamp.valueOf(day + "12:00:00"),
				GameClient.register(name + "b", "pw"));
		// "2-1" gives the two accounts made that day and the one of them seen a day later.
		assertEquals("2-1", gm("getStayRate", String.class, day + "00:00:00", String.class, day + "23:59:59", int.class, 1));
		// getStayNum takes the day of return instead of the creation range and gives the same
		// pair.
		assertEquals("2-1", gm("getStayNum", String.class, "2001-01-02 00:00:00", int.class, 1));

		String userService = "loginserver.UserService";
		// Refused: an unknown method, a connection from an address outside adminIps, a class other
		// than UserService, and getXMLByMap although UserService has it.
		refused(new Socket("localhost", port("gmPort")), userService, "noSuchMethod");
		refused(GameClient.fromOutside("gmPort"), userService, "recoverState", String.class, String.valueOf(id));
		refused(new Socket("localhost", port("gmPort")), "java.lang.Object", "hashCode");
		refused(new Socket("localhost", port("gmPort")), userService, "getXMLByMap", Map.class, new HashMap<String, String>());
	}

	@Test
	public void createAccountWritesSqlThatLoadsIntoLoginAndPasswordsThatLogIn() throws Exception {
		// CreateAccount writes under "e:"; the directory is made first and removed in finally.
		File e = new File("e:");
		e.mkdir();
		try {
			CreateAccount.main(new String[0]);
			List<String> sqls = Files.readAllLines(new File(e, "acc_sqls.txt").toPath());
			List<String> plain = Files.readAllLines(new File(e, "acc.txt").toPath());
			// Both files have 49999 lines, and the last plain line starts with account a150000.
			assertEquals(49999, sqls.size());
			assertEquals(49999, plain.size());
			assertTrue(plain.get(49998).startsWith("a150000,"));
			String[] first = plain.get(0).split(",");
			// Row 3001 is deleted so that the first SQL line can insert it again; the login below
			// shows that this line creates id 3001.
			DB.dbNoCache.runInsertOrUpdateSQLNoCache("delete from Login where id=?", 3001);
			DB.dbNoCache.runInsertOrUpdateSQLNoCache(sqls.get(0));
			try (GameClient c = new GameClient()) {
				c.login(first[0], first[1], "0");
				assertEquals(3001, c.serverList().loginId());
			}
		} finally {
			FileUtils.deleteDirectory(e);
		}
	}
}
