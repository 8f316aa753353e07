/*
 * Runs one channel registration or login off the network thread. Registration goes through
 * UserService.regUser and reports success or failure to the client; login is left to each
 * subclass's actionLogin. On success, UserRegy6.sendClient receives the account, or null when none
 * was found. findOrCreate is the shared lookup that creates a partner account on its first login.
 */
package thrid;

import cmd.CmdRegUser;

import common.utils.DateUtils;

import java.sql.SQLException;

import loginserver.LoginBean;
import loginserver.LoginDAO;
import loginserver.UserRegy6;
import loginserver.UserService;

import network.UserSession;

import packets.S2CRegSucceed;
import packets.SCCreateAccountFail;

/**
 * One registration or login of a channel, run on ThridLoginService's pool.
 */
public abstract class AbsLoginImpl implements Runnable {

	String name;
	String password;
	String unionId;
	String ip;
	String ua;
	int sdk;
	UserSession session;
	boolean isReg;

	public abstract LoginBean actionLogin(UserSession session, String userId, String password, String unionId,
			String ip, String ua, int sdk);

	@Override
	public void run() {
		try {
			LoginBean bean;
			if (isReg) {
				bean = UserService.regUser(name, password, Integer.parseInt(unionId), ua);
				// A failed registration gets only the failure packet; sendClient is not reached.
				if (bean.regState != 0) {
					new SCCreateAccountFail(session, CmdRegUser.failMsg(bean.regState)).send();
					return;
				}
				// The client is sent the plain password, decrypted from the stored one.
				new S2CRegSucceed(session, bean.getName(), bean.readTruePassword()).send();
			} else {
				bean = actionLogin(session, name, password, unionId, ip, ua, sdk);
			}
			// A non-numeric unionId throws here and is caught below, so the client then gets no
			// reply.
			UserRegy6.sendClient(Integer.parseInt(unionId), sdk, bean, session, ip, ua);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The account of a partner user, made on its first login as TongbuLoginImpl makes it; null
	 * when the user id is empty or the account is not in state 0.
	 */
	protected static LoginBean findOrCreate(String uin, String end, String unionId, String ua) throws SQLException {
		// A null, empty or all-space user id gives null before any database access.
		if (uin == null || uin.trim().length() == 0) {
			return null;
		}
		uin = uin.trim();
		// The lookup key is the trimmed id, char 127 and the suffix, the same string saved in
		// nameOther below, so a second login finds the row this call creates.
		LoginBean bean = LoginDAO.getLoginOtherBean(uin + (char) 127 + end, Integer.parseInt(unionId));
		if (bean != null) {
			// An existing account outside state 0 yields null, as if none were found.
			return bean.getState() == 0 ? bean : null;
		}
		LoginBean loginBean = new LoginBean();
		loginBean.setCreateDate(DateUtils.now());
		loginBean.setLastLogin(DateUtils.now());
		loginBean.setName(uin + end);
		loginBean.putTruePassword(UserService.newPassword());
		loginBean.setState(0);
		loginBean.setUnionId(Integer.parseInt(unionId));
		loginBean.setUa(ua);
		loginBean.setNameOther(uin + (char) 127 + end);
		loginBean.setPasswordOther(uin);
		LoginDAO.insertLoginBean(loginBean);
		// After insert the account is renamed to its id plus the suffix, such as 42_br for id 42;
		// the bean's name changes only when midName returns more than 0.
		if (LoginDAO.midName(loginBean.getId() + end, loginBean.getId()) > 0) {
			loginBean.setName(loginBean.getId() + end);
		}
		return loginBean;
	}
}
