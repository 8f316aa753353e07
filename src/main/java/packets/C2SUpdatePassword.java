/*
 * Changes an account's password. It loads the account by login id, normalizes the new password and
 * stores it with midNameAndPassword. When the row count is positive, it replies success with the
 * stored password.
 */
package packets;

import java.sql.SQLException;

import loginserver.LoginBean;
import loginserver.LoginDAO;

import protocol.GameClientPacket;

public class C2SUpdatePassword extends GameClientPacket {
	private int loginId;
	private String password;

	@Override
	protected void readImpl() throws Exception {
		this.loginId = readInt();
		this.password = readUTF();
	}

	@Override
	protected void runImpl() {
		try {
			LoginBean bean = LoginDAO.getLoginBean(loginId);
			// The password is lower-cased and trimmed, so "  AbC " is stored and echoed as "abc".
			this.password = password.toLowerCase().trim();
			// a game server may change any account's password, a client only its session's login
			if (bean != null && (session.isAdmin || bean.getId() == uuid)) {
				int i = LoginDAO.midNameAndPassword(bean.getName(),
						this.password, bean.getId());

				if (i > 0) {
					S2CUpdatePassword.send(session,
							S2CUpdatePassword.success, this.password);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

}
