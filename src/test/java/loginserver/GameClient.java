package loginserver;

import static org.junit.Assert.assertEquals;

import common.Config;
import common.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import packets.SCLoginNetKey;

import standin.StandIn;

/**
 * A game client on LoginServer's game port: the first frame is plain and carries the key, later
 * server frames are XOR the key, client frames are chained as ProtocolDecoder undoes them.
 */
class GameClient implements Closeable {

	private static boolean started;

	/** Starts the stand-in, then LoginServer, in this JVM, once. */
	static synchronized void start() throws Exception {
		if (!started) {
			StandIn.start();
			LoginServer.main(new String[0]);
			started = true;
		}
	}

	final Socket socket;
	private final DataInputStream in;
	private final int key;
	private int packetId;

	GameClient() throws Exception {
		start();
		socket = new Socket("localhost", Integer.parseInt(Config.getResKey("port")));
		socket.setSoTimeout(10000);
		in = new DataInputStream(socket.getInputStream());
		assertEquals(5, in.readUnsignedShort());
		assertEquals(2, in.read());
		key = SCLoginNetKey.rand(in.readInt()) & 0xFF;
	}

	/** A socket to the port of setting portKey from 127.0.0.2, a loopback address outside adminIps. */
	static Socket fromOutside(String portKey) throws Exception {
		start();
		return new Socket("localhost", Integer.parseInt(Config.getResKey(portKey)), InetAddress.getByName("127.0.0.2"), 0);
	}

	/** A packet body: Strings in StringUtils form, Byte, Short and Integer as themselves. */
	static byte[] body(Object... fields) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		for (Object f : fields) {
			if (f instanceof String) {
				StringUtils.writeUTF(dos, (String) f);
			} else if (f instanceof Byte) {
				dos.write((Byte) f);
			} else if (f instanceof Short) {
				dos.writeShort((Short) f);
			} else {
				dos.writeInt((Integer) f);
			}
		}
		return bos.toByteArray();
	}

	void send(int op, Object... fields) throws IOException {
		socket.getOutputStream().write(frame(op, fields));
	}

	/** A frame as the client sends it. */
	byte[] frame(int op, Object... fields) throws IOException {
		byte[] b = body(fields);
		byte[] p = new byte[b.length + 4];
		p[0] = (byte) ((b.length + 2) >> 8);
		p[1] = (byte) (b.length + 2);
		p[2] = (byte) packetId++;
		p[3] = (byte) op;
		System.arraycopy(b, 0, p, 4, b.length);
		byte[] c = new byte[p.length];
		c[0] = p[0];
		for (int i = 1; i < p.length; i++) {
			c[i] = (byte) (p[i] ^ key ^ c[i - 1]);
		}
		return c;
	}

	/** The next frame, which must be of op: a stream on its body. */
	DataInputStream receive(int op) throws IOException {
		int len = ((in.read() ^ key) & 0xFF) << 8 | ((in.read() ^ key) & 0xFF);
		byte[] b = new byte[len];
		in.readFully(b);
		for (int i = 0; i < len; i++) {
			b[i] ^= key;
		}
		assertEquals("op", op, b[0]);
		return new DataInputStream(new ByteArrayInputStream(b, 1, len - 1));
	}

	/** Registers name on the game port, as C2SRegUser does; the new account's login id. */
	static int register(String name, String password) throws Exception {
		try (GameClient c = new GameClient()) {
			c.send(2, "0", "ua", (byte) Config.nowVersion, (byte) 0, (byte) 1, name, password);
			c.receive(4);
			return c.serverList().loginId();
		}
	}

	/** Sends a C2SCmdParser command. */
	void command(String cmd) throws IOException {
		send(10, cmd);
	}

	void login(String name, String password, String unionId) throws IOException {
		send(3, name, password, unionId, "ua");
	}

	/** The S2CServerList that must come next. */
	ServerList serverList() throws IOException {
		return new ServerList(receive(1));
	}

	/** The message of the S2CLoginFail that must come next. */
	String loginFail() throws IOException {
		return StringUtils.readUTF(receive(0));
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	static class ServerList {
		final String key;
		final List<Entry> servers = new ArrayList<Entry>();

		ServerList(DataInputStream dis) throws IOException {
			key = StringUtils.readUTF(dis);
			for (int n = dis.read(); n > 0; n--) {
				servers.add(new Entry(dis));
			}
		}

		/** The login id the key carries. */
		int loginId() {
			return Integer.parseInt(StringUtils.decrypt(key, "ENCRYPTION_KEY").split("\t")[0]);
		}

		Entry get(int serverId) {
			for (Entry e : servers) {
				if (e.serverId == serverId) {
					return e;
				}
			}
			return null;
		}
	}

	static class Entry {
		final int serverId, port, status, line, count, isNew, isRecommend;
		final String name, host, remark;

		Entry(DataInputStream dis) throws IOException {
			serverId = dis.readInt();
			name = StringUtils.readUTF(dis);
			host = StringUtils.readUTF(dis);
			port = dis.readShort();
			status = dis.read();
			line = dis.read();
			count = dis.read();
			remark = StringUtils.readUTF(dis);
			isNew = dis.read();
			isRecommend = dis.read();
		}
	}
}
