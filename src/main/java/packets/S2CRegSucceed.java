/*
 * Registration success reply with opcode 4 that sends the account's name and then its password as
 * UTF strings.
 */
package packets;

import network.UserSession;

import protocol.GameServerPacket;

public class S2CRegSucceed extends GameServerPacket {

	private String name;
	private String password;

	public S2CRegSucceed(UserSession session, String name, String password) {
		super(session);
		this.name = name;
		this.password = password;
	}

	@Override
	protected int getOp() {
		return 4;
	}

	@Override
	public void runImpl() {
		writeUTF(name);
		writeUTF(password);
	}
}
