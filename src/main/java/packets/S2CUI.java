/*
 * Sends UI text with opcode 65. It writes the close flag, then the gzip-compressed modified UTF-8
 * text of ui, preceded by its compressed length as a short.
 */
package packets;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.GZIPOutputStream;

import network.UserSession;

import protocol.GameServerPacket;

public class S2CUI extends GameServerPacket {
	String ui;
	int close = 0;

	public S2CUI(String ui, int close, UserSession session) {
		super(session);
		this.ui = ui;
		this.close = close;
	}

	@Override
	protected int getOp() {
		return 65;
	}

	@Override
	public void runImpl() {
		try {
			write(this.close);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeUTF(ui);
			dos.flush();
			byte[] b = bos.toByteArray();
			bos = new ByteArrayOutputStream();
			// DataOutputStream.writeUTF puts a two-byte length before the text. Skipping those two
			// bytes means only the encoded characters are compressed, and the outer short carries
			// the compressed size.
			GZIPOutputStream gz = new GZIPOutputStream(bos);
			// 去前边长度
			gz.write(b, 2, b.length - 2);
			gz.finish();
			gz.flush();

			byte[] bb = bos.toByteArray();
			writeShort(bb.length);
			write(bb);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void sendC(UserSession session, String ui, int close) {

		new S2CUI(ui, close, session).send();
	}

}
