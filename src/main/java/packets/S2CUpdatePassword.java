/*
 * Password change reply with opcode 7. It writes the state and, only when the state equals success
 * (0), the password as UTF.
 */
package packets;

import network.UserSession;

import protocol.GameServerPacket;

public class S2CUpdatePassword extends GameServerPacket {

	private int state;
	private String password;

	/**
	 * State codes for this reply. Only success makes runImpl add the password.
	 */
	public static int success = 0;
	public static int isNoUser = 1;
	public static int backQuestion = 2;
	public static int backpassword = 3;
	public static int equippassword = 4;
	public static int questionNull = 5;

	public S2CUpdatePassword(UserSession seesion, int state, String password) {
		super(seesion);
		this.state = state;
		this.password = password;
	}

	/**
	 * Leaves state at 0, which equals success, and password null.
	 */
	public S2CUpdatePassword(UserSession session) {
		super(session);
	}

	@Override
	protected int getOp() {
		return 7;
	}

	@Override
	public void runImpl() {

		write(state);
		if (state == success) {
			writeUTF(password);
		}
	}

	public static void send(UserSession seesion, int state, String password) {
		new S2CUpdatePassword(seesion, state, password).send();
	}

}
