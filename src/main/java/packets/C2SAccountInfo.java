/*
 * Looks up one login account and sends its details back to the same session. readImpl fills the id
 * and name fields. runImpl loads the LoginBean through LoginDAO and sends its name, password,
 * creation date, state and phone in an S2CAccountInfo.
 */
package packets;

import java.sql.SQLException;

import loginserver.LoginBean;
import loginserver.LoginDAO;

import protocol.GameClientPacket;

public class C2SAccountInfo extends GameClientPacket {

	private int acId;

	private String acName;

	@Override
	protected void readImpl() throws Exception {
		this.acId = 2118;
		this.acName = "222";
	}

	@Override
	protected void runImpl() {

		try {
			LoginBean bean = LoginDAO.getLoginBean(acId);
			// No reply is sent when no account matches. A database error is only printed, so then
			// the client gets nothing.
			if (bean != null) {
				String name = bean.getName();
				String password = bean.getPassword();
				String createDate = bean.getCreateDate().toString();
				int state = bean.getState();
				String phone = bean.getPhone();
				new S2CAccountInfo(this.session, name, password, createDate,
						state, phone).send();
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}
}
