/*
 * Logs in through each partner union id against the check servers, and through the union 201 path,
 * which pairs a game client with a key sent to the HTTP admin. Each channel must map repeated
 * logins to one account, refuse a bad session, give the account a six-character password and
 * refuse a sealed account.
 */
package loginserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import common.Config;
import common.utils.StringUtils;

import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/** Partner channels logging in on the game port against the stand-in's check servers. */
public class PartnerLoginTest {

	/**
	 * Fetches a path from the HTTP admin port as UTF-8 text.
	 */
	private static String admin(String path) throws Exception {
		return IOUtils.toString(new URL("http://localhost:" + Config.getResKey("httpPort") + path), StandardCharsets.UTF_8);
	}

	private static int login(String userId, String unionId) throws Exception {
		try (GameClient c = new GameClient()) {
			c.login(userId, "", unionId);
			return c.serverList().loginId();
		}
	}

	private static void refused(String userId, String unionId) throws Exception {
		try (GameClient c = new GameClient()) {
			c.login(userId, "", unionId);
			assertEquals(unionId, "帐号名密码错误!", c.loginFail());
		}
	}

	@Test
	public void eachChannelLogsInTheSameUserToOneAccountAndRefusesABadSession() throws Exception {
		String r = String.valueOf(System.nanoTime());
		// The 80013 sign is the MD5 hex of user, session and sign key joined by '&', so the row's
		// "wrong" sign is refused.
		String k3Sign = UserService.HashToMD5Hex("u" + r + "&s&YOUR_SIGN_KEY");
		// Each row holds a union id, an id the check accepts and one it refuses. The parts are
		// joined with '#' as each channel expects. 80008, 80010 and 80012 take the user id as it
		// comes, so a single space is their refused id.
		String[][] channels = { { "80003", "sid" + r, "badsid" + r }, { "80002", "s#u" + r, "bads#u" + r },
				{ "80004", r + String.format("#t%020d", System.nanoTime()), String.format("5#bad%018d", System.nanoTime()) },
				{ "80005", "s#u" + r, "bads#u" + r }, { "80006", "s#u" + r, "bads#u" + r }, { "80007", "s#u" + r, "bads#u" + r },
				{ "80008", "u" + r, " " }, { "80009", "t#u" + r + "#sign", "badt#u" + r + "#sign" }, { "80010", "u" + r, " " },
				{ "80011", Base64.getEncoder().encodeToString(("pp" + r).getBytes()),
						Base64.getEncoder().encodeToString(("bad" + r).getBytes()) },
				{ "80012", "u" + r, " " }, { "80013", "s#u" + r + "#" + k3Sign, "s#u" + r + "#wrong" } };
		for (String[] ch : channels) {
			int id = login(ch[1], ch[0]);
			// A second login with the same id reaches the same account.
			assertEquals(ch[0], id, login(ch[1], ch[0]));
			refused(ch[2], ch[0]);
			// The account gets a generated six-character password.
			assertEquals(ch[0], 6, LoginDAO.getLoginBean(id).readTruePassword().length());
			// State 2 seals the account, and then even the accepted id is refused.
			LoginDAO.updateState(2, id);
			refused(ch[1], ch[0]);
		}
	}

	@Test
	public void partnerRegistrationThenYiDongLoginPairsTheClientWithThePlatformKey() throws Exception {
		String name = "p" + System.nanoTime();
		int id;
		try (GameClient c = new GameClient()) {
			// Union 201 registers through the text command and is answered with a server list.
			c.command("regUser:" + name + ":ppw:201:ua");
			id = c.serverList().loginId();
		}
		try (GameClient c = new GameClient()) {
			c.command("regUser:" + name + ":ppw:201:ua");
			// A second registration of the name is refused on op 5.
			assertEquals("账号名或手机号已被注册.", StringUtils.readUTF(c.receive(5)));
		}
		// The stored name is the login id plus "_y", while /ydcheck still answers with the chosen
		// name.
		assertEquals(id + "_y", LoginDAO.getLoginBean(id).getName());
		assertEquals(6, LoginDAO.getLoginBean(id).readTruePassword().length());
		// type=0 answers the chosen name, then char 127 and "_y"; type=1 answers the chosen
		// password, whatever order the parameters come in.
		assertEquals(name + (char) 127 + "_y", admin("/ydcheck/loginId=" + id + "&type=0"));
		assertEquals("ppw", admin("/ydcheck/loginId=" + id + "&type=1"));
		assertEquals("ppw", admin("/ydcheck/type=1&loginId=" + id));

		try (GameClient c = new GameClient()) {
			// A union 201 login waits until /yidong sends a matching key; the pause lets the login
			// arrive first.
			c.login(name, "key1", "201");
			Thread.sleep(300);
			admin("/yidong/userId=" + name + "&key=key1");
			assertEquals(id, c.serverList().loginId());
		}
		try (GameClient c = new GameClient()) {
			c.login(name, "key1", "201");
			Thread.sleep(300);
			admin("/yidong/userId=" + name + "&key=key2");
			// A key that does not match gets no answer, so receive times out after 1.5 seconds,
			// and the catch treats that as a pass.
			c.socket.setSoTimeout(1500);
			c.receive(1);
			fail("a different key logged the account in");
		} catch (SocketTimeoutException expected) {
		}
	}
}
