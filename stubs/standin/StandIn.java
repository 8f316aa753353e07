package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Stand-in, not part of the program: the outside hosts the code calls, on this machine (with
 * stubs/hosts). On port 80 the partners' check servers, the partner's registration, Downjoy's
 * open API, the SMS gateway and game servers' online counts; on 9000 5gwan; on 8080 the PP
 * passport socket, which replies in two reads. A check succeeds unless its session or token begins
 * with "bad", or it reaches a partner's test host (qa.).
 */
public class StandIn {

	/** what the SMS gateway was asked to send: tel and content */
	public static final List<String[]> sms = new CopyOnWriteArrayList<String[]>();

	private static final Set<String> partnerUsers = ConcurrentHashMap.newKeySet();

	/** path, the parameter holding the session, the answer for a good one, for a bad one */
	private static final String[][] checks = {
			{ "/usercenter/AP.aspx", "SessionID", "{\"ErrorCode\":1}", "{\"ErrorCode\":0}" },
			{ "/misc.php", "gl_sid", "{\"data\":{\"sid_exist\":1}}", "{\"data\":{\"sid_exist\":0}}" },
			{ "/openapi/sdk/checksession", "sessionid", "{\"error_code\":0}", "{\"error_code\":1}" },
			{ "/api/biz/service/verifySession.do", "session", "{\"errcode\":200}", "{\"errcode\":1515}" },
			{ "/user/info.php", "token", "{\"state\":1}", "{\"state\":0}" } };

	private static boolean started;

	public static void main(String[] args) throws IOException {
		start();
	}

	public static synchronized void start() throws IOException {
		if (started) {
			return;
		}
		for (int port : new int[] { 80, 9000 }) {
			HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
			server.createContext("/", StandIn::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		ServerSocket passport = new ServerSocket(8080);
		new Thread(() -> {
			while (true) {
				try (Socket s = passport.accept()) {
					passport(s);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
		started = true;
		System.out.println("StandIn started");
	}

	private static Map<String, String> params(String query) {
		Map<String, String> m = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return m;
	}

	private static boolean bad(String session) {
		return session == null || session.startsWith("bad");
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] answer;
		if (path.startsWith("/online/")) {
			answer = online(body, Integer.valueOf(path.substring("/online/".length())));
		} else if (path.equals("/ss")) {
			String sid = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("data").getString("sid");
			answer = (bad(sid) ? "{\"state\":{\"code\":10}}"
					: "{\"state\":{\"code\":1},\"data\":{\"ucid\":" + (sid.hashCode() & 0x7fffffff) + "}}").getBytes();
		} else {
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			p.putAll(params(new String(body, StandardCharsets.UTF_8)));
			if (String.valueOf(ex.getRequestHeaders().getFirst("Host")).startsWith("qa.")) {
				p.clear(); // a partner's test host knows no real session
			}
			String a = answer(path, p);
			answer = a == null ? null : a.getBytes(StandardCharsets.UTF_8);
		}
		if (answer == null) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		ex.sendResponseHeaders(200, answer.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer);
		}
	}

	private static String answer(String path, Map<String, String> p) {
		for (String[] check : checks) {
			if (path.equals(check[0])) {
				return bad(p.get(check[1])) ? check[3] : check[2];
			}
		}
		if (path.startsWith("/connect/")) {
			return new JSONObject().put("error_code", p.containsKey("djtk") && bad(p.get("djtk")) ? 1 : 0)
					.put("path", path).put("params", p).toString();
		}
		switch (path) {
		case "/accountReg.action":
			return partnerUsers.add(p.get("username")) ? "success" : "err_2";
		case "/partnersReg.action":
			return "success";
		case "/sms/msg.do":
			sms.add(new String[] { p.get("tel"), p.get("utfcontent") });
			return "ok";
		default:
			return null;
		}
	}

	/** A game server: reads GmService's object stream, answers its online count. */
	private static byte[] online(byte[] body, Integer count) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body))) {
			in.readUTF();
			in.readUTF();
			for (int n = in.read() * 2; n > 0; n--) {
				in.readObject();
			}
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
			out.writeObject(count);
		}
		return bos.toByteArray();
	}

	/** PP's passport: little-endian length, command, token; answers with a user id from the token. */
	private static void passport(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] head = new byte[8];
		in.readFully(head);
		ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
		byte[] token = new byte[h.getInt() - 8];
		int command = h.getInt();
		in.readFully(token);
		String name = new String(token, StandardCharsets.UTF_8);
		ByteBuffer out;
		if (bad(name)) {
			out = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(12).putInt(command).putInt(1);
		} else {
			int len = 20 + token.length;
			out = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN).putInt(len).putInt(command).putInt(0).put(token)
					.putLong(name.hashCode() & 0x7fffffffL);
		}
		// the reply comes in two reads
		s.getOutputStream().write(out.array(), 0, 12);
		s.getOutputStream().flush();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		s.getOutputStream().write(out.array(), 12, out.capacity() - 12);
	}
}
