/*
 * Account details reply with opcode 17. It writes name, password, creation date text, an int state
 * and phone, in that order.
 */
package packets;

import network.UserSession;

import protocol.GameServerPacket;

public class S2CAccountInfo extends GameServerPacket {

	private String name;
	private String password;
	private String createDate;
	private int state;
	private String phone;

	public S2CAccountInfo(UserSession session, String name, String password,
			String createDate, int state, String phone) {
		super(session);
		this.name = name;
		this.password = password;
		this.createDate = createDate;
		this.state = state;
		this.phone = phone;
	}

	@Override
	protected int getOp() {
		return 17;
	}

	@Override
	public void runImpl() {
		writeUTF(name);
		writeUTF(password);
		writeUTF(createDate);
		writeInt(state);
		writeUTF(phone);
	}

	/**
	 * Builds and sends a new packet to this packet's session using the given values rather than
	 * this instance's fields.
	 */
	public void send(String name, String password, String createDate,
			int state, String phone) {
		new S2CAccountInfo(sess, name, password, createDate, state, phone)
				.send();
	}

}
