/*
 * Registers an account, puts a binding message for it into the gateway's InBox, runs
 * BindingService.main on a thread, and checks that a confirmation reaches the outbox and the phone
 * number is stored on the account.
 */
package loginserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** BindingService: reads InBox as the empty user and hands each message to a Worker. */
public class BindingServiceTest {

	@Test
	public void bindingServiceHandlesEachMessageAsSmsServletDoes() throws Exception {
		String name = "n" + (System.nanoTime() % 1000000000L);
		String mbno = "86" + SmsServletTest.newPhone();
		GameClient.register(name, "npw");
		SmsServletTest.gateway("insert into InBox(mbno, Msg) values (?, ?)", mbno, "0" + name + "#npw");
		Thread service = new Thread(() -> BindingService.main(new String[0]));
		// Daemon, so the service loop does not keep the JVM alive after the test.
		service.setDaemon(true);
		service.start();
		String sent = SmsServletTest.outbox(mbno, 1).get(0);
		assertTrue(sent, sent.startsWith("绑定成功!账号:" + name));
		assertEquals(mbno, UserService.getLoginBean(name).getPhone());
		SmsServletTest.gateway("delete from InBox where mbno=?", mbno);
	}
}
