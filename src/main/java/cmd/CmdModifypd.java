/*
 * Changes an account password in one of two ways and replies through S2CUpdatePassword. "update1"
 * checks the account and old password with UserService.isUser. "update2" instead requires the
 * stored question and answer to match params[5] and params[6], and the new password to differ from
 * the current one. Both paths then call midNameAndPassowrd.
 */
package cmd;

import common.utils.LoginLogs;

import loginserver.LoginBean;
import loginserver.UserService;

import packets.S2CUpdatePassword;

public class CmdModifypd extends Cmd {
	

	public void run(String[] params) throws Exception{
		String op = params[1].trim();
		// Unlike op, the account and password fields are not trimmed, so surrounding spaces are
		// kept.
		String account = params[2];
		String oldpd = params[3];
		String newpd = params[4];
		
		int  i = -1;
		String answer = "";
		String question = "";
		
		if(op.equals("update1")){
			LoginBean bean = UserService.isUser(account, oldpd);
			if(bean==null){//user info not exist db
				S2CUpdatePassword.send(session, S2CUpdatePassword.isNoUser,"");
				return;
			}
			i = UserService.midNameAndPassowrd(account, newpd, oldpd,0);
		}else if(op.equals("update2")){
			LoginBean bean = UserService.getLoginBean(account);
			question = params[5].trim();
			answer = params[6].trim();
			if(bean==null){//user info not exist db
				S2CUpdatePassword.send(session, S2CUpdatePassword.isNoUser,"");
				return;
			}else{
				if(bean.getAnswer()==null || bean.getQuestion()==null){//密保为空 
					S2CUpdatePassword.send(session, S2CUpdatePassword.questionNull,"");
					return;
				}
				if(!bean.getAnswer().equals(answer) || !bean.getQuestion().equals(question)){
					S2CUpdatePassword.send(session, S2CUpdatePassword.backQuestion,"");
					return;
				}
				// readTruePassword provides the current password both for this equality check and
				// as the old-password argument below.
				if(bean.readTruePassword().equals(newpd)){
					S2CUpdatePassword.send(session, S2CUpdatePassword.equippassword,"");
					return;
				}
				i = UserService.midNameAndPassowrd(account, newpd, bean.readTruePassword(),0);
			}
		}

		// i stays -1 for an unrecognized op, so that case is answered with backpassword and still
		// logged.
		if(i>0){
			S2CUpdatePassword.send(session, S2CUpdatePassword.success,newpd);
		}else{
			S2CUpdatePassword.send(session, S2CUpdatePassword.backpassword,"");
		}
		
		LoginLogs.logs(LoginLogs.update_pwd, "Modifypd", op, i, account, answer,question);
		
	}

}
