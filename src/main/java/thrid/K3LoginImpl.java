/*
 * Accepts a login by a local signature instead of a remote call. userId carries a session id, a
 * uin and a sign, and the sign must equal the MD5 hex of "uin&sessionId&key". A match leads to the
 * shared account step under the "_k3" suffix: a lookup miss creates and inserts an account, and a
 * found account is returned only when its state is 0.
 */
package thrid;

import common.utils.DateUtils;

import loginserver.LoginBean;
import loginserver.LoginDAO;
import loginserver.UserService;

import network.UserSession;

public class K3LoginImpl extends AbsLoginImpl {
	private static String end = "_k3";
	private static String key = "YOUR_SIGN_KEY";
	
	@Override
	public LoginBean actionLogin(UserSession session, String userId,
			String password, String unionId, String ip, String ua, int sdk) {
		try {
			// userId is "sessionId#uin#sign"
			String sessionId = userId.split("#")[0];
			String uin = userId.split("#")[1];
			String sing = userId.split("#")[2];
			if (uin == null || uin.trim().length() == 0 || sessionId == null || sessionId.trim().length() == 0) {
				return null;
			}
			
			// The hash covers the untrimmed values, because trimming happens only after the check.
			// So uin "7" and session "ab" hash "7&ab&" followed by the key.
			String k = UserService.HashToMD5Hex(uin+"&"+sessionId+"&"+key);
			System.out.println(sing+":"+uin+"&"+sessionId);
			// equals is case-sensitive, so the sent sign must use the same letter case as
			// HashToMD5Hex's output.
			if (!k.equals(sing)) {
				return null;
			}
			
			uin = uin.trim();
			sessionId = sessionId.trim();
			
			// The lookup uses the trimmed uin, char 127 and "_k3", and the same string is stored
			// as nameOther on insert.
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
	
	public static void main(String[] args) {
		
	}
}
