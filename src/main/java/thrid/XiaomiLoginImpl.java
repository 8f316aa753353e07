/*
 * Checks a Xiaomi session by a GET to verifySession signed with HMAC-SHA1, then finds or creates
 * the local account keyed by the uin with the "_mi" suffix. userId must carry "session#uin". Parse
 * failures, HTTP failures and JSON failures are printed and end in null. A newly inserted account
 * may be renamed to its id plus the suffix.
 */
package thrid;

import common.utils.DateUtils;
import common.utils.StringUtils;

import loginserver.LoginBean;
import loginserver.LoginDAO;
import loginserver.UserService;

import network.UserSession;

import org.json.JSONObject;

public class XiaomiLoginImpl extends AbsLoginImpl{
	/**
	 * This suffix goes after the uin in both name and nameOther.
	 */
	private static String end = "_mi";
	private static String appid = "YOUR_APP_ID";
	private static String appkey = "YOUR_APP_KEY";
	private static String app_secret = "";
	public XiaomiLoginImpl() {
		super();
	}


	@Override
	public LoginBean actionLogin(UserSession session,String userId,String password,String unionId,String ip,String ua,int sdk) {
		try{
			String sessionId = userId.split("#")[0];
			String uin = userId.split("#")[1];
			System.out.println("uin="+uin+" unionId="+unionId);
			if(uin == null || uin.trim().length() == 0 || sessionId == null || sessionId.trim().length() == 0)
				return null;
			
			uin = uin.trim();
			sessionId = sessionId.trim();
			// The signature is an HmacSHA1 over "appId=..&session=..&uid=..", keyed by appkey. The
			// same values also go into the query string unencoded.
			String rc = UserService.getByHttpCilent("http://mis.migc.xiaomi.com/api/biz/service/verifySession.do?appId="+appid+"&session="+sessionId+"&uid="
					+uin+"&signature="+StringUtils.HmacSHA1Encrypt("appId="+appid+"&session="+sessionId+"&uid="+uin,appkey));
			if(rc == null || rc.trim().length() == 0)
				return null;
			
			JSONObject jb = new JSONObject(rc);
			// Only errcode 200 is accepted as a verified session.
			if(jb.getInt("errcode") != 200){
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
				// A positive midName result means the id-based name such as "501_mi" was applied,
				// so the returned bean is renamed too.
				int midName = LoginDAO.midName(loginBean.getId()+end,loginBean.getId());
				if(midName>0)
					loginBean.setName(loginBean.getId()+end);
				return loginBean;
			} else{
				// An existing account is returned only when its state is 0.
				if(bean == null || bean.getState() != 0)
					return null;
				return bean;
			}
			
		} catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
}
