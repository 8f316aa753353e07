/*
 * Starts password recovery for a phone number: a value that UserService accepts as a mobile number
 * gets its state from findPassword with the key, and any other value is answered with state 1.
 */
package cmd;

import loginserver.UserService;

import packets.S2CFindPassword;

public class CmdFindaccount extends Cmd {
	
	public void run(String[] params) throws Exception{
		String phone = params[1].trim();
		String key  = params[2].trim();
		int state = 0;
		int unionId = 0;
		// params[3] is optional but must be numeric when present, or Integer.valueOf throws.
		if(params.length == 4){
			unionId = Integer.valueOf(params[3]);
		}
		if(UserService.isMobileNoumber(phone)){
			state = UserService.findPassword(phone, key);
			new S2CFindPassword(session, state).send();
		}else{
			new S2CFindPassword(session, 1).send();	
		}

	}
}
