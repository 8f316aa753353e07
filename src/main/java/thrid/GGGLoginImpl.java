/*
 * Verifies a session id with a GET to the check URL and accepts the login only when data.sid_exist
 * is 1. The uin then maps to a local account under the "_ggg" suffix. A miss on the char-127
 * lookup key creates and inserts an account with a fresh password; a found account is returned
 * only when its state is 0.
 */
package thrid;

import common.utils.DateUtils;

import loginserver.LoginBean;
import loginserver.LoginDAO;
import loginserver.UserService;

import network.UserSession;

import org.json.JSONObject;

public class GGGLoginImpl extends AbsLoginImpl {
	private static String end = "_ggg";
	private static String url_qa = "http://qa.gameplus.sdo.com/misc.php?action=checksid&gl_sid=";
	private static String url_ = "http://api.gameplus.sdo.com/misc.php?action=checksid&gl_sid=";
	
	@Override
	public LoginBean actionLogin(UserSession session, String userId,
			String password, String unionId, String ip, String ua, int sdk) {
		try {
			// userId is "sessionId#uin"
			String sessionId = userId.split("#")[0];
			String uin = userId.split("#")[1];
			if (uin == null || uin.trim().length() == 0 || sessionId == null || sessionId.trim().length() == 0) {
				return null;
			}
			
			uin = uin.trim();
			sessionId = sessionId.trim();
			
			// Only the session id is sent, right after gl_sid=. The uin taken from userId plays no
			// part in the check beyond being non-empty.
			String rc = UserService.getByHttpCilent(url_+sessionId);
			if (rc == null || rc.trim().length() == 0) {
				return null;
			}
			JSONObject jb = new JSONObject(rc);
			// getJSONObject and getInt throw when data or sid_exist is absent, and the catch below
			// turns that into null.
			if (jb.getJSONObject("data").getInt("sid_exist") != 1) {
				return null;
			}
			LoginBean bean = LoginDAO.getLoginOtherBean(uin+(char)127+end, Integer.parseInt(unionId));
			if (bean == null) {
				
				password = UserService.newPassword();
				
				LoginBean loginBean = new LoginBean();
				loginBean.setCreateDate(DateUtils.now());
				loginBean.setLastLogin(DateUtils.now());
				loginBean.setName(uin+end);
				loginBean.putTruePassword(password);
				loginBean.setState(0);
				loginBean.setUnionId(Integer.parseInt(unionId));
				loginBean.setUa(ua);
				loginBean.setNameOther(uin+(char)127+end);
				loginBean.setPasswordOther(uin);
				LoginDAO.insertLoginBean(loginBean);
				
				// The id-based name such as "1042_ggg" replaces uin plus suffix only when midName
				// returns a positive value.
				if (LoginDAO.midName(loginBean.getId() + end, loginBean.getId()) > 0) {
					loginBean.setName(loginBean.getId() + end);
				}
				
				return loginBean;
			} else {
				if(bean == null || bean.getState() != 0) {
					return null;
				} else {
					return bean;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
