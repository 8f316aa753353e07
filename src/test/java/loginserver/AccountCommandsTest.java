/*
 * Drives a running LoginServer end to end through GameClient. Commands go out as text on op 10.
 * Answers come back as error strings on op 5, password results on op 7, security-question and
 * appeal results on op 8, server lists on op 1 or account info on op 17. Each test builds fresh
 * account names from System.nanoTime, so repeated runs on one database do not collide. The appeal
 * test also reads the dated per-kind log files under the root path.
 */
package loginserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.Config;
import common.db.DB;
import common.utils.DateUtils;
import common.utils.LoginLogs;
import common.utils.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import packets.S2CUpdatePassword;
import packets.SC2UpdateBang;

/** The account jobs of the game port: text commands, password change, account info, the log. */
public class AccountCommandsTest {

	/**
	 * Gives each call a distinct name, so every test registers a new account.
	 */
	private static String newName() {
		return "c" + System.nanoTime();
	}

	/**
	 * Reads the first body byte of an op, which is the result code these commands answer with.
	 */
	private static int answer(GameClient c, int op) throws Exception {
		return c.receive(op).read();
	}

	@Test
	public void regUserCommandRegistersOwnAccountsAndRefusesUnion136AndTakenNames() throws Exception {
		String name = newName();
		try (GameClient c = new GameClient()) {
			c.command("regUser:" + name + ":pw:0:ua");
			// Union 0 gets every configured server.
			assertEquals(Config.servers.size(), c.serverList().servers.size());
		}
		try (GameClient c = new GameClient()) {
			c.command("regUser:" + newName() + ":pw:137:ua");
			GameClient.ServerList list = c.serverList();
			// Union 137 sees only the one server named by the servers.137 setting.
			assertEquals(1, list.servers.size());
			assertEquals(Integer.parseInt(Config.getResKey("servers.137")), list.servers.get(0).serverId);
		}
		try (GameClient c = new GameClient()) {
			c.command("regUser:" + newName() + ":pw:136:ua");
			// Union 136 is refused with an error string on op 5, and a name already taken gets a
			// different string.
			assertEquals("未知错误", StringUtils.readUTF(c.receive(5)));
			c.command("regUser:" + name + ":pw:0:ua");
			assertEquals("帐号已存在", StringUtils.readUTF(c.receive(5)));
		}
		try (GameClient c = new GameClient()) {
			// The first account still logs in with its password, so the refused duplicate left it
			// untouched.
			c.login(name, "pw", "0");
			c.serverList();
		}
	}

	@Test
	public void bangSetsThenUpdatesTheSecurityQuestion() throws Exception {
		String name = newName();
		GameClient.register(name, "pw");
		try (GameClient c = new GameClient()) {
			c.command("bang:set:" + name + ":wrong:q1:a1");
			// A wrong password gives isNoUser, the first correct set succeeds, and a second set
			// gives isSet.
			assertEquals(SC2UpdateBang.isNoUser, answer(c, 8));
			c.command("bang:set:" + name + ":pw:q1:a1");
			assertEquals(SC2UpdateBang.success, answer(c, 8));
			c.command("bang:set:" + name + ":pw:q1:a1");
			assertEquals(SC2UpdateBang.isSet, answer(c, 8));
			// update needs the current question and answer; a wrong answer gives backQuestion and
			// leaves q1 and a1 stored.
			c.command("bang:update:" + name + ":pw:q1:wrong:q2:a2");
			assertEquals(SC2UpdateBang.backQuestion, answer(c, 8));
			c.command("bang:update:" + name + ":pw:q1:a1:q2:a2");
			assertEquals(SC2UpdateBang.success, answer(c, 8));
		}
		// The stored bean holds the pair from the successful update.
		LoginBean bean = UserService.getLoginBean(name);
		assertEquals("q2", bean.getQuestion());
		assertEquals("a2", bean.getAnswer());
	}

	@Test
	public void modifypdChangesThePasswordByOldPasswordOrBySecurityAnswer() throws Exception {
		String name = newName();
		GameClient.register(name, "pw1");
		try (GameClient c = new GameClient()) {
			// update1 checks the old password; update2 checks the security question and answer,
			// and gives questionNull while none is set.
			c.command("modifypd:update1:" + name + ":wrong:pw2");
			assertEquals(S2CUpdatePassword.isNoUser, answer(c, 7));
			c.command("modifypd:update2:" + name + ":x:pw2:q:a");
			assertEquals(S2CUpdatePassword.questionNull, answer(c, 7));
			c.command("modifypd:update1:" + name + ":pw1:pw2");
			DataInputStream ok = c.receive(7);
			assertEquals(S2CUpdatePassword.success, ok.read());
			// On success the new password follows the result code as a string.
			assertEquals("pw2", StringUtils.readUTF(ok));
			c.command("bang:set:" + name + ":pw2:q:a");
			assertEquals(SC2UpdateBang.success, answer(c, 8));
			c.command("modifypd:update2:" + name + ":x:pw3:q:wrong");
			assertEquals(S2CUpdatePassword.backQuestion, answer(c, 7));
			// Setting the current password again through update2 is refused with equippassword.
			c.command("modifypd:update2:" + name + ":x:pw2:q:a");
			assertEquals(S2CUpdatePassword.equippassword, answer(c, 7));
			c.command("modifypd:update2:" + name + ":x:pw3:q:a");
			assertEquals(S2CUpdatePassword.success, answer(c, 7));
		}
		try (GameClient c = new GameClient()) {
			// Logging in with pw3 shows that the last update2 was stored.
			c.login(name, "pw3", "0");
			c.serverList();
		}
	}

