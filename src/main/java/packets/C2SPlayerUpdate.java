/*
 * Records how many players an account has on one server. readImpl reads a short server id, an int
 * login id and a one-value count.
 */
package packets;

import java.sql.SQLException;

import loginserver.LoginDAO;
import loginserver.LoginPlayerBean;

import protocol.GameClientPacket;

public class C2SPlayerUpdate extends GameClientPacket {

	private int serverId;
	private int loginId;
	private int size;

	@Override
	protected void readImpl() throws Exception {
		this.serverId = readShort();
		this.loginId = readInt();
		this.size = read();

	}

	@Override
	protected void runImpl() {
		try {
			int rt = LoginDAO.updateLoginPlayer(size, loginId, serverId);
			// When no row was updated, the account and server pair is stored as a new row instead.
			if (rt <= 0) {
				LoginPlayerBean lpb = new LoginPlayerBean();
				lpb.setCount(size);
				lpb.setLoginId(loginId);
				lpb.setServerId(serverId);
				LoginDAO.insertLoginPlayer(lpb);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}
}
