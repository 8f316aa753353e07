package protocol;

import common.utils.StringUtils;

import java.io.DataInputStream;
import java.io.IOException;

import network.UserSession;

/**
 * A packet from a client: GameProtocolHandler reads it with readImpl, then runs runImpl.
 */
public abstract class GameClientPacket {

	protected UserSession session;

	/** the session's login id */
	protected long uuid;

	DataInputStream dis;

	protected abstract void readImpl() throws Exception;

	protected abstract void runImpl();

	protected int read() throws IOException {
		return dis.read();
	}

	protected int readShort() throws IOException {
		return dis.readShort();
	}

	protected int readInt() throws IOException {
		return dis.readInt();
	}

	protected String readUTF() throws IOException {
		return StringUtils.readUTF(dis);
	}
}
