package loginserver;

import java.sql.SQLException;

import network.UserSession;

/**
 * Logs in the account that UserRegy6 made for a partner user name, once OtherLogin has paired
 * the client's login with the platform's call.
 */
class Worker_ implements Runnable {

	private String name;
	private int unionId;
	private String ip;
	private String ua;
	private int sdk;
	private UserSession session;

	public Worker_(String name, String password, int unionId, String ip, String ua, int sdk, UserSession session) {
		this.name = name;
		this.unionId = unionId;
		this.ip = ip;
		this.ua = ua;
		this.sdk = sdk;
		this.session = session;
	}

	@Override
	public void run() {
		try {
			LoginBean lb = LoginDAO.getLoginOtherBean(name + (char) 127 + "_y", unionId);
			if (lb != null && lb.getState() != 0) {
				lb = null;
			}
			UserRegy6.sendClient(unionId, sdk, lb, session, ip, ua);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
