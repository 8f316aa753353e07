/*
 * Registers an account through a partner service on a worker thread, then logs it in. run calls
 * regUser, which gets a result code from isCanReg and either sends a failure message or calls
 * login_y; login_y stores a LoginBean, notifies the partner and passes the bean to sendClient,
 * which sends the server list.
 */
package loginserver;

import common.Def;
import common.utils.DateUtils;

import java.util.HashMap;
import java.util.Map;

import network.SessionManager;
import network.UserSession;

import packets.C2SLogin;
import packets.S2CLoginFail;
import packets.S2CServerList;
import packets.SCCreateAccountFail;

public class UserRegy6 implements Runnable {

	private UserSession session;
	private String username;
	private String passWord;
	private String uid;
	private String Ip;
	private int sdk;
	private String ua;
	
	public UserRegy6(UserSession session, String username, String passWord,
			String uid, String ip, String ua) {
		super();
		this.session = session;
		this.username = username;
		this.passWord = passWord;
		this.uid = uid;
		this.Ip = ip;
		this.ua = ua;
	}

	/**
	 * Returns "err_3" with no network call when the name or password is null or blank, "err_4"
	 * when the post returns null, and otherwise the partner's reply, trimmed, for regUser to
	 * match.
	 */
	public String isCanReg() {
		if (username == null || username.trim().length() == 0
				|| passWord == null || passWord.trim().length() == 0) {
			return "err_3";
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", username);
		map.put("passWord", passWord);
		map.put("uid", uid);
		map.put("Ip", Ip);
		String result = UserService.post("http://t.partner.example/accountReg.action",
				map);
		if (result == null) {
			return "err_4";
		}
		return result.trim();
	}

	@Override
	public void run() {
		regUser();
	}

	/**
	 * Each of the four error codes sends its own message and stops; any other reply that is not
	 * "success" sends the client nothing.
	 */
	public void regUser() {
		String rc = isCanReg().trim();
		if (rc.equals("err_1")) {
			new SCCreateAccountFail(session, "无效的手机号码.").send();
			return;
		}
		if (rc.equals("err_2")) {
			new SCCreateAccountFail(session, "账号名或手机号已被注册.").send();
			return;
		}
		if (rc.equals("err_3")) {
			new SCCreateAccountFail(session, "用户名和密码只能由数字、英文字母.").send();
			return;
		}
		if (rc.equals("err_4")) {
			new SCCreateAccountFail(session, "网络异常,请重新注册.").send();
			return;
		}
		if (rc.equals("success")) {
			login_y();
		}
	}

	public LoginBean login_y() {
		try {
			passWord.toLowerCase().trim();
			int unionId = Integer.valueOf(uid);
			// The key is the name, the character 127 and "_y", the same value setNameOther stores
			// below, so registering "alice" twice finds the first row. A non-numeric uid makes
			// Integer.valueOf throw, and the catch returns null with no message to the client.
			LoginBean lb = LoginDAO.getLoginOtherBean(username
					+ (char) 127 + "_y", unionId);
			if (lb != null) {
				new SCCreateAccountFail(session, "账号名或手机号已被注册.").send();
				return null;
			}
			LoginBean loginBean = new LoginBean();
			loginBean.setCreateDate(DateUtils.now());
			loginBean.setLastLogin(DateUtils.now());
			loginBean.setName(username);
			loginBean.putTruePassword(UserService.newPassword());
			loginBean.setState(0);
			loginBean.setUnionId(unionId);
			loginBean.setUa(ua);
			loginBean.setNameOther(username + (char) 127 + "_y");
			loginBean.setPasswordOther(passWord.trim());
			LoginDAO.insertLoginBean(loginBean);
			// When midName returns a positive number, the name becomes the id plus "_y": id 42
			// gives "42_y".
			int newId=LoginDAO.midName(loginBean.getId() + "_y", loginBean.getId());
			if (newId > 0) {
				loginBean.setName(loginBean.getId() + "_y");
			}
			UserService.sendLoginIdBy_y6(loginBean);
			sendClient(unionId, sdk, loginBean, session, Ip, ua);
			return loginBean;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void sendClient(int unionId, int sdk, LoginBean loginBean,
			UserSession session, String ip, String ua) {
		try {
			if (loginBean != null) {
				// While Def.isopen is 0, only ids up to 1000 get the server list; other ids get
				// failure code 1, and a null bean gets code 5.
				if (Def.isopen == 0 && loginBean.getId() > 1000) {
					new S2CLoginFail(session, 1, unionId, sdk).send();
					return;
				}
				LoginDAO.insertLoginLogs(0, loginBean.getId(), unionId, ip, ua);
				session.setLoginId(loginBean.getId());
				SessionManager.putSession(loginBean.getId(), session);
				String key = C2SLogin.encKey(loginBean.getId(), "", unionId
						+ "", sdk);
				S2CServerList.sendC(session, key, unionId);
			} else {
				new S2CLoginFail(session, 5, unionId, sdk).send();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
