/*
 * Turns a remote session check into a local account. actionLogin splits userId into a session id
 * and a uin, then posts both to the check endpoint along with the app fields and an MD5 client
 * secret. Only a reply whose error_code is 0 is accepted. The verified uin, tagged with the "_dk"
 * suffix, keys a lookup by the other-name column and unionId: a miss creates and inserts a new
 * account, and a hit is returned only when its state is 0. main sends one fixed request to the
 * same endpoint and prints the hash and the reply.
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

public class DuokuLoginImpl extends AbsLoginImpl {
	
	/**
	 * Keeps these accounts apart from other channels' accounts: it follows char 127 in the lookup
	 * key and follows the uin or id in the display name.
	 */
	private static String end = "_dk";
	
	private static String appid = "YOUR_APP_ID";
	private static String appkey = "YOUR_APP_KEY";
	private static String app_secret = "YOUR_APP_SECRET";
	
	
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
			
			Map<String, String> map = new HashMap<String, String>();
			map.put("appid", appid);
			map.put("appkey", appkey);
			map.put("uid", uin);
			map.put("sessionid", sessionId);
			// The secret hashes the same four sent values plus app_secret, so any change to a sent
			// field has to be made here too.
			map.put("clientsecret", UserService.HashToMD5Hex(appid,appkey,uin,sessionId,app_secret).trim());
			
			String rc = UserService.post("http://sdk.m.duoku.com/openapi/sdk/checksession", map);
			System.out.println("rc=="+rc);
			if (rc == null || rc.trim().length() == 0) {
				return null;
			}
			JSONObject jb = new JSONObject(rc);
			if (jb.getInt("error_code") != 0) {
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
				
				// The id exists only after the insert. When midName returns a positive value, the
				// name becomes id plus suffix, so id 1042 gives "1042_dk".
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
			// Any exception, such as a reply that is not JSON or a non-numeric unionId, ends in
			// the null below.
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static void main(String[] args) {
		String s = UserService.HashToMD5Hex((appid+appkey+"25066238"+"C6DD896099F01258AF23624A222D3F46"+app_secret).toLowerCase());
		System.out.println(s);
		
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("appid", appid);
		map.put("appkey", appkey);
		map.put("uid", "25066238");
		map.put("sessionid", "C6DD896099F01258AF23624A222D3F46");
		map.put("clientsecret", UserService.HashToMD5Hex(appid,appkey,"25066238","C6DD896099F01258AF23624A222D3F46",app_secret).trim());
		
		String rc = UserService.post("http://sdk.m.duoku.com/openapi/sdk/checksession", map);
		System.out.println("rc=="+rc);
	}
}
