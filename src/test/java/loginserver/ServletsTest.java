/*
 * Drives the /account and /accountGet servlets over HTTP on the configured web port and checks
 * their binary and serialized answers. account frames a request as four head bytes followed by
 * GameClient.body's encoding of the fields. It checks the reply's two length shorts and the echoed
 * op, and leaves the stream at the payload. accountGet builds a query string and returns the raw
 * body. Both start GameClient first and store the HTTP code in the shared static status, which
 * tests read right after a call that returned null. Account names come from the clock so repeated
 * runs don't collide in the database.
 */
package loginserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.Config;
import common.db.DB;
import common.utils.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/** The two servlets as LoginServer's Jetty serves them. */
public class ServletsTest {

	/**
	 * Built once when the class loads, so a later change to the webPort key is not seen here.
	 */
	private static final String web = "http://localhost:" + Config.getResKey("webPort");

	/**
	 * Holds the HTTP code of the most recent account or accountGet call, so it means something
	 * only straight after the call that set it.
	 */
	private static int status;

	private static String newName() {
		// The nanoTime remainder modulo 10^11 has at most 11 digits, e.g. 123456789012345 gives
		// s56789012345.
		return "s" + (System.nanoTime() % 100000000000L);
	}

	/** Posts op and body to /account; the answer's body, after its 6-byte head for op. */
	private static DataInputStream account(int op, String realIp, Object... fields) throws Exception {
		GameClient.start();
		HttpURLConnection conn = (HttpURLConnection) new URL(web + "/account").openConnection();
		conn.setDoOutput(true);
		if (realIp != null) {
			conn.setRequestProperty("X-Real-IP", realIp);
		}
		byte[] body = GameClient.body(fields);
		try (OutputStream out = conn.getOutputStream()) {
			// The request head is a zero byte, the op code, then two zero bytes, and the encoded
			// fields follow.
			out.write(new byte[] { 0, (byte) op, 0, 0 });
			out.write(body);
		}
		status = conn.getResponseCode();
		// A non-200 answer, such as the 403 from the IP filter, returns null, and the caller
		// inspects status.
		if (status != 200) {
			return null;
		}
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(IOUtils.toByteArray(conn.getInputStream())));
		// available() is evaluated before readShort, so each short must equal the bytes after it.
		// For a 10-byte payload the reply is 16 bytes: the first short holds 14, then come marker
		// 1 and the op, and the second short holds 10.
		assertEquals(dis.available() - 2, dis.readShort());
		assertEquals(1, dis.read());
		assertEquals(op, dis.read());
		assertEquals(dis.available() - 2, dis.readShort());
		// The stream now sits at the first payload byte, which the tests read as a result code.
		return dis;
	}

	/** GETs /accountGet with the action and its parameters; the body, or null unless 200. */
	private static byte[] accountGet(String action, String... params) throws Exception {
		GameClient.start();
		StringBuilder url = new StringBuilder(web + "/accountGet?action=" + action);
		// params are name/value pairs and only the values are URL-encoded; an odd count throws at
		// params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		status = conn.getResponseCode();
		// The body is read only for 200; otherwise the code stays in status and null is returned.
		return status == 200 ? IOUtils.toByteArray(conn.getInputStream()) : null;
	}

	private static String utf(byte[] b) throws IOException {
		// Reads one string behind a two-byte length prefix, in the form DataOutputStream.writeUTF
		// writes.
		return new DataInputStream(new ByteArrayInputStream(b)).readUTF();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> rows(byte[] b) throws Exception {
		// Search actions answer with a Java-serialized list of row maps keyed by column name, such
		// as "name" and "id".
		return (List<Map<String, Object>>) new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
	}

	@Test
	public void accountRegistersOnceAndLogsIn() throws Exception {
		String name = newName();
		// The first registration of a fresh name gives result 0 and echoes the name and password;
		// the same request again gives 1.
		DataInputStream reg = account(2, null, "0", "ua", (byte) Config.nowVersion, (byte) 0, (byte) 1, name, "pw");
		assertEquals(0, reg.read());
		assertEquals(name, StringUtils.readUTF(reg));
		assertEquals("pw", StringUtils.readUTF(reg));
		// This string is read only to reach the server count that follows.
		StringUtils.readUTF(reg);
		assertEquals(Config.servers.size(), reg.read());
		assertEquals(1, account(2, null, "0", "ua", (byte) Config.nowVersion, (byte) 0, (byte) 1, name, "pw").read());

		// Polls every 100 ms while OnlineServer has a negative count for "2", then sets that count
		// to 20 through the admin port so the login reply can be checked.
		while (OnlineServer.getServerOnline("2") < 0) {
			Thread.sleep(100);
		}
		new URL("http://localhost:" + Config.getResKey("httpPort") + "/admin/online&2&20").openStream().close();
		DataInputStream login = account(3, null, name, "pw", "0", "ua", (byte) Config.nowVersion, (byte) 0);
		assertEquals(0, login.read());
		StringUtils.readUTF(login);
		assertEquals(Config.servers.size(), login.read());
		assertEquals(Config.servers.get(0).name, StringUtils.readUTF(login));
		assertEquals(Config.servers.get(0).ip, StringUtils.readUTF(login));
		// Unchecked fields are read only to advance the stream to the bytes that are checked, 150
		// and then the count 20 set above.
		login.read();
		assertEquals(150, login.read());
		StringUtils.readUTF(login);
		StringUtils.readUTF(login);
		login.read();
		assertEquals(20, login.read());
		assertEquals(1, account(3, null, name, "bad", "0", "ua", (byte) Config.nowVersion, (byte) 0).read());
		// A version below Config.loginversion gets result 4 and downloadurl formatted with
		// nowVersion, the sent byte 2, and 0.
		DataInputStream old = account(3, null, name, "pw", "0", "ua", (byte) (Config.loginversion - 1), (byte) 2);
		assertEquals(4, old.read());
		assertEquals(String.format(Config.downloadurl, Config.nowVersion, 2, 0), StringUtils.readUTF(old));
	}

	@Test
	public void accountChangesThePasswordAndGivesTheNumbersToText() throws Exception {
		String name = newName();
		GameClient.register(name, "pw1");
		DataInputStream changed = account(161, null, name, "pw1", "pw2");
		assertEquals(0, changed.read());
		assertEquals("pw2", StringUtils.readUTF(changed));
		// Op 161 answers 1 for a stale old password, a 13-character new one, or an unknown name.
		assertEquals(1, account(161, null, name, "pw1", "pw3").read());
		assertEquals(1, account(161, null, name, "pw2", "1234567890123").read());
		assertEquals(1, account(161, null, name + "x", "pw2", "pw3").read());

		// Op 162 needs the current password, and its answer begins like the phone.num1 key; op 163
		// gives the same from the name alone, and an empty string for an unknown name.
		assertEquals(1, account(162, null, name, "pw1").read());
		DataInputStream bind = account(162, null, name, "pw2");
		assertEquals(0, bind.read());
		assertTrue(StringUtils.readUTF(bind).startsWith(Config.getResKey("phone.num1").substring(0, 5)));
		assertTrue(StringUtils.readUTF(account(163, null, name)).startsWith(Config.getResKey("phone.num1").substring(0, 5)));
		assertEquals("", StringUtils.readUTF(account(163, null, name + "x")));
		// Once the account has its own phone in the database, op 162 answers 2.
		LoginDAO.updatePhone("13800000001", UserService.getLoginBean(name).getId());
		assertEquals(2, account(162, null, name, "pw2").read());
	}

	@Test
	public void accountWithIpFilterRefusesAnAddressOutsideIpsAndRecordsIt() throws Exception {
		// before is read first, so the check is a difference whatever earlier runs recorded for
		// this address.
		String outside = "192.168." + (System.nanoTime() % 250) + ".9";
		String sql = "select count(*) from BreakIP where ip=?";
		int before = DB.dbNoCache.stat(LoginBean.class, sql, outside);
		// ipfilter is a shared static, so the finally resets it for the other tests.
		Config.ipfilter = true;
		try {
			// The address travels in X-Real-IP; the request is refused with 403 and exactly one
			// BreakIP row is added.
			assertEquals(null, account(163, outside, "nobody"));
			assertEquals(403, status);
			assertEquals(before + 1, DB.dbNoCache.stat(LoginBean.class, sql, outside));
			// The first key of Config.ips plus ".9" must pass the filter.
			account(163, Config.ips.keySet().iterator().next() + ".9", "nobody");
			assertEquals(200, status);
		} finally {
			Config.ipfilter = false;
		}
	}

	@Test
	public void accountGetBindsAPhoneOnceAndGivesThePasswordToThatPhoneOnly() throws Exception {
		String name = newName();
		// The phone is 86139 followed by nine digits from 100000000 to 199999999.
		String phone = "86139" + (System.nanoTime() % 100000000L + 100000000L);
		GameClient.register(name, "pw");
		// The remark is name|password: a wrong password gets no 200, the right one gets an empty
		// string, and binding the same phone again gives 500.
		assertEquals(null, accountGet("bind", "phone", phone, "remark", name + "|bad"));
		assertEquals("", utf(accountGet("bind", "phone", phone, "remark", name + "|pw")));
		assertEquals(null, accountGet("bind", "phone", phone, "remark", name + "|pw"));
		assertEquals(500, status);
		// getPassWord answers only for the bound phone; any other phone gets 500.
		assertEquals("pw", utf(accountGet("getPassWord", "name", name, "phone", phone)));
		assertEquals(null, accountGet("getPassWord", "name", name, "phone", phone + "0"));
		assertEquals(500, status);
		assertEquals(name, rows(accountGet("searchPhone", "phone", phone)).get(0).get("name"));
	}

	@Test
	public void accountGetSealsSearchesAndUpdatesAccounts() throws Exception {
		String name = newName();
		int id = GameClient.register(name, "pw");
		List<Map<String, Object>> found = rows(accountGet("search", "name", name));
		assertEquals(1, found.size());
		assertEquals(id, found.get(0).get("id"));
		// A raw HTTP/1.0 request over GameClient.fromOutside's socket must get 403 Forbidden as
		// its status line.
		try (Socket outside = GameClient.fromOutside("webPort")) {
			outside.getOutputStream().write(("GET /accountGet?action=updatePassWord&name=" + name + "&password=x HTTP/1.0\r\n\r\n").getBytes());
			assertEquals("HTTP/1.1 403 Forbidden", new BufferedReader(new InputStreamReader(outside.getInputStream())).readLine());
		}

		assertEquals("1", utf(accountGet("updatePassWord", "name", name, "password", "pw2")));
		assertEquals("1", utf(accountGet("updatePhone", "name", name, "phone", "13800000002")));
		assertEquals("13800000002", UserService.getLoginBean(name).getPhone());
		try (GameClient c = new GameClient()) {
			c.login(name, "pw2", "0");
			c.serverList();
		}
		// seal takes the id in its name parameter; after state 2 the same login fails.
		accountGet("seal", "name", String.valueOf(id), "state", "2");
		try (GameClient c = new GameClient()) {
			c.login(name, "pw2", "0");
			c.loginFail();
		}
		accountGet("noSuchAction");
		// An unknown action gives 500.
		assertEquals(500, status);
	}
}
