/*
 * Builds an outgoing packet in memory and hands it to the session in one write. send allocates a
 * new buffer, reserves two zero bytes for the length, writes the op, lets runImpl add the body,
 * then passes the bytes and the close flag to the session. The write helpers and writeUTF all
 * append to that buffer, so they work only while send is running runImpl.
 */
package protocol;

import common.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import network.SessionManager;
import network.UserSession;

/**
 * A packet to a client: two bytes the encoder fills with the length, the op, then what runImpl
 * writes.
 */
public abstract class GameServerPacket {

	protected UserSession sess;

	private ByteArrayOutputStream bos;

	private DataOutputStream dos;

	/**
	 * When true the session is asked to close after this packet is written.
	 */
	private boolean sendClose;

	public GameServerPacket(UserSession session) {
		this.sess = session;
	}

	public GameServerPacket(int loginId) {
		this.sess = SessionManager.getSession(loginId);
	}

	protected abstract int getOp();

	public abstract void runImpl();

	protected void write(int b) {
		bos.write(b);
	}

	protected void write(byte[] b) {
		bos.write(b, 0, b.length);
	}

	protected void writeShort(int v) {
		// High byte first; bos.write keeps only the low 8 bits, so 0x1234 writes 0x12 then 0x34.
		bos.write(v >> 8);
		bos.write(v);
	}

	protected void writeInt(int v) {
		writeShort(v >> 16);
		writeShort(v);
	}

	protected void writeUTF(String s) {
		try {
			StringUtils.writeUTF(dos, s);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setSendClose(boolean sendClose) {
		this.sendClose = sendClose;
	}

	public void send() {
		// Fresh buffers on every call, so sending a packet again does not repeat the earlier
		// bytes.
		bos = new ByteArrayOutputStream();
		dos = new DataOutputStream(bos);
		// Two zero bytes, filled with the length by the encoder.
		writeShort(0);
		write(getOp());
		runImpl();
		sess.write(bos.toByteArray(), sendClose);
	}
}
