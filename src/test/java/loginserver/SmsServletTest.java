/*
 * Checks two ways a password reaches a phone. One is the findaccount command over a GameClient
 * connection, whose SMS lands in StandIn.sms. The other is SmsServlet polling the gateway's InBox
 * and badoutbox tables, whose replies appear in OutBox. gateway and gatewayColumn open a new JDBC
 * connection from smsdb.jdbcUrl for each call, and outbox polls through them until enough rows
 * exist or 15 seconds pass.
 */
package loginserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import common.Config;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.junit.Test;

import standin.StandIn;

/** Password recovery by SMS on the game port, and the SMS gateway poller beside LoginServer. */
public class SmsServletTest {

	static String newPhone() {
		// The clock modulo 10^8 is zero-padded to eight digits, e.g. 12345 gives 13900012345.
		return String.format("139%08d", System.nanoTime() % 100000000L);
	}

	/** Runs sql on the SMS gateway's tables, as the gateway's driver reaches them. */
	static void gateway(String sql, Object... params) throws Exception {
		try (Connection conn = DriverManager.getConnection(Config.getResKey("smsdb.jdbcUrl"))) {
			new QueryRunner().update(conn, sql, params);
		}
	}

	static List<String> gatewayColumn(String sql, Object... params) throws Exception {
		try (Connection conn = DriverManager.getConnection(Config.getResKey("smsdb.jdbcUrl"))) {
			// ColumnListHandler(1) collects the first column of every row.
			return new QueryRunner().query(conn, sql, new ColumnListHandler<String>(1), params);
		}
	}

	/** The OutBox messages to mbno, once there are count of them. */
	static List<String> outbox(String mbno, int count) throws Exception {
		// The sleep is the loop's step, so the first query runs at once; it returns as soon as at
		// least count rows exist, extra rows included.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			List<String> msgs = gatewayColumn("select msg from OutBox where mbno=? order by id", mbno);
			if (msgs.size() >= count) {
				return msgs;
			}
		}
		// fail throws AssertionError, so the null return is never reached.
		fail("fewer than " + count + " messages to " + mbno);
		return null;
	}

	@Test
	public void findaccountSendsThePasswordToTheBoundPhoneOnlyForTheRightAnswer() throws Exception {
		String name = "f" + System.nanoTime();
		String phone = newPhone();
		GameClient.register(name, "fpw");
		try (GameClient c = new GameClient()) {
			// Sets the answer "ans" through bang:set; the phone is then bound directly in the
			// database.
			c.command("bang:set:" + name + ":fpw:q:ans");
			c.receive(8);
			LoginDAO.updatePhone(phone, UserService.getLoginBean(name).getId());
			// A wrong answer gives 3 and an unknown phone gives 1, and neither sends an SMS; only
			// the right pair gives 0 and one message holding the name and password.
			c.command("findaccount:" + phone + ":wrong");
			assertEquals(3, c.receive(9).read());
			c.command("findaccount:12345:ans");
			assertEquals(1, c.receive(9).read());
			assertTrue(StandIn.sms.isEmpty());
			c.command("findaccount:" + phone + ":ans");
			assertEquals(0, c.receive(9).read());
		}
		assertEquals(1, StandIn.sms.size());
		assertEquals(phone, StandIn.sms.get(0)[0]);
		assertTrue(StandIn.sms.get(0)[1], StandIn.sms.get(0)[1].contains("账号【" + name + "】密码为【fpw】"));
	}

	@Test
	public void smsServletBindsSendsPasswordsRefusesOthersAndResendsFailedMessages() throws Exception {
		String name = "m" + (System.nanoTime() % 1000000000L);
		String mbno = "86" + newPhone();
		String failed = "86" + newPhone();
		GameClient.register(name, "mpw");
		// a number too short to be a phone is dropped, and the rest of the batch is still handled
		gateway("insert into InBox(mbno, Msg) values (?, ?), (?, ?), (?, ?), (?, ?)", "8", "1" + name, mbno, "0" + name + "#mpw",
				mbno, "1" + name, mbno, "hello");
		// A failed message in badoutbox must be sent again to OutBox and removed.
		gateway("insert into badoutbox(mbno, Msg, bad_why, comport) values (?, ?, ?, ?)", failed, "again", "busy", 1);
		SmsServlet.main(new String[0]);
		List<String> sent = outbox(mbno, 3);
		// Replies follow InBox order: a bind confirmation for the "0" message, name and password
		// for "1", and SmsServlet.badMsg for plain text.
		assertTrue(sent.get(0), sent.get(0).startsWith("绑定成功!账号:" + name + " 手机号:" + mbno.substring(2)));
		assertTrue(sent.get(1), sent.get(1).startsWith("账号:" + name + " 密码:mpw"));
		assertEquals(SmsServlet.badMsg, sent.get(2));
		assertEquals("again", outbox(failed, 1).get(0));
		assertEquals(mbno, UserService.getLoginBean(name).getPhone());
		// Handled InBox rows and resent badoutbox rows are deleted.
		assertEquals(0, gatewayColumn("select Msg from InBox where mbno=?", mbno).size());
		assertEquals(0, gatewayColumn("select Msg from badoutbox where mbno=?", failed).size());
	}
}
