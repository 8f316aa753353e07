/*
 * Checks a 5gwan token by posting it with its sign to the user-info endpoint, then maps the uin to
 * a local account and creates one on first login. userId must carry "token#uin#sign". If it has
 * fewer parts, an exception is thrown, caught and turned into null. A new account is then offered
 * a second name built from its id.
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

public class Wan5gLoginImpl extends AbsLoginImpl{
	private static String end = "_wan5g";
	public Wan5gLoginImpl() {
		super();
	}


	@Override
	public LoginBean actionLogin(UserSession session,String userId,String password,String unionId,String ip,String ua,int sdk) {
		try{
			// For "abc#42#xyz", the token is "abc", the uin is "42" and the sign is "xyz".
			String sessionId = userId.split("#")[0];
			String uin = userId.split("#")[1];
			String sing = userId.split("#")[2];
			// A blank token or uin is rejected before any network call. The sign is not checked
			// here.
			if(uin == null || uin.trim().length() == 0 || sessionId == null || sessionId.trim().length() == 0)
				return null;
			
			uin = uin.trim();
			sessionId = sessionId.trim();
			Map<String,String> map = new HashMap<String,String>();
			map.put("app_id", "YOUR_APP_ID");
			map.put("token", sessionId);
			map.put("sign", sing);
			String rc = UserService.post("http://app.5gwan.com:9000/user/info.php", map);
			System.out.println("rc=="+rc);
			if(rc == null || rc.trim().length() == 0)
				return null;
			
			JSONObject jb = new JSONObject(rc);
			// Only a reply whose state is 1 counts as a valid login.
			if(jb.getInt("state") != 1){
				return null;
			}
			
			LoginBean bean = LoginDAO.getLoginOtherBean(uin+((char)127)+end,Integer.parseInt(unionId));
			if(bean == null){
				password = UserService.newPassword();
				LoginBean loginBean = new LoginBean();
				loginBean.setCreateDate(DateUtils.now());
				loginBean.setLastLogin(DateUtils.now());
				loginBean.setName(uin+end);
				loginBean.putTruePassword(password);
				loginBean.setState(0);
				loginBean.setUnionId(Integer.parseInt(unionId));
				loginBean.setUa(ua);
				loginBean.setNameOther(uin+((char)127)+end);
				loginBean.setPasswordOther(uin);
				LoginDAO.insertLoginBean(loginBean);
				// midName gets the id-based name and the id. A positive result means the rename
				// took effect, so the in-memory name is updated to match, for example "501_wan5g"
				// for id 501.
				int midName = LoginDAO.midName(loginBean.getId()+end,loginBean.getId());
				if(midName>0)
					loginBean.setName(loginBean.getId()+end);
				return loginBean;
			} else{
				if(bean == null || bean.getState() != 0)
					return null;
				return bean;
			}
			
		} catch(Exception e){
			e.printStackTrace();
		}
		return null;
	
	}
	public static void main(String[] arge){
		
	}
}
