/*
 * Checks a UC session id with UC's sidInfo service and maps the returned ucid to a local login
 * account, creating the account on first login. The signed JSON request is built by hand and
 * posted with UserService.post. The code then reads state.code and data.ucid from the reply and
 * looks the account up through LoginDAO by its composite other-name and unionId. Any exception,
 * such as a malformed reply or a non-numeric unionId, is printed and the method returns null.
 */
package thrid;

import common.Def;
import common.utils.DateUtils;

import loginserver.LoginBean;
import loginserver.LoginDAO;
import loginserver.UserService;

import network.UserSession;

import org.json.JSONObject;

public class UCLoginImpl extends AbsLoginImpl{

	public UCLoginImpl() {
		super();
	}

	@Override
	public LoginBean actionLogin(UserSession session,String userId,String password,String unionId,String ip,String ua,int sdk) {
		StringBuilder sb = new StringBuilder();
		// The sign is the MD5 hex of the cpid, the literal "sid=", the session id and the api key,
		// joined with no separators.
		String sign = UserService.HashToMD5Hex(Def.uc_cpid+"sid="+userId+Def.uc_apikey);
		// userId is used as the sid and goes into the JSON without escaping. The request id is the
		// current time in milliseconds.
		sb.append("{\"id\":").append(System.currentTimeMillis()).append(",")
			.append("\"service\":").append("\"ucid.user.sidInfo\"").append(",")
			.append("\"data\":{").append("\"sid\":").append("\"").append(userId).append("\"},")
			.append("\"game\":{\"cpId\":").append(Def.uc_cpid).append(",\"gameId\":").append(Def.uc_gameid).append(",\"channelId\":").append(Def.uc_channelid).append(",\"serverId\":").append(Def.uc_serverid).append("},")
			.append("\"sign\":\"").append(sign).append("\"}");

		String rc = UserService.post(Def.uc_url, sb.toString());
		System.out.println("uc:return rc="+rc);
		try{
			JSONObject jb = new JSONObject(rc);
			int code = jb.getJSONObject("state").getInt("code");
			String ucid = "uc_1122322";
			// Only code 1 counts as success. For ucid 12345 the local id becomes "uc_12345".
			if(code==1){
				ucid = "uc_"+jb.getJSONObject("data").getInt("ucid");
			} else {
				return null;
			}
		
			// An existing account is returned only when its state is 0.
			LoginBean bean = LoginDAO.getLoginOtherBean(ucid+((char)127)+"_uc",Integer.parseInt(unionId));
			if(bean != null) return bean.getState() == 0 ? bean : null;
			
			// A new account gets a generated password, so the password argument is not used.
			password = UserService.newPassword();
			LoginBean loginBean = new LoginBean();
			loginBean.setCreateDate(DateUtils.now());
			loginBean.setLastLogin(DateUtils.now());
			loginBean.setName(ucid+"_uc");
			loginBean.putTruePassword(password);
			loginBean.setState(0);
			loginBean.setUnionId(Integer.parseInt(unionId));
			loginBean.setUa(ua);
			loginBean.setNameOther(ucid+((char)127)+"_uc");
			loginBean.setPasswordOther(ucid);
			LoginDAO.insertLoginBean(loginBean);
			return loginBean;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
}
