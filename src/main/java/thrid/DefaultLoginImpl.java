package thrid;

import loginserver.LoginBean;
import loginserver.OtherLogin;
import loginserver.UserService;

import network.UserSession;

/**
 * The game's own accounts; a login of a union OtherLogin names waits for its platform instead.
 */
public class DefaultLoginImpl extends AbsLoginImpl {

	@Override
	public void run() {
		int union = Integer.parseInt(unionId);
		if (!isReg && OtherLogin.isOtherLogin(union)) {
			// answered by OtherLogin once the platform's call with the same key arrives
			OtherLogin.ydlogin(name, password, union, ip, ua, sdk, session);
			return;
		}
		super.run();
	}

	@Override
	public LoginBean actionLogin(UserSession session, String userId, String password, String unionId, String ip,
			String ua, int sdk) {
		try {
			return UserService.login(userId, password, Integer.parseInt(unionId), ip, ua, sdk, session);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
