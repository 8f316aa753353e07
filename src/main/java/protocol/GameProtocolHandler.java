/*
 * Dispatches one decoded client frame: the first byte picks the packet class, which gets the
 * session, its login id and the stream, reads its fields and then runs. An unknown op is printed
 * and the rest of the frame is left unread.
 */
package protocol;

import java.io.DataInputStream;

import network.UserSession;
import packets.C2SAccountInfo;
import packets.C2SCmdParser;
import packets.C2SLogin;
import packets.C2SPlayerUpdate;
import packets.C2SRegUser;
import packets.C2SUpdatePassword;
import packets.CSCheckRC;

public class GameProtocolHandler {

	/** Reads the op byte, then reads and runs a new packet of that op. */
	public static void handlePacket(UserSession session, DataInputStream dis) throws Exception {
		// At end of stream read returns -1, which falls to the default branch.
		int op = dis.read();
		GameClientPacket packet;
		switch (op) {
		case 2:
			packet = new C2SRegUser();
			break;
		case 3:
			packet = new C2SLogin();
			break;
		case 6:
			packet = new CSCheckRC();
			break;
		case 7:
			packet = new C2SUpdatePassword();
			break;
		case 10:
			packet = new C2SCmdParser();
			break;
		case 11:
			packet = new C2SAccountInfo();
			break;
		case 12:
			packet = new C2SPlayerUpdate();
			break;
		default:
			System.out.println("unknown op " + op);
			return;
		}
		// These must be set before readImpl, which reads from dis and may use the session.
		packet.session = session;
		packet.uuid = session.getLoginId();
		packet.dis = dis;
		// If reading throws, runImpl never runs and the exception goes to the caller.
		packet.readImpl();
		packet.runImpl();
	}
}
