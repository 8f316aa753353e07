/*
 * Reply with opcode 9 whose whole body is the single state value.
 */
package packets;

import network.UserSession;

import protocol.GameServerPacket;

public class S2CFindPassword extends GameServerPacket {

	private int state;

	public S2CFindPassword(UserSession session, int state) {
		super(session);
		this.state = state;
	}

	@Override
	protected int getOp() {
		return 9;
	}

	@Override
	public void runImpl() {
		write(state);
	}

}
