/*
 * Account creation failure reply with opcode 5 whose body is only the message text.
 */
package packets;

import network.UserSession;

import protocol.GameServerPacket;

public class SCCreateAccountFail extends GameServerPacket {
	String msg;

	public SCCreateAccountFail(UserSession session, String msg) {
		super(session);
		this.msg = msg;
	}

	@Override
	protected int getOp() {
		return 5;
	}

	@Override
	public void runImpl() {
		writeUTF(msg);
	}
}
