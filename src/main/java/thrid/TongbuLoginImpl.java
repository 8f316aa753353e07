/*
 * Takes the trimmed userId directly as the uin, with nothing else checked before the account step,
 * and maps it to a local account under the "_tb" suffix. A miss on the lookup key (uin, char 127,
 * suffix) creates and inserts a new account with a fresh password. A found account is returned
 * only when its state is 0.
 */
package thrid;

import common.utils.DateUtils;

import loginserver.LoginBean;
import loginserver.LoginDAO;
import loginserver.UserService;

import network.UserSession;

public class TongbuLoginImpl extends AbsLoginImpl {
	
	private static String end = "_tb";
	
	@Override
	public LoginBean actionLogin(UserSession session, String userId,
			String password, String unionId, String ip, String ua, int sdk) {
		try {
			String uin = userId;
			if (uin == null || uin.trim().length() == 0) {
				return null;
			}
			uin = uin.trim();
			
			// A non-numeric unionId throws here, and the catch turns that into null.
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
				
				// When midName returns a positive value, the name becomes the id plus "_tb", so id
				// 1042 gives "1042_tb".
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
