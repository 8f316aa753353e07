/*
 * Exercises the game port from the client side through GameClient. The version check runs on op 6.
 * Registration goes on op 2 and is answered on op 4 or refused on op 5. Login goes on op 3 and is
 * answered with a server list on op 1 or a failure on op 0.
 */
package loginserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.Config;
import common.utils.StringUtils;

import java.io.DataInputStream;

import org.junit.Test;

/** The game port as a client meets it: handshake, version check, registration, login. */
public class LoginServerTest {

	@Test
	public void versionCheckAnswersTheUpdateFormOnlyToAnOldClient() throws Exception {
		try (GameClient c = new GameClient()) {
			// a frame that arrives in two reads
			byte[] frame = c.frame(6, (byte) 0, (short) Config.nowVersion, "0", "ua");
			// The 300 ms pause between the first five bytes and the rest makes the server put one
			// frame together from separate reads.
			c.socket.getOutputStream().write(frame, 0, 5);
			Thread.sleep(300);
			c.socket.getOutputStream().write(frame, 5, frame.length - 5);
			assertEquals(0, c.receive(6).read());
			// A version above loginversion gets code 2.
			c.send(6, (byte) 0, (short) (Config.loginversion + 5), "0", "ua");
			assertEquals(2, c.receive(6).read());
			// A version below loginversion gets code 3 and a form whose link is downloadurl filled
			// with nowVersion, the leading byte 3 and 0.
			c.send(6, (byte) 3, (short) (Config.loginversion - 10), "0", "ua");
			DataInputStream update = c.receive(6);
			assertEquals(3, update.read());
			String form = StringUtils.readUTF(update);
			assertTrue(form, form.contains("cmd='b:" + String.format(Config.downloadurl, Config.nowVersion, 3, 0) + "'"));
		}
	}

	@Test
	public void aGuestRegistersAndLogsInWithTheGeneratedPassword() throws Exception {
		String name, password;
		try (GameClient c = new GameClient()) {
			// Registration type 0 sends no name or password, so the server makes both.
			c.send(2, "0", "ua", (byte) Config.nowVersion, (byte) 0, (byte) 0);
			DataInputStream reg = c.receive(4);
			name = StringUtils.readUTF(reg);
			password = StringUtils.readUTF(reg);
			GameClient.ServerList list = c.serverList();
			assertEquals("guest" + list.loginId(), name);
			// Six characters from digits and lower-case letters other than i, l and o.
			assertTrue(password, password.matches("[a-hj-km-np-z0-9]{6}"));
		}
		try (GameClient c = new GameClient()) {
			// The upper-cased name still logs in, so names match regardless of case.
			c.login(name.toUpperCase(), password, "0");
			GameClient.ServerList list = c.serverList();
			assertEquals(Config.servers.size(), list.servers.size());
			GameClient.Entry first = list.servers.get(0);
			assertEquals(Integer.parseInt(Config.servers.get(0).serverId), first.serverId);
			assertEquals(Config.servers.get(0).name, first.name);
			// The configured ip string is the host and port joined by ':'.
			assertEquals(Config.servers.get(0).ip, first.host + ":" + first.port);
			assertEquals(Config.servers.get(0).remark, first.remark);
		}
		try (GameClient c = new GameClient()) {
			// A wrong password gets the login-failure message.
			c.login(name, password + "x", "0");
			assertEquals("帐号名密码错误!", c.loginFail());
		}
	}

	@Test
	public void aChosenNameRegistersOnceAndAnAllDigitNameIsRefused() throws Exception {
		String name = "u" + System.nanoTime();
		int loginId;
		try (GameClient c = new GameClient()) {
			// Type 1 carries a chosen name and password; "Secret1" is stored and echoed
			// lower-cased as "secret1".
			c.send(2, "0", "ua", (byte) Config.nowVersion, (byte) 0, (byte) 1, name, "Secret1");
			DataInputStream reg = c.receive(4);
			assertEquals(name, StringUtils.readUTF(reg));
			assertEquals("secret1", StringUtils.readUTF(reg));
			loginId = c.serverList().loginId();
		}
		try (GameClient c = new GameClient()) {
			c.login(name, "secret1", "0");
			assertEquals(loginId, c.serverList().loginId());
		}
		try (GameClient c = new GameClient()) {
			// An all-digit name and a name with a hyphen are refused on op 5, each with its own
			// message.
			c.send(2, "0", "ua", (byte) Config.nowVersion, (byte) 0, (byte) 1, "123456", "pw");
			assertEquals("帐号名不能为全数字", StringUtils.readUTF(c.receive(5)));
			c.send(2, "0", "ua", (byte) Config.nowVersion, (byte) 0, (byte) 1, "bad-name", "pw");
			assertEquals("帐号名只能是英文字母加数字", StringUtils.readUTF(c.receive(5)));
		}
	}
}
