package thrid;

import java.sql.SQLException;

import loginserver.LoginBean;

import network.UserSession;

/**
 * Union 80012, and registrations of union 7000: no check server is named, so the user id is
 * taken as it comes.
 */
public class BRLoginImpl extends AbsLoginImpl {

	private static String end = "_br";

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