	@Test
	public void appealIsTakenThreeTimesADayAndTheLogFlushesEachKindToItsFile() throws Exception {
		String name = newName();
		GameClient.register(name, "pw");
		String appeal = "appeal:" + name + ":s1:role:model:13800000000:2026-01-01:100:2026-01-02";
		try (GameClient c = new GameClient()) {
			// Three appeals on one day succeed; the fourth is over the limit.
			for (int i = 0; i < 3; i++) {
				c.command(appeal);
				assertEquals(SC2UpdateBang.appeal_success, answer(c, 8));
			}
			c.command(appeal);
			assertEquals(SC2UpdateBang.appeal_overLimit, answer(c, 8));
			// Adding "x" to the name names no account.
			c.command(appeal.replace(name, name + "x"));
			assertEquals(SC2UpdateBang.appeal_noAccount, answer(c, 8));
			// The password change gives the update_pwd log a line to check.
			c.command("modifypd:update1:" + name + ":pw:pw2");
			c.receive(7);
		}
		// Each field is followed by '@', the last one included.
		assertLogged(LoginLogs.appeal, name + "@s1@role@model@13800000000@2026-01-01@100@2026-01-02@");
		// CmdModifypd answers before it logs
		assertLogged(LoginLogs.update_pwd, "Modifypd@update1@1@" + name + "@");
	}

	/** Flushes LoginLogs until the dated file of kind holds line, for up to five seconds. */
	private static void assertLogged(int kind, String line) throws Exception {
		// One file per kind, in a directory named by today's date.
		File f = new File(Config.getRootPath() + "/log_login/" + DateUtils.getNowDate2() + "/" + kind);
		String logged = "";
		// Files.readAllBytes throws NoSuchFileException while the file does not exist, which fails
		// the test before the deadline.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			LoginLogs.flush();
			logged = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			if (logged.contains(line)) {
				return;
			}
		}
		// Reached only after the deadline; the message shows what was logged.
		assertTrue(logged, logged.contains(line));
	}

	@Test
	public void updatePasswordPacketFromAGameServerSetsTheNewPassword() throws Exception {
		String name = newName();
		int id = GameClient.register(name, "pw1");
		try (GameClient c = new GameClient()) {
			// a client's session has no login: the packet changes nothing
			c.send(7, id, "PW2 ");
			// The pause gives the server time to act on the packet before the login shows that pw1
			// still works.
			Thread.sleep(300);
			c.login(name, "pw1", "0");
			assertEquals(id, c.serverList().loginId());
		}
		// The admin port takes plain frames: a two-byte length that counts the op byte and the
		// body, then op 7.
		try (Socket admin = new Socket("localhost", Integer.parseInt(Config.getResKey("adminPort")))) {
			byte[] body = GameClient.body(id, "PW2 ");
			DataOutputStream out = new DataOutputStream(admin.getOutputStream());
			out.writeShort(body.length + 1);
			out.write(7);
			out.write(body);
			DataInputStream ok = new DataInputStream(admin.getInputStream());
			// The reply uses the same plain layout: length, op 7, result code, new password.
			ok.readShort();
			assertEquals(7, ok.read());
			assertEquals(S2CUpdatePassword.success, ok.read());
			// The server trims and lower-cases "PW2 " to "pw2".
			assertEquals("pw2", StringUtils.readUTF(ok));
		}
		try (GameClient c = new GameClient()) {
			c.login(name, "pw2", "0");
			assertEquals(id, c.serverList().loginId());
		}
	}

	@Test
	public void accountInfoPacketAnswersAccount2118() throws Exception {
		// start is called directly because the insert below runs before any GameClient exists.
		GameClient.start();
		// insert ignore keeps a row with id 2118 left by an earlier run.
		DB.dbNoCache.runInsertOrUpdateSQLNoCache("insert ignore into Login(id, name, password, createDate, lastLogin, state,"
				+ " unionId, phone) values (?, ?, ?, ?, ?, ?, ?, ?)", 2118, "acct2118", "x", DateUtils.now(), DateUtils.now(),
				0, 0, "13800002118");
		LoginBean bean = LoginDAO.getLoginBean(2118);
		try (GameClient c = new GameClient()) {
			// Op 11 carries no body, yet the op 17 answer matches the row for 2118 field by field.
			c.send(11);
			DataInputStream info = c.receive(17);
			assertEquals(bean.getName(), StringUtils.readUTF(info));
			assertEquals(bean.getPassword(), StringUtils.readUTF(info));
			assertEquals(bean.getCreateDate().toString(), StringUtils.readUTF(info));
			assertEquals(bean.getState(), info.readInt());
			assertEquals(bean.getPhone(), StringUtils.readUTF(info));
		}
	}
}
