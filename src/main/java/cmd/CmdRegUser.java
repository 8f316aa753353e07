/*
 * Registers a new account, choosing the route by the numeric union id in params[3], where an empty
 * value counts as 0. Id 136 is refused. Ids 201–400 and 10201–10400 are handed with the client
 * address to OtherLogin.regUser. All other ids register through UserService.regUser; on regState 0
 * the client gets an encrypted key with the server list and a login log row is written, otherwise
 * it gets a message from failMsg.
 */
package cmd;

import common.utils.StringUtils;

import loginserver.LoginBean;
import loginserver.LoginDAO;
import loginserver.OtherLogin;
import loginserver.UserService;

import packets.S2CServerList;
import packets.SCCreateAccountFail;

public class CmdRegUser extends Cmd {

	@Override
	public void run(String[] params) throws Exception {
		LoginBean login = null;
		String unionId = StringUtils.isEmpty(params[3])?"0":params[3];
		int unionId_ = Integer.parseInt(unionId);
		if(unionId_ == 136){
			new SCCreateAccountFail(session, "未知错误").send();
			return ;
		}
		if((unionId_ >= 201 && unionId_ <= 400) || (unionId_ >= 10201 && unionId_ <= 10400)){
			//去其它地方注册 params[1]=账号,params[2]=密码
			String ip = session.getChannel().getRemoteAddress().toString();
			OtherLogin.regUser(session,params[1], params[2], String.valueOf(unionId), ip,params[4]);
			return ;
		}
		
		login = UserService.regUser(params[1], params[2], unionId_,params[4]);
		if(login.regState == 0){
			// The key combines the new id, an empty string, the raw union id text and params[4].
			String key = encKey(login.getId(), "", params[3], params[4]);
			// Only 137 and 10137 pass their own id to sendC; every other id sends 0.
			if(unionId_ == 137 || unionId_ == 10137){
				S2CServerList.sendC(session,key, unionId_);
			}else{
				S2CServerList.sendC(session,key, 0);
			}

			String ip = session.getChannel().getRemoteAddress().toString();
			LoginDAO.insertLoginLogs(0,login.getId(),unionId_,ip, params[4]);
			
		}else{
			new SCCreateAccountFail(session,failMsg(login.regState)).send();
		}
	}

	/**
	 * Maps regState 1, 2 and 3 to their messages; any other value, including 0, returns the
	 * default message.
	 */
	public static String failMsg(int regState){
		String msg = "未知错误";
		switch(regState){
		case 1:
			msg = "帐号名不能为全数字";
			break;
		case 2:
			msg = "帐号名只能是英文字母加数字";
			break;
		case 3:
			msg = "帐号已存在";
			break;
		}
		return msg;
	}
	
	/**
	 * Joins each argument's string form with a trailing tab, so (42, "", "0", "x") becomes
	 * "42\t\t0\tx\t", then encrypts the result with StringUtils.encrypt and a fixed key string.
	 */
	private static String encKey(Object...objs){
		StringBuilder sb = new StringBuilder();
		for(Object o:objs){
			sb.append(o).append("\t");
		}
		return StringUtils.encrypt(sb.toString(), "ENC_KEY_PLACEHOLDER");
	}
}
