/*
 * Checks a session by posting AppId, Act 4, Uin, SessionID and an MD5 Sign to a user-center
 * endpoint. The login is accepted only when ErrorCode is 1. The verified uin then maps to a local
 * account under the literal "_91" suffix: a char-127 lookup miss creates and inserts one, and a
 * found account is returned only when its state is 0.
 */
package thrid;

import common.utils.DateUtils;

import java.util.HashMap;
import java.util.Map;

import loginserver.LoginBean;
import loginserver.LoginDAO;
import loginserver.UserService;

import network.UserSession;

import org.json.JSONObject;

public class N91LoginImpl extends AbsLoginImpl {
	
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
			
			// The sign input joins the app id, act, uin, session id and app key with no separator.
			// Its first two parts must match the AppId and Act values put in the map below.
			String rct = String.format("%s%s%s%s%s", "YOUR_APP_ID", "4", uin, sessionId, "YOUR_APP_KEY");
			
			Map<String, String> map = new HashMap<String, String>();
			map.put("AppId", "YOUR_APP_ID");
			map.put("Act", "4");
			map.put("Uin", uin);
			map.put("Sign", UserService.HashToMD5Hex(rct).trim());
			map.put("SessionID", sessionId);
			
			String rc = UserService.post("http://service.sj.91.com/usercenter/AP.aspx", map);
			if (rc == null || rc.trim().length() == 0) {
				return null;
			}
			JSONObject jb = new JSONObject(rc);
			// Success here is ErrorCode 1, whereas the other posting channel treats 0 as success.
			if (jb.getInt("ErrorCode") != 1) {
				return null;
			}
			// "_91" is written out at each of its four uses in this class, so changing the suffix
			// means editing all of them.
			LoginBean bean = LoginDAO.getLoginOtherBean(uin+(char)127+"_91", Integer.parseInt(unionId));
			if (bean == null) {
				
				password = UserService.newPassword();
				
				LoginBean loginBean = new LoginBean();
				loginBean.setCreateDate(DateUtils.now());
				loginBean.setLastLogin(DateUtils.now());
				loginBean.setName(uin+"_91");
				loginBean.putTruePassword(password);
				loginBean.setState(0);
				loginBean.setUnionId(Integer.parseInt(unionId));
				loginBean.setUa(ua);
				loginBean.setNameOther(uin+(char)127+"_91");
				loginBean.setPasswordOther(uin);
				LoginDAO.insertLoginBean(loginBean);
				
				// When midName returns a positive value, the name becomes the id plus "_91", so id
				// 1042 gives "1042_91".
				if (LoginDAO.midName(loginBean.getId() + "_91", loginBean.getId()) > 0) {
					loginBean.setName(loginBean.getId() + "_91");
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
