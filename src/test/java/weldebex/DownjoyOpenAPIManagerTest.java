/*
 * Calls each DownjoyOpenAPIManager method against StandIn, whose /connect/ handler echoes the path
 * and the received parameters as JSON. It checks the path, api_key and a 32-hex-digit sig of every
 * call. It then recomputes the trace call's sig as the MD5 of api_key, call_id, djtk and
 * secret_key in that order, and checks that the image bytes arrive Base64-encoded. A note longer
 * than 140 characters must throw IllegalArgumentException.
 */
package weldebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

import standin.StandIn;

/** The Downjoy open API client against the stand-in, which echoes each call. */
public class DownjoyOpenAPIManagerTest {

	private static final String ticket = "t12345678901234567890";

	@Test
	public void eachCallReachesItsPathSigned() throws Exception {
		StandIn.start();
		// The key 7 comes back as the string "7", and "secret" is the value signed as secret_key.
		DownjoyOpenAPIManager m = new DownjoyOpenAPIManager(7, "secret", "connect.d.cn", 5000);
		File img = File.createTempFile("img", ".png");
		// Five known bytes let the echoed Base64 be compared exactly.
		Files.write(img.toPath(), new byte[] { 1, 2, 3, 4, 5 });
		// Each row holds the expected path and the raw reply; all the calls finish before the temp
		// file is deleted.
		String[][] calls = { { "/connect/member/trace", m.trace(ticket) },
				{ "/connect/member/login", m.login(5L, "user", "sha") },
				{ "/connect/forum/list", m.getTopicList(0, 0, ticket) },
				{ "/connect/forum/new-topic", m.addTopic(5L, ticket, "title", "content", "ip", "show", null, "d") },
				{ "/connect/forum/reply-9", m.addReply(9L, 5L, ticket, "title", "content", "ip", "show") },
				{ "/connect/forum/game-img", m.addImage(5L, ticket, "desc", img, "ip") },
				{ "/connect/notice/new-note", m.addNote("note") },
				{ "/connect/member/autosync", m.syncMemberInfo("u1", "show", "sha") } };
		img.delete();
		for (String[] call : calls) {
			JSONObject echo = new JSONObject(call[1]);
			assertEquals(0, echo.getInt("error_code"));
			assertEquals(call[0], echo.getString("path"));
			assertEquals("7", echo.getJSONObject("params").getString("api_key"));
			assertTrue(call[1], echo.getJSONObject("params").getString("sig").matches("[0-9a-f]{32}"));
		}
		JSONObject trace = new JSONObject(calls[0][1]).getJSONObject("params");
		// call_id is taken from the echo because the manager chooses it.
		String signed = "api_key=7&call_id=" + trace.getString("call_id") + "&djtk=" + ticket + "&secret_key=secret";
		StringBuilder md5 = new StringBuilder();
		// Lower-case hex, two digits per byte, the form the [0-9a-f]{32} check expects.
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(signed.getBytes("UTF-8"))) {
			md5.append(String.format("%02x", b));
		}
		assertEquals(md5.toString(), trace.getString("sig"));
		assertEquals("title", new JSONObject(calls[3][1]).getJSONObject("params").getString("title"));
		assertEquals(Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3, 4, 5 }),
				new JSONObject(calls[5][1]).getJSONObject("params").getString("bytes"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void aNoteOver140CharactersIsRefused() throws Exception {
		// A zero-filled 141-char array with each \0 replaced gives 141 x's, one past the limit.
		new DownjoyOpenAPIManager(7, "secret", "connect.d.cn", 5000).addNote(new String(new char[141]).replace('\0', 'x'));
	}
}
