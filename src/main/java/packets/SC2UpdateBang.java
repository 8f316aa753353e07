/*
 * Reply with opcode 8 whose body is one state value. send builds and sends it in one call.
 */
package packets;

import network.UserSession;

import protocol.GameServerPacket;

public class SC2UpdateBang extends GameServerPacket {

	private int state;
	/**
	 * Result codes 1 to 10 for this reply. Unlike S2CUpdatePassword, success here is 1, not 0.
	 */
	public static int success = 1;

	public static int isNoUser = 2;
	public static int questionlimit = 3;
	public static int backQuestion = 4;
	public static int isSet = 5;
	public static int isNoSet = 6;
	public static int appeal_success = 7;
	public static int appeal_badMsg = 8;
	public static int appeal_noAccount = 9;
	public static int appeal_overLimit = 10;

	public SC2UpdateBang(UserSession session, int state) {
		super(session);
		this.state = state;
	}

	@Override
	protected int getOp() {
		return 8;
	}

	@Override
	public void runImpl() {

		write(state);

	}

	public static void send(UserSession session, int state) {
		new SC2UpdateBang(session, state).send();
	}

}
