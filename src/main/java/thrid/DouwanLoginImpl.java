package thrid;

import java.sql.SQLException;

import loginserver.LoginBean;

import network.UserSession;

/**
 * Union 80008: no check server is named, so the user id is taken as it comes.
 */
public class DouwanLoginImpl extends AbsLoginImpl {

	private static String end = "_dw";

	@Override
	public LoginBean actionLogin(UserSession session, String userId, String password, String unionId, String ip,
			String ua, int sdk) {
		try {
			return findOrCreate(userId, end, unionId, ua);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
}
