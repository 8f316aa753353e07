/*
 * Sets or changes an account's security question and answer after verifying the name and password
 * with UserService.isUser. "set" succeeds only while the question or answer is still null;
 * "update" requires the current pair to match exactly before replacing it with params[6] and
 * params[7]. The bean is then saved with updateLogin, and success is sent and logged only when
 * that returns a positive count.
 */
package cmd;

import common.utils.LoginLogs;

import loginserver.LoginBean;
import loginserver.UserService;

import packets.SC2UpdateBang;

public class CmdBang extends Cmd{
	

	public void run(String[] params) throws Exception{
		String op = params[1].trim();
		int stat = 0;
		String name = params[2].trim();
		String password = params[3].trim();
		String question = params[4].trim();
		String answer = params[5].trim();
		
		System.out.println("CmdBang:op="+op);
		
		LoginBean bean = UserService.isUser(name, password);
		
		if(bean==null){//是否存在user
			SC2UpdateBang.send(session, SC2UpdateBang.isNoUser);
			return ;
		}
		
		// Only params[4] is length-checked; for example a 13-character question is refused with
		// questionlimit.
		if(question.length()>12){
			SC2UpdateBang.send(session,SC2UpdateBang.questionlimit);
			return ;
		}
		
		if(op.equals("set")){

			// The pair counts as already set only when both fields are non-null; if either is
			// null, both are overwritten.
			if(bean.getAnswer()!=null && bean.getQuestion()!=null){
				//已设定密保
				SC2UpdateBang.send(session, SC2UpdateBang.isSet);
				return ;
			}else{
				bean.setAnswer(answer);
				bean.setQuestion(question);
			}
		}else if(op.equals("update")){
			String newQuestion = params[6].trim();
			String newAnswer = params[7].trim();
			// On a mismatch, isNoSet is sent when the account lacks a complete pair, and
			// backQuestion otherwise.
			if(!answer.equals(bean.getAnswer()) || !question.equals(bean.getQuestion())){
				if(bean.getAnswer()==null || bean.getQuestion()==null){
					SC2UpdateBang.send(session, SC2UpdateBang.isNoSet);
					return ;
				}
				SC2UpdateBang.send(session, SC2UpdateBang.backQuestion);
				return ;
			}else{
				bean.setAnswer(newAnswer);
				bean.setQuestion(newQuestion);
			}

		}
		// An op other than "set" or "update" skips both branches and still saves the unchanged
		// bean.
		stat = UserService.updateLogin(bean);
		if(stat>0){
			SC2UpdateBang.send(session, SC2UpdateBang.success);
			LoginLogs.logs(1, "Bang", op, stat, name, answer,question);

		}
		
		
	}

}
